// Stand-in for the Nutanix REST client's model CreateDtoUhuraVmDiskCreateDTO: an empty disk to create.
package io.swagger.client.model;

public class CreateDtoUhuraVmDiskCreateDTO {

    private Long size;
    private String storageContainerUuid;

    public Long getSize() { return size; }
    public CreateDtoUhuraVmDiskCreateDTO size(Long size) { this.size = size; return this; }
    public String getStorageContainerUuid() { return storageContainerUuid; }
    public CreateDtoUhuraVmDiskCreateDTO storageContainerUuid(String storageContainerUuid) { this.storageContainerUuid = storageContainerUuid; return this; }
}
