// Stand-in for the Hyper-V WS-Management client library's Msvm_ProcessorSettingData model (the processors of a VM): plain data.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;

public class Msvm_ProcessorSettingData extends CIM_ResourceAllocationSettingData {
}
