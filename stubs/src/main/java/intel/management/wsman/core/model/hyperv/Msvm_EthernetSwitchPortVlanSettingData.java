// Stand-in for the Hyper-V WS-Management client library's Msvm_EthernetSwitchPortVlanSettingData model (the VLAN of a connection): plain data.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_SettingData;

public class Msvm_EthernetSwitchPortVlanSettingData extends CIM_SettingData {

    private Integer operationMode;
    private Integer accessVlanId;

    /**
     * 1 access, 2 trunk, 3 private.
     */
    public Integer getOperationMode() {
        return operationMode;
    }

    public void setOperationMode(Integer operationMode) {
        this.operationMode = operationMode;
    }

    public Integer getAccessVlanId() {
        return accessVlanId;
    }

    public void setAccessVlanId(Integer accessVlanId) {
        this.accessVlanId = accessVlanId;
    }
}
