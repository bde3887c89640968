// Stand-in for the Nutanix REST client's model GetDtoAcropolisBootConfigDTO: a VM's boot settings.
package io.swagger.client.model;

import java.util.List;

/**
 * Unlike the swagger-generated client model, this stub keeps Object's equals, hashCode and
 * toString.
 */
public class GetDtoAcropolisBootConfigDTO {

    public enum BootDeviceTypeEnum {
        CDROM, DISK, NIC
    }

    public enum BootDeviceOrderEnum {
        CDROM, DISK, NIC
    }

    private String macAddr;
    private BootDeviceTypeEnum bootDeviceType;
    private GetDtoAcropolisVMDiskAddressDTO diskAddress;
    private List<BootDeviceOrderEnum> bootDeviceOrder;
    private Boolean uefiBoot;
    private Boolean secureBoot;
    private Boolean hardwareVirtualization;

    public String getMacAddr() { return macAddr; }
    public GetDtoAcropolisBootConfigDTO macAddr(String macAddr) { this.macAddr = macAddr; return this; }
    public BootDeviceTypeEnum getBootDeviceType() { return bootDeviceType; }
    public GetDtoAcropolisBootConfigDTO bootDeviceType(BootDeviceTypeEnum bootDeviceType) { this.bootDeviceType = bootDeviceType; return this; }
    public GetDtoAcropolisVMDiskAddressDTO getDiskAddress() { return diskAddress; }
    public GetDtoAcropolisBootConfigDTO diskAddress(GetDtoAcropolisVMDiskAddressDTO diskAddress) { this.diskAddress = diskAddress; return this; }
    public List<BootDeviceOrderEnum> getBootDeviceOrder() { return bootDeviceOrder; }
    public GetDtoAcropolisBootConfigDTO bootDeviceOrder(List<BootDeviceOrderEnum> bootDeviceOrder) { this.bootDeviceOrder = bootDeviceOrder; return this; }
    public Boolean isUefiBoot() { return uefiBoot; }
    public GetDtoAcropolisBootConfigDTO uefiBoot(Boolean uefiBoot) { this.uefiBoot = uefiBoot; return this; }
    public Boolean isSecureBoot() { return secureBoot; }
    public GetDtoAcropolisBootConfigDTO secureBoot(Boolean secureBoot) { this.secureBoot = secureBoot; return this; }
    public Boolean isHardwareVirtualization() { return hardwareVirtualization; }
    public GetDtoAcropolisBootConfigDTO hardwareVirtualization(Boolean hardwareVirtualization) { this.hardwareVirtualization = hardwareVirtualization; return this; }
}
