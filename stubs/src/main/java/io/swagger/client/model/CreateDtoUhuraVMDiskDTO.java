// Stand-in for the Nutanix REST client's model CreateDtoUhuraVMDiskDTO: a disk of a new VM.
package io.swagger.client.model;

/**
 * Unlike the swagger-generated client model, this stub keeps Object's equals, hashCode and
 * toString.
 */
public class CreateDtoUhuraVMDiskDTO {

    private CreateDtoUhuraVmDiskCreateDTO vmDiskCreate;
    private CreateDtoAcropolisVMDiskAddressDTO diskAddress;
    private Boolean isCdrom;
    private Boolean isEmpty;

    public CreateDtoUhuraVmDiskCreateDTO getVmDiskCreate() { return vmDiskCreate; }
    public CreateDtoUhuraVMDiskDTO vmDiskCreate(CreateDtoUhuraVmDiskCreateDTO vmDiskCreate) { this.vmDiskCreate = vmDiskCreate; return this; }
    public CreateDtoAcropolisVMDiskAddressDTO getDiskAddress() { return diskAddress; }
    public CreateDtoUhuraVMDiskDTO diskAddress(CreateDtoAcropolisVMDiskAddressDTO diskAddress) { this.diskAddress = diskAddress; return this; }
    public Boolean isIsCdrom() { return isCdrom; }
    public CreateDtoUhuraVMDiskDTO isCdrom(Boolean isCdrom) { this.isCdrom = isCdrom; return this; }
    public Boolean isIsEmpty() { return isEmpty; }
    public CreateDtoUhuraVMDiskDTO isEmpty(Boolean isEmpty) { this.isEmpty = isEmpty; return this; }
}
