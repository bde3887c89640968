// Stand-in for the Nutanix REST client's model GetDtoUhuraVmDiskInfoDTO: a VM's disk as it is.
package io.swagger.client.model;

/**
 * There is no equals or hashCode here, so instances compare by identity, unlike swagger-generated
 * models.
 */
public class GetDtoUhuraVmDiskInfoDTO {

    private Boolean flashModeEnabled;
    private Boolean isCdrom;
    private Boolean isEmpty;
    private Boolean isScsiPassthrough;
    private Boolean shared;
    private Boolean isHotRemoveEnabled;
    private Long size;
    private String storageContainerUuid;
    private String datasourceUuid;
    private GetDtoAcropolisVMDiskAddressDTO diskAddress;
    private GetDtoAcropolisVMDiskAddressDTO sourceDiskAddress;
    private GetDtoUhuraVmDiskCloneDTO vmDiskClone;

    public Boolean isFlashModeEnabled() { return flashModeEnabled; }
    public GetDtoUhuraVmDiskInfoDTO flashModeEnabled(Boolean flashModeEnabled) { this.flashModeEnabled = flashModeEnabled; return this; }
    public Boolean isIsCdrom() { return isCdrom; }
    public GetDtoUhuraVmDiskInfoDTO isCdrom(Boolean isCdrom) { this.isCdrom = isCdrom; return this; }
    public Boolean isIsEmpty() { return isEmpty; }
    public GetDtoUhuraVmDiskInfoDTO isEmpty(Boolean isEmpty) { this.isEmpty = isEmpty; return this; }
    /**
     * This field, shared and sourceDiskAddress have only getters in this stub, so they stay null;
     * a swagger-generated model also has setters for them.
     */
    public Boolean isIsScsiPassthrough() { return isScsiPassthrough; }
    public Boolean isShared() { return shared; }
    public Boolean isIsHotRemoveEnabled() { return isHotRemoveEnabled; }
    public GetDtoUhuraVmDiskInfoDTO isHotRemoveEnabled(Boolean isHotRemoveEnabled) { this.isHotRemoveEnabled = isHotRemoveEnabled; return this; }
    public Long getSize() { return size; }
    public GetDtoUhuraVmDiskInfoDTO size(Long size) { this.size = size; return this; }
    public String getStorageContainerUuid() { return storageContainerUuid; }
    public GetDtoUhuraVmDiskInfoDTO storageContainerUuid(String storageContainerUuid) { this.storageContainerUuid = storageContainerUuid; return this; }
    public String getDatasourceUuid() { return datasourceUuid; }
    public GetDtoUhuraVmDiskInfoDTO datasourceUuid(String datasourceUuid) { this.datasourceUuid = datasourceUuid; return this; }
    public GetDtoAcropolisVMDiskAddressDTO getDiskAddress() { return diskAddress; }
    public GetDtoUhuraVmDiskInfoDTO diskAddress(GetDtoAcropolisVMDiskAddressDTO diskAddress) { this.diskAddress = diskAddress; return this; }
    public GetDtoAcropolisVMDiskAddressDTO getSourceDiskAddress() { return sourceDiskAddress; }
    public GetDtoUhuraVmDiskCloneDTO getVmDiskClone() { return vmDiskClone; }
    public GetDtoUhuraVmDiskInfoDTO vmDiskClone(GetDtoUhuraVmDiskCloneDTO vmDiskClone) { this.vmDiskClone = vmDiskClone; return this; }
}
