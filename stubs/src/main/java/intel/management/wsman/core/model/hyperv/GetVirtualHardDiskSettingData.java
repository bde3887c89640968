// Stand-in for the Hyper-V WS-Management client library's result of GetVirtualHardDiskSettingData: plain data.
package intel.management.wsman.core.model.hyperv;

public class GetVirtualHardDiskSettingData {

    private final int returnValue;
    private final Msvm_VirtualHardDiskSettingData settingData;

    public GetVirtualHardDiskSettingData(int returnValue, Msvm_VirtualHardDiskSettingData settingData) {
        this.returnValue = returnValue;
        this.settingData = settingData;
    }

    /**
     * 0 when the file was read.
     */
    public int getReturnValue() {
        return returnValue;
    }

    public Msvm_VirtualHardDiskSettingData getSettingData() {
        return settingData;
    }
}
