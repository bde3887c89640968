// Stand-in for the Nutanix REST client's model GetDtoUhuraVMDiskDTO: a VM's disk as it was specified.
package io.swagger.client.model;

/**
 * Unlike the swagger-generated client model, this stub keeps Object's equals, hashCode and
 * toString, so disks compare by identity only.
 */
public class GetDtoUhuraVMDiskDTO {

    private Boolean isThinProvisioned;
    private Boolean flashModeEnabled;
    private Boolean isCdrom;
    private Boolean isEmpty;
    private Boolean isScsiPassThrough;
    private GetDtoUhuraVmDiskCloneDTO vmDiskClone;
    private GetDtoUhuraVmDiskCloneExternalDTO vmDiskCloneExternal;
    private GetDtoUhuraVmDiskCreateDTO vmDiskCreate;
    private GetDtoUhuraVmDiskPassthruExternalDTO vmDiskPassthruExternal;
    private GetDtoAcropolisVMDiskAddressDTO diskAddress;

    public Boolean isIsThinProvisioned() { return isThinProvisioned; }
    public GetDtoUhuraVMDiskDTO isThinProvisioned(Boolean isThinProvisioned) { this.isThinProvisioned = isThinProvisioned; return this; }
    public Boolean isFlashModeEnabled() { return flashModeEnabled; }
    public Boolean isIsCdrom() { return isCdrom; }
    public GetDtoUhuraVMDiskDTO isCdrom(Boolean isCdrom) { this.isCdrom = isCdrom; return this; }
    public Boolean isIsEmpty() { return isEmpty; }
    public Boolean isIsScsiPassThrough() { return isScsiPassThrough; }
    public GetDtoUhuraVMDiskDTO isScsiPassThrough(Boolean isScsiPassThrough) { this.isScsiPassThrough = isScsiPassThrough; return this; }
    public GetDtoUhuraVmDiskCloneDTO getVmDiskClone() { return vmDiskClone; }
    public GetDtoUhuraVMDiskDTO vmDiskClone(GetDtoUhuraVmDiskCloneDTO vmDiskClone) { this.vmDiskClone = vmDiskClone; return this; }
    public GetDtoUhuraVmDiskCloneExternalDTO getVmDiskCloneExternal() { return vmDiskCloneExternal; }
    public GetDtoUhuraVmDiskCreateDTO getVmDiskCreate() { return vmDiskCreate; }
    public GetDtoUhuraVMDiskDTO vmDiskCreate(GetDtoUhuraVmDiskCreateDTO vmDiskCreate) { this.vmDiskCreate = vmDiskCreate; return this; }
    public GetDtoUhuraVmDiskPassthruExternalDTO getVmDiskPassthruExternal() { return vmDiskPassthruExternal; }
    public GetDtoAcropolisVMDiskAddressDTO getDiskAddress() { return diskAddress; }
    public GetDtoUhuraVMDiskDTO diskAddress(GetDtoAcropolisVMDiskAddressDTO diskAddress) { this.diskAddress = diskAddress; return this; }
}
