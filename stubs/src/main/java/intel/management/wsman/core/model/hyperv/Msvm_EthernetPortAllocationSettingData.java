// Stand-in for the Hyper-V WS-Management client library's Msvm_EthernetPortAllocationSettingData model (the connection of a network adapter to a switch): plain data.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;

public class Msvm_EthernetPortAllocationSettingData extends CIM_EthernetPortAllocationSettingData {

    private int enabledState;

    /**
     * 2 when connected, 3 when disabled.
     */
    public int getEnabledState() {
        return enabledState;
    }

    public void setEnabledState(int enabledState) {
        this.enabledState = enabledState;
    }
}
