// Stand-in for the Hyper-V WS-Management client library's constants: the WMI classes it names by type.
package intel.management.wsman.constants;

public class HypervTypes {

    public enum HYPERV_TYPE {
        MSVM_BOOT_SOURCE_SETTING_DATA("Msvm_BootSourceSettingData"),
        MSVM_COMPUTER_SYSTEM("Msvm_ComputerSystem"),
        MSVM_RESOURCE_ALLOCATION_SETTING_DATA("Msvm_ResourceAllocationSettingData"),
        MSVM_STORAGE_ALLOCATION_SETTING_DATA("Msvm_StorageAllocationSettingData"),
        MSVM_VIRTUAL_ETHERNET_SWITCH("Msvm_VirtualEthernetSwitch");

        private final String typeName;

        HYPERV_TYPE(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }
    }
}
