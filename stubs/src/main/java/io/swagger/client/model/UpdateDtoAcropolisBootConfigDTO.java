// Stand-in for the Nutanix REST client's model UpdateDtoAcropolisBootConfigDTO: changed boot settings.
package io.swagger.client.model;

import java.util.List;

/**
 * This stub has only void setters; a swagger-generated model also has fluent methods that return
 * the object.
 */
public class UpdateDtoAcropolisBootConfigDTO {

    public enum BootDeviceOrderEnum {
        CDROM, DISK, NIC
    }

    public enum BootDeviceTypeEnum {
        CDROM, DISK, NIC
    }

    private List<BootDeviceOrderEnum> bootDeviceOrder;
    private BootDeviceTypeEnum bootDeviceType;
    private UpdateDtoAcropolisVMDiskAddressDTO diskAddress;
    private String macAddr;
    private Boolean uefiBoot;
    private Boolean secureBoot;
    private Boolean hardwareVirtualization;

    public List<BootDeviceOrderEnum> getBootDeviceOrder() { return bootDeviceOrder; }
    public void setBootDeviceOrder(List<BootDeviceOrderEnum> bootDeviceOrder) { this.bootDeviceOrder = bootDeviceOrder; }
    public BootDeviceTypeEnum getBootDeviceType() { return bootDeviceType; }
    public void setBootDeviceType(BootDeviceTypeEnum bootDeviceType) { this.bootDeviceType = bootDeviceType; }
    public UpdateDtoAcropolisVMDiskAddressDTO getDiskAddress() { return diskAddress; }
    public void setDiskAddress(UpdateDtoAcropolisVMDiskAddressDTO diskAddress) { this.diskAddress = diskAddress; }
    public String getMacAddr() { return macAddr; }
    public void setMacAddr(String macAddr) { this.macAddr = macAddr; }
    public Boolean isUefiBoot() { return uefiBoot; }
    public void setUefiBoot(Boolean uefiBoot) { this.uefiBoot = uefiBoot; }
    public Boolean isSecureBoot() { return secureBoot; }
    public void setSecureBoot(Boolean secureBoot) { this.secureBoot = secureBoot; }
    public Boolean isHardwareVirtualization() { return hardwareVirtualization; }
    public void setHardwareVirtualization(Boolean hardwareVirtualization) { this.hardwareVirtualization = hardwareVirtualization; }
}
