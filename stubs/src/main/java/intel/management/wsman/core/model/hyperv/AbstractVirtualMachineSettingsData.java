// Stand-in for the Hyper-V WS-Management client library's base of Msvm_ComputerSystem and Msvm_VirtualSystemSettingData: a VM's associations, read from the in-memory host.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_SettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.HypervHost;

import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractVirtualMachineSettingsData implements Cloneable {

    protected HypervHost host;
    protected String instanceID;

    /**
     * Ties the object to the host its associations are read from.
     */
    public void bind(HypervHost host) {
        this.host = host;
    }

    public InstanceId getInstanceId() {
        return InstanceId.fromInstanceId(instanceID);
    }

    private String vmName() {
        return getInstanceId().getName();
    }

    /**
     * Every device of the VM, in the host's order.
     */
    public List<CIM_ResourceAllocationSettingData> getAllResourceAllocationSettingData() throws HypervException {
        return host.devices(vmName(), CIM_ResourceAllocationSettingData.class);
    }

    public List<Msvm_ResourceAllocationSettingData> getResourceAllocationSettingData() throws HypervException {
        return host.devices(vmName(), Msvm_ResourceAllocationSettingData.class);
    }

    public List<Msvm_StorageAllocationSettingData> getStorageAllocationSettingData() throws HypervException {
        return host.devices(vmName(), Msvm_StorageAllocationSettingData.class);
    }

    /**
     * The network adapters (not their connections).
     */
    public List<CIM_EthernetPortAllocationSettingData> getEthernetPortAllocationSettingData() throws HypervException {
        return host.devices(vmName(), CIM_EthernetPortAllocationSettingData.class).stream()
                .filter(nic -> 10 == nic.getResourceType().intValue())
                .collect(Collectors.toList());
    }

    public List<Msvm_ProcessorSettingData> getProcessorSettingData() throws HypervException {
        return host.devices(vmName(), Msvm_ProcessorSettingData.class);
    }

    public Msvm_MemorySettingData getMemorySettingData() throws HypervException {
        return host.devices(vmName(), Msvm_MemorySettingData.class).stream().findFirst().orElse(null);
    }

    public List<Msvm_BootSourceSettingData> getBootSourceSettingData() throws HypervException {
        return host.bootSources(vmName());
    }

    /**
     * The feature settings (VLAN, offload) of one device.
     */
    public List<CIM_SettingData> getAdditionalSettingData(String resourceInstanceId) throws HypervException {
        return host.featureSettings(vmName(), resourceInstanceId);
    }

    public GetVirtualHardDiskSettingData getVirtualHardDiskSettingData(String path) throws HypervException {
        return host.getVirtualHardDiskSettingData(path);
    }

    /**
     * The root of the file's differencing chain: the file itself when it is not differencing.
     */
    public Msvm_VirtualHardDiskSettingData getBaseDiskSettings(String path) throws HypervException {
        return host.baseDisk(path);
    }

    public AbstractVirtualMachineSettingsData copy() {
        try {
            return (AbstractVirtualMachineSettingsData) clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
