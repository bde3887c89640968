// Stand-in for the Hyper-V WS-Management client library's Msvm_VirtualEthernetSwitchSettingData model (a virtual switch): plain data.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_SettingData;

public class Msvm_VirtualEthernetSwitchSettingData extends CIM_SettingData {

    private String virtualSystemIdentifier;

    /**
     * The switch's Name.
     */
    public String getVirtualSystemIdentifier() {
        return virtualSystemIdentifier;
    }

    public void setVirtualSystemIdentifier(String virtualSystemIdentifier) {
        this.virtualSystemIdentifier = virtualSystemIdentifier;
    }
}
