// Stand-in for the Hyper-V WS-Management client library's Msvm_SyntheticEthernetPortSettingData model (a synthetic network adapter): plain data.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;

public class Msvm_SyntheticEthernetPortSettingData extends CIM_EthernetPortAllocationSettingData {
}
