// Stand-in for the Hyper-V WS-Management client library's Msvm_StorageAllocationSettingData model (the file of a drive): plain data.
package intel.management.wsman.core.model.hyperv;

public class Msvm_StorageAllocationSettingData extends Msvm_ResourceAllocationSettingData {
}
