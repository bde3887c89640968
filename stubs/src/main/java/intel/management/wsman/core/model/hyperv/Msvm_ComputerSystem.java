// Stand-in for the Hyper-V WS-Management client library's Msvm_ComputerSystem: a VM of the in-memory host.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.system.HypervHost;

public class Msvm_ComputerSystem extends AbstractVirtualMachineSettingsData {

    private final String elementName;

    public Msvm_ComputerSystem(HypervHost host, String instanceID, String elementName) {
        this.instanceID = instanceID;
        this.elementName = elementName;
        bind(host);
    }

    public String getElementName() {
        return elementName;
    }

    /**
     * The VM's current settings.
     */
    public Msvm_VirtualSystemSettingData getVirtualSystemSettingData() throws HypervException {
        return host.settings(getInstanceId().getName());
    }
}
