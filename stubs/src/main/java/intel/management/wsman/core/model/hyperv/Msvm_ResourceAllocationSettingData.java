// Stand-in for the Hyper-V WS-Management client library's Msvm_ResourceAllocationSettingData model (a drive, controller or other device): plain data.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;

public class Msvm_ResourceAllocationSettingData extends CIM_ResourceAllocationSettingData {
}
