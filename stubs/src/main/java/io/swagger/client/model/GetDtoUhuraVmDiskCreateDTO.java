// Stand-in for the Nutanix REST client's model GetDtoUhuraVmDiskCreateDTO: a disk created empty.
package io.swagger.client.model;

public class GetDtoUhuraVmDiskCreateDTO {

    private Long size;
    private String storageContainerUuid;

    public Long getSize() { return size; }
    public GetDtoUhuraVmDiskCreateDTO size(Long size) { this.size = size; return this; }
    public String getStorageContainerUuid() { return storageContainerUuid; }
    public GetDtoUhuraVmDiskCreateDTO storageContainerUuid(String storageContainerUuid) { this.storageContainerUuid = storageContainerUuid; return this; }
}
