// Stand-in for the Hyper-V WS-Management client library's entry point to one Hyper-V host: its services, references and device templates, here over the in-memory HypervHost.
package intel.management.wsman.core.services;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.constants.HypervTypes;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_EmulatedEthernetPortSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_MountedStorageImage;
import intel.management.wsman.core.model.hyperv.Msvm_ProcessorSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_SyntheticEthernetPortSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_ImageManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.HypervHost;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.WsmanConnection;

/**
 * Wraps one HypervHost: the constructor builds the WsmanConnection over it, and each service
 * getter returns a new object over that same host. Object paths come from the host's reference
 * method, with the WMI namespace cut from the URI after "/wmi/" and its slashes turned into
 * backslashes. Each device template is a new object on every call, set only with resource type,
 * subtype and element name, so callers may change it. The inner service classes are not static and
 * read the outer host.
 */
public class HypervService {

    private static final String NAMESPACE_URI = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/";

    private final WsmanConnection connection;
    private final HypervHost host;

    public HypervService(HypervHost host) {
        this.connection = new WsmanConnection(host);
        this.host = host;
    }

    public WsmanConnection getConnection() {
        return connection;
    }

    public HypervJavaConstants.HYPERV_VERSION extractVersion() {
        return host.getVersion();
    }

    /**
     * A reference to the object of the class with the InstanceID.
     */
    public ManagedReference newReference(String className, String instanceId) {
        ManagedReference ref = new ManagedReference(host, className);
        ref.addSelector("InstanceID", instanceId);
        return ref;
    }

    public String parentReference(HypervTypes.HYPERV_TYPE type, String instanceId) {
        return parentReference(NAMESPACE_URI, type.getTypeName(), instanceId);
    }

    /**
     * The WMI object path of the object of the class with the InstanceID.
     */
    public String parentReference(String namespaceUri, String className, String instanceId) {
        return objectReference(namespaceUri, className, "InstanceID", instanceId);
    }

    public String parentReferenceByName(HypervTypes.HYPERV_TYPE type, String name) {
        return host.reference(namespace(NAMESPACE_URI), type.getTypeName(), "CreationClassName", type.getTypeName(), "Name", name);
    }

    public String objectReference(String namespaceUri, String className, String keyName, String keyValue) {
        return host.reference(namespace(namespaceUri), className, keyName, keyValue);
    }

    /**
     * "root\virtualization\v2" of ".../wmi/root/virtualization/v2/".
     */
    private static String namespace(String namespaceUri) {
        String path = namespaceUri.substring(namespaceUri.indexOf("/wmi/") + 5);
        return (path.endsWith("/") ? path.substring(0, path.length() - 1) : path).replace('/', '\\');
    }

    public Msvm_VirtualSystemManagementService getVirtualSystemManagementService() {
        return new Msvm_VirtualSystemManagementService(host);
    }

    public Msvm_ImageManagementService getImageManagementService() {
        return new Msvm_ImageManagementService(host);
    }

    public HostService getHypervHostService() {
        return new HostService();
    }

    public VirtualMachineService getHypervVirtualMachineService() {
        return new VirtualMachineService();
    }

    /**
     * The mount of an image mounted on the host.
     */
    public Msvm_MountedStorageImage getMountedStorageImage(String path) throws HypervException {
        return host.mountedImage(path);
    }

    public Msvm_SyntheticEthernetPortSettingData getSyntheticEthernetPortTemplate() throws HypervException {
        return HypervHost.device(new Msvm_SyntheticEthernetPortSettingData(), 10, "Microsoft:Hyper-V:Synthetic Ethernet Port", "Network Adapter");
    }

    public Msvm_EmulatedEthernetPortSettingData getEmulatedEthernetPortTemplate() throws HypervException {
        return HypervHost.device(new Msvm_EmulatedEthernetPortSettingData(), 10, "Microsoft:Hyper-V:Emulated Ethernet Port", "Legacy Network Adapter");
    }

    public Msvm_EthernetPortAllocationSettingData getEthernetPortAllocationTemplate() throws HypervException {
        return HypervHost.device(new Msvm_EthernetPortAllocationSettingData(), 33, "Microsoft:Hyper-V:Ethernet Connection", "Ethernet Connection");
    }

    public Msvm_ProcessorSettingData getProcessorTemplate() throws HypervException {
        return HypervHost.device(new Msvm_ProcessorSettingData(), 3, "Microsoft:Hyper-V:Processor", "Processor");
    }

    public Msvm_ResourceAllocationSettingData getDiskResourceTemplate() throws HypervException {
        return HypervHost.device(new Msvm_ResourceAllocationSettingData(), 17, "Microsoft:Hyper-V:Synthetic Disk Drive", "Hard Drive");
    }

    public Msvm_ResourceAllocationSettingData getPhysicalDiskResourceTemplate() throws HypervException {
        return HypervHost.device(new Msvm_ResourceAllocationSettingData(), 17, "Microsoft:Hyper-V:Physical Disk Drive", "Hard Drive");
    }

    public Msvm_StorageAllocationSettingData getDiskStorageTemplate() throws HypervException {
        return HypervHost.device(new Msvm_StorageAllocationSettingData(), 31, "Microsoft:Hyper-V:Virtual Hard Disk", "Hard Disk Image");
    }

    public class HostService {

        public HypervVersion getHypervVersion() {
            return new HypervVersion();
        }
    }

    public class HypervVersion {

        /**
         * The host's build, e.g. "10.0.17763".
         */
        public String getVersionString() {
            return host.getVersion().getBuild();
        }
    }

    public class VirtualMachineService {

        /**
         * Fails with a not-found HypervException for an unknown VM.
         */
        public Msvm_ComputerSystem getVm(InstanceId vm) throws HypervException {
            return host.computerSystem(vm.getName());
        }
    }
}
