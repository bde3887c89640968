// Stand-in for the Nutanix REST client's model GetDtoUhuraVmDiskPassthruExternalDTO: an outside disk passed through.
package io.swagger.client.model;

public class GetDtoUhuraVmDiskPassthruExternalDTO {

    private String externalDiskUrl;
    private String storageContainerUuid;

    public String getExternalDiskUrl() { return externalDiskUrl; }
    public String getStorageContainerUuid() { return storageContainerUuid; }
}
