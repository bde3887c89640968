// Stand-in for the Nutanix REST client's model GetDtoUhuraVmDiskCloneExternalDTO: a disk cloned from an outside image.
package io.swagger.client.model;

public class GetDtoUhuraVmDiskCloneExternalDTO {

    private String externalDiskUrl;
    private Long size;
    private String storageContainerUuid;

    public String getExternalDiskUrl() { return externalDiskUrl; }
    public Long getSize() { return size; }
    public String getStorageContainerUuid() { return storageContainerUuid; }
}
