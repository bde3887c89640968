// Stand-in for the Hyper-V WS-Management client library's Msvm_EthernetSwitchPortOffloadSettingData model (the offload weights of a connection): plain data.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_SettingData;

public class Msvm_EthernetSwitchPortOffloadSettingData extends CIM_SettingData {

    private Integer vmqOffloadWeight;
    private Integer iovOffloadWeight;

    public Integer getVMQOffloadWeight() {
        return vmqOffloadWeight;
    }

    public void setVMQOffloadWeight(Integer vmqOffloadWeight) {
        this.vmqOffloadWeight = vmqOffloadWeight;
    }

    public Integer getIOVOffloadWeight() {
        return iovOffloadWeight;
    }

    public void setIOVOffloadWeight(Integer iovOffloadWeight) {
        this.iovOffloadWeight = iovOffloadWeight;
    }
}
