// Stand-in for the Nutanix REST client's model GetDtoUhuraVmDiskCloneDTO: a disk cloned from another disk.
package io.swagger.client.model;

public class GetDtoUhuraVmDiskCloneDTO {

    private GetDtoAcropolisVMDiskAddressDTO diskAddress;
    private Long minimumSize;
    private String snapshotGroupUuid;
    private String storageContainerUuid;

    public GetDtoAcropolisVMDiskAddressDTO getDiskAddress() { return diskAddress; }
    public GetDtoUhuraVmDiskCloneDTO diskAddress(GetDtoAcropolisVMDiskAddressDTO diskAddress) { this.diskAddress = diskAddress; return this; }
    public Long getMinimumSize() { return minimumSize; }
    public GetDtoUhuraVmDiskCloneDTO minimumSize(Long minimumSize) { this.minimumSize = minimumSize; return this; }
    /**
     * This has no setter, nor does storageContainerUuid, so both stay null here, unlike
     * swagger-generated models.
     */
    public String getSnapshotGroupUuid() { return snapshotGroupUuid; }
    public String getStorageContainerUuid() { return storageContainerUuid; }
}
