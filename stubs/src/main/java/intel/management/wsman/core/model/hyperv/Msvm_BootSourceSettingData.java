// Stand-in for the Hyper-V WS-Management client library's Msvm_BootSourceSettingData model (an entry of a generation 2 VM's boot order): plain data.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_SettingData;

public class Msvm_BootSourceSettingData extends CIM_SettingData {

    private Long bootSourceType;
    private String firmwareDevicePath;

    /**
     * 1 for a drive, 2 for a network adapter, 3 for a file.
     */
    public Long getBootSourceType() {
        return bootSourceType;
    }

    public void setBootSourceType(Long bootSourceType) {
        this.bootSourceType = bootSourceType;
    }

    public String getFirmwareDevicePath() {
        return firmwareDevicePath;
    }

    public void setFirmwareDevicePath(String firmwareDevicePath) {
        this.firmwareDevicePath = firmwareDevicePath;
    }
}
