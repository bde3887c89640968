// Stand-in for the Hyper-V WS-Management client library's Msvm_MemorySettingData model (the memory of a VM): plain data.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;

public class Msvm_MemorySettingData extends CIM_ResourceAllocationSettingData {

    private boolean dynamicMemoryEnabled;

    public boolean getDynamicMemoryEnabled() {
        return dynamicMemoryEnabled;
    }

    public void setDynamicMemoryEnabled(boolean dynamicMemoryEnabled) {
        this.dynamicMemoryEnabled = dynamicMemoryEnabled;
    }
}
