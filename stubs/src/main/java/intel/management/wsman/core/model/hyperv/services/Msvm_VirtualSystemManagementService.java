// Stand-in for the Hyper-V WS-Management client library's Msvm_VirtualSystemManagementService: defines, changes and destroys VMs of the in-memory host.
package intel.management.wsman.core.model.hyperv.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_SettingData;
import intel.management.wsman.core.model.hyperv.Msvm_BootSourceSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.HypervHost;
import intel.management.wsman.core.system.ManagedReference;

public class Msvm_VirtualSystemManagementService {

    private final HypervHost host;

    public Msvm_VirtualSystemManagementService(HypervHost host) {
        this.host = host;
    }

    /**
     * A new VM with the settings, the host's default devices and the given ones (may be null).
     */
    public Msvm_ComputerSystem defineSystem(Msvm_VirtualSystemSettingData settings, CIM_ResourceAllocationSettingData[] devices) throws HypervException {
        return host.defineSystem(settings, devices);
    }

    public void destroySystem(InstanceId vm) throws HypervException {
        host.destroySystem(vm.getName());
    }

    /**
     * Applies the settings' non-null values to the VM of the settings' InstanceID.
     */
    public void modifySystemSettings(Msvm_VirtualSystemSettingData settings) throws HypervException {
        host.modifySystemSettings(settings);
    }

    public void upgradeSystemVersion(ManagedReference vm, Msvm_VirtualSystemSettingData settings) throws HypervException {
        host.upgradeSystemVersion((String) vm.getSelectorValue("Name"), settings.getVersion());
    }

    /**
     * Adds the devices to the VM and returns a reference to each, in the same order.
     */
    public ManagedReference[] addResourceSettings(String vmInstanceId, CIM_ResourceAllocationSettingData[] devices) throws HypervException {
        return host.addResourceSettings(InstanceId.fromInstanceId(vmInstanceId).getName(), devices);
    }

    public void modifyResourceSettings(CIM_ResourceAllocationSettingData[] devices) throws HypervException {
        host.modifyResourceSettings(devices);
    }

    public void removeResourceSettings(ManagedReference[] devices) throws HypervException {
        host.removeResourceSettings(devices);
    }

    /**
     * Adds the boot entries at the end of the VM's boot order and returns a reference to each.
     */
    public ManagedReference[] addBootSourceSettings(String vmInstanceId, Msvm_BootSourceSettingData[] sources) throws HypervException {
        return host.addBootSourceSettings(InstanceId.fromInstanceId(vmInstanceId).getName(), sources);
    }

    public void addFeatureSettings(InstanceId resource, CIM_SettingData[] settings) throws HypervException {
        host.addFeatureSettings(resource.getInstanceId(), settings);
    }

    public void modifyFeatureSettings(CIM_SettingData[] settings) throws HypervException {
        host.modifyFeatureSettings(settings);
    }
}
