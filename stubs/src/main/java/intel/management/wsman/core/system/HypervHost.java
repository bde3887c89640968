// Stand-in for a Hyper-V host reached over WS-Management: keeps its VMs (settings, devices, feature settings, boot entries), VHD files, virtual switches, mounted images and cluster in memory, and applies each call to them.
package intel.management.wsman.core.system;

import intel.management.wsman.constants.HypervJavaConstants.HYPERV_VERSION;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_SettingData;
import intel.management.wsman.core.model.hyperv.GetVirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_BootSourceSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;
import intel.management.wsman.core.model.hyperv.Msvm_MountedStorageImage;
import intel.management.wsman.core.model.hyperv.Msvm_ProcessorSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.model.mscluster.MSCluster_Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Keeps one Hyper-V host in memory: VMs by upper-case GUID, VHD files and mounts by lower-case
 * path, and switches by InstanceID. Calls store and hand out copies rather than the caller's
 * objects, and find a VM through machine or owner, which throw a not-found HypervException. Added
 * devices and boot entries get fresh upper-case UUIDs in InstanceIDs under the VM's own. On a
 * generation 2 VM each added drive or network adapter also appends a boot entry, which
 * removeResourceSettings deletes along with the device. Links between objects are WMI path strings
 * that reference builds and key reads back.
 */
public class HypervHost {

    private static final String NAMESPACE = "root\\virtualization\\v2";
    private static final String GEN2 = "Microsoft:Hyper-V:SubType:2";

    /**
     * What the host keeps of one VM. Devices stay in the order they were added.
     */
    private static class Machine {
        private Msvm_VirtualSystemSettingData settings;
        private final List<CIM_ResourceAllocationSettingData> devices = new ArrayList<>();
        /** Feature settings by the InstanceID of their device. */
        private final Map<String, List<CIM_SettingData>> features = new HashMap<>();
        private final List<Msvm_BootSourceSettingData> bootSources = new ArrayList<>();
        /** The boot entry the host made for a drive or network adapter, by the device's InstanceID. */
        private final Map<String, String> deviceBootSources = new HashMap<>();
    }

    private final String name;
    private final HYPERV_VERSION version;
    private String clusterFqdn;
    /** By VM GUID. */
    private final Map<String, Machine> machines = new LinkedHashMap<>();
    /** By lower-case path, as Windows paths ignore case. */
    private final Map<String, Msvm_VirtualHardDiskSettingData> files = new LinkedHashMap<>();
    /** By InstanceID. */
    private final Map<String, Msvm_VirtualEthernetSwitchSettingData> switches = new LinkedHashMap<>();
    /** PnP device paths by lower-case path. */
    private final Map<String, String> mounts = new LinkedHashMap<>();
    private int serial;

    public HypervHost(String name, HYPERV_VERSION version) {
        this.name = name;
        this.version = version;
    }

    public HYPERV_VERSION getVersion() {
        return version;
    }

    /**
     * How many VMs the host has.
     */
    public int getVmCount() {
        return machines.size();
    }

    /**
     * Makes a virtual switch. The InstanceID of the returned settings names it in a NIC map.
     */
    public Msvm_VirtualEthernetSwitchSettingData createSwitch(String elementName) {
        String id = newId();
        Msvm_VirtualEthernetSwitchSettingData settings = new Msvm_VirtualEthernetSwitchSettingData();
        settings.setInstanceID("Microsoft:" + id);
        settings.setElementName(elementName);
        settings.setVirtualSystemIdentifier(id);
        switches.put(settings.getInstanceID(), settings);
        return (Msvm_VirtualEthernetSwitchSettingData) settings.copy();
    }

    /**
     * Makes the host a node of the cluster of the FQDN, which then runs every VM of the host.
     */
    public void joinCluster(String fqdn) {
        this.clusterFqdn = fqdn;
    }

    public static <T extends CIM_ResourceAllocationSettingData> T device(T device, int type, String subType, String elementName) {
        device.setResourceType(type);
        device.setResourceSubType(subType);
        device.setElementName(elementName);
        return device;
    }

    /**
     * A WMI object path, \\HOST\namespace:Class.Key="value",... with backslashes and quotes in
     * the values escaped.
     */
    public String reference(String namespace, String className, String... keys) {
        StringBuilder ref = new StringBuilder("\\\\" + name + "\\" + namespace + ":" + className + ".");
        for (int i = 0; i < keys.length; i += 2) {
            ref.append(0 == i ? "" : ",").append(keys[i]).append("=\"")
                    .append(keys[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return ref.toString();
    }

    private String referenceTo(CIM_SettingData instance) {
        return reference(NAMESPACE, instance.getClass().getSimpleName(), "InstanceID", instance.getInstanceID());
    }

    private static String key(String ref, String key) {
        Matcher matcher = null == ref ? null : Pattern.compile("(?<![A-Za-z])" + key + "=\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(ref);
        return null != matcher && matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String className(String ref) {
        int start = ref.indexOf(':') + 1;
        return ref.substring(start, ref.indexOf('.', start));
    }

    private ManagedReference managedReference(CIM_SettingData instance) {
        ManagedReference ref = new ManagedReference(this, instance.getClass().getSimpleName());
        ref.addSelector("InstanceID", instance.getInstanceID());
        return ref;
    }

    private static String newId() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    @SuppressWarnings("unchecked")
    private static <T extends CIM_SettingData> List<T> copies(List<T> instances) {
        return instances.stream().map(instance -> (T) instance.copy()).collect(Collectors.toCollection(ArrayList::new));
    }

    private Machine machine(String vmName) throws HypervException {
        Machine machine = machines.get(vmName.toUpperCase());
        if (null == machine) {
            throw new HypervException("The VM " + vmName + " does not exist", true);
        }
        return machine;
    }

    /**
     * The VM that has the device.
     */
    private Machine owner(String deviceId) throws HypervException {
        for (Machine machine : machines.values()) {
            if (machine.devices.stream().anyMatch(device -> device.getInstanceID().equals(deviceId))) {
                return machine;
            }
        }
        throw new HypervException("The device " + deviceId + " does not exist", true);
    }

    public Msvm_ComputerSystem computerSystem(String vmName) throws HypervException {
        return new Msvm_ComputerSystem(this, "Microsoft:" + vmName.toUpperCase(), machine(vmName).settings.getElementName());
    }

    public Msvm_VirtualSystemSettingData settings(String vmName) throws HypervException {
        Msvm_VirtualSystemSettingData settings = (Msvm_VirtualSystemSettingData) machine(vmName).settings.copy();
        settings.bind(this);
        return settings;
    }

    public <T> List<T> devices(String vmName, Class<T> type) throws HypervException {
        return machine(vmName).devices.stream().filter(type::isInstance).map(device -> type.cast(device.copy()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public List<Msvm_BootSourceSettingData> bootSources(String vmName) throws HypervException {
        return copies(machine(vmName).bootSources);
    }

    public List<CIM_SettingData> featureSettings(String vmName, String deviceId) throws HypervException {
        return copies(machine(vmName).features.getOrDefault(deviceId, List.of()));
    }

    /**
     * A copy of the switch, device, boot entry or feature setting of the class with the
     * InstanceID, or null.
     */
    public Object fetch(String className, String instanceId) {
        List<CIM_SettingData> instances = new ArrayList<>(switches.values());
        for (Machine machine : machines.values()) {
            instances.addAll(machine.devices);
            instances.addAll(machine.bootSources);
            machine.features.values().forEach(instances::addAll);
        }
        return instances.stream()
                .filter(instance -> instance.getClass().getSimpleName().equals(className) && instance.getInstanceID().equals(instanceId))
                .findFirst().map(CIM_SettingData::copy).orElse(null);
    }

    /**
     * A new VM with the host's defaults: generation 1 at the host's configuration version, memory
     * and a processor, a serial controller with COM 1 and COM 2 and, for generation 1, two IDE
     * controllers and a diskette drive. Then the given devices. Nothing stays when a step fails.
     */
    public Msvm_ComputerSystem defineSystem(Msvm_VirtualSystemSettingData settings, CIM_ResourceAllocationSettingData[] devices) throws HypervException {
        String vmName = newId();
        Machine machine = new Machine();
        machine.settings = ((Msvm_VirtualSystemSettingData) settings.copy()).setInstanceID("Microsoft:" + vmName).setBootSourceOrder(new String[0]);
        if (null == machine.settings.getVirtualSystemSubType()) {
            machine.settings.setVirtualSystemSubType("Microsoft:Hyper-V:SubType:1");
        }
        if (null == machine.settings.getVersion()) {
            machine.settings.setVersion(version.getConfigVersion());
        } else if (compareVersions(machine.settings.getVersion(), version.getConfigVersion()) > 0) {
            throw new HypervException("The host does not run configuration version " + machine.settings.getVersion(), false);
        }
        machines.put(vmName, machine);
        try {
            Msvm_MemorySettingData memory = device(new Msvm_MemorySettingData(), 4, "Microsoft:Hyper-V:Memory", "Memory");
            memory.setVirtualQuantity(1024L);
            add(machine, memory);
            Msvm_ProcessorSettingData processor = device(new Msvm_ProcessorSettingData(), 3, "Microsoft:Hyper-V:Processor", "Processor");
            processor.setVirtualQuantity(1L);
            add(machine, processor);
            if (false == GEN2.equals(machine.settings.getVirtualSystemSubType())) {
                for (int i = 0; i < 2; i++) {
                    add(machine, device(new Msvm_ResourceAllocationSettingData(), 5, "Microsoft:Hyper-V:Emulated IDE Controller", "IDE Controller " + i)
                            .setAddress(String.valueOf(i)));
                }
                Msvm_ResourceAllocationSettingData diskette = device(new Msvm_ResourceAllocationSettingData(), 1, null, "Diskette Drive Controller");
                diskette.setOtherResourceType("Microsoft:Hyper-V:Virtual Diskette Controller");
                add(machine, device(new Msvm_ResourceAllocationSettingData(), 14, "Microsoft:Hyper-V:Synthetic Diskette Drive", "Diskette Drive")
                        .setAddressOnParent("0").setParent(referenceTo(add(machine, diskette))));
            }
            String serialController = referenceTo(add(machine, device(new Msvm_ResourceAllocationSettingData(), 13, "Microsoft:Hyper-V:Serial Controller", "Serial Controller")));
            for (int i = 0; i < 2; i++) {
                add(machine, device(new Msvm_ResourceAllocationSettingData(), 21, "Microsoft:Hyper-V:Serial Port", "COM " + (i + 1))
                        .setAddressOnParent(String.valueOf(i)).setParent(serialController));
            }
            if (null != devices) {
                addResourceSettings(vmName, devices);
            }
        } catch (HypervException ex) {
            machines.remove(vmName);
            throw ex;
        }
        return computerSystem(vmName);
    }

    public void destroySystem(String vmName) throws HypervException {
        machines.remove(machine(vmName).settings.getInstanceId().getName());
    }

    public void modifySystemSettings(Msvm_VirtualSystemSettingData settings) throws HypervException {
        Machine machine = machine(settings.getInstanceId().getName());
        Msvm_VirtualSystemSettingData current = machine.settings;
        if (null != settings.getElementName()) {
            current.setElementName(settings.getElementName());
        }
        if (null != settings.getConfigurationDataRoot()) {
            current.setConfigurationDataRoot(settings.getConfigurationDataRoot());
        }
        if (null != settings.getVirtualNumaEnabled()) {
            current.setVirtualNumaEnabled(settings.getVirtualNumaEnabled());
        }
        if (null != settings.getNetworkBootPreferredProtocol()) {
            current.setNetworkBootPreferredProtocol(settings.getNetworkBootPreferredProtocol());
        }
        if (null != settings.getBootSourceOrder()) {
            // a null entry is not sent
            String[] order = Arrays.stream(settings.getBootSourceOrder()).filter(Objects::nonNull).toArray(String[]::new);
            for (String ref : order) {
                if (machine.bootSources.stream().noneMatch(source -> source.getInstanceID().equals(key(ref, "InstanceID")))) {
                    throw new HypervException("The boot entry " + ref + " does not exist", true);
                }
            }
            current.setBootSourceOrder(order);
        }
    }

    /**
     * Raises the VM's configuration version, up to the host's.
     */
    public void upgradeSystemVersion(String vmName, String newVersion) throws HypervException {
        Machine machine = machine(vmName);
        String target = null == newVersion ? version.getConfigVersion() : newVersion;
        if (compareVersions(target, machine.settings.getVersion()) <= 0 || compareVersions(target, version.getConfigVersion()) > 0) {
            throw new HypervException("Cannot upgrade " + vmName + " from version " + machine.settings.getVersion() + " to " + target, false);
        }
        machine.settings.setVersion(target);
    }

    private static int compareVersions(String left, String right) {
        String[] l = left.split("\\.");
        String[] r = right.split("\\.");
        for (int i = 0; i < Math.max(l.length, r.length); i++) {
            int diff = Integer.compare(i < l.length ? Integer.parseInt(l[i]) : 0, i < r.length ? Integer.parseInt(r[i]) : 0);
            if (0 != diff) {
                return diff;
            }
        }
        return 0;
    }

    public ManagedReference[] addResourceSettings(String vmName, CIM_ResourceAllocationSettingData[] devices) throws HypervException {
        Machine machine = machine(vmName);
        ManagedReference[] refs = new ManagedReference[devices.length];
        for (int i = 0; i < devices.length; i++) {
            refs[i] = managedReference(add(machine, devices[i]));
        }
        return refs;
    }

    /**
     * Adds a copy of the device with a new InstanceID. On a generation 2 VM a drive or network adapter also gets a boot entry at the end of
     * the boot order.
     */
    private CIM_ResourceAllocationSettingData add(Machine machine, CIM_ResourceAllocationSettingData device) throws HypervException {
        CIM_ResourceAllocationSettingData added = (CIM_ResourceAllocationSettingData) device.copy();
        added.setInstanceID(machine.settings.getInstanceId().getInstanceId() + "\\" + newId());
        check(machine, added);
        machine.devices.add(added);
        int type = added.getResourceType().intValue();
        if (GEN2.equals(machine.settings.getVirtualSystemSubType()) && (17 == type || 10 == type)) {
            String parent = key(added.getParent(), "InstanceID");
            List<String> controllers = machine.devices.stream().filter(controller -> 6 == controller.getResourceType().intValue())
                    .map(CIM_SettingData::getInstanceID).collect(Collectors.toList());
            Msvm_BootSourceSettingData source = new Msvm_BootSourceSettingData();
            source.setBootSourceType(17 == type ? 1L : 2L);
            source.setFirmwareDevicePath(17 == type ? "VMBus/Scsi(" + controllers.indexOf(parent) + "," + added.getAddressOnParent() + ")"
                    : "VMBus/MAC(" + added.getAddress() + ")");
            source.setElementName(added.getElementName());
            machine.deviceBootSources.put(added.getInstanceID(), addBootSource(machine, source).getInstanceID());
        }
        return added;
    }

    /**
     * The parent must be a device of the VM, and no other child of it may have the same address
     * on it. A disk's file and a connection's switch must exist. A network adapter without an
     * address gets one.
     */
    private void check(Machine machine, CIM_ResourceAllocationSettingData device) throws HypervException {
        if (null != device.getParent()) {
            String parent = key(device.getParent(), "InstanceID");
            String parentClass = className(device.getParent());
            if (machine.devices.stream().noneMatch(other -> other.getInstanceID().equals(parent) && other.getClass().getSimpleName().equals(parentClass))) {
                throw new HypervException("The parent " + device.getParent() + " does not exist", false);
            }
            if (machine.devices.stream().anyMatch(other -> false == other.getInstanceID().equals(device.getInstanceID())
                    && parent.equals(key(other.getParent(), "InstanceID")) && Objects.equals(other.getAddressOnParent(), device.getAddressOnParent()))) {
                throw new HypervException("The address " + device.getAddressOnParent() + " on " + parent + " is in use", false);
            }
        }
        String resource = null == device.getHostResource() ? null : device.getHostResource()[0];
        if (31 == device.getResourceType().intValue()) {
            file(resource);
        }
        if (33 == device.getResourceType().intValue() && null != resource
                && switches.values().stream().noneMatch(sw -> sw.getVirtualSystemIdentifier().equals(key(resource, "Name")))) {
            throw new HypervException("The switch " + resource + " does not exist", true);
        }
        if (device instanceof CIM_EthernetPortAllocationSettingData && 10 == device.getResourceType().intValue() && null == device.getAddress()) {
            device.setAddress(String.format("00155D%06X", ++serial));
        }
    }

    public void modifyResourceSettings(CIM_ResourceAllocationSettingData[] devices) throws HypervException {
        for (CIM_ResourceAllocationSettingData device : devices) {
            Machine machine = owner(device.getInstanceID());
            CIM_ResourceAllocationSettingData modified = (CIM_ResourceAllocationSettingData) device.copy();
            check(machine, modified);
            machine.devices.replaceAll(current -> current.getInstanceID().equals(modified.getInstanceID()) ? modified : current);
        }
    }

    /**
     * Removes the devices, with their feature settings and boot entries. Nothing is removed when
     * a reference does not resolve.
     */
    public void removeResourceSettings(ManagedReference[] refs) throws HypervException {
        List<String> ids = new ArrayList<>();
        for (ManagedReference ref : refs) {
            String id = (String) ref.getSelectorValue("InstanceID");
            if (false == fetch(ref.getClassName(), id) instanceof CIM_ResourceAllocationSettingData) {
                throw new HypervException("The device " + ref.getClassName() + " " + id + " does not exist", true);
            }
            ids.add(id);
        }
        for (Machine machine : machines.values()) {
            machine.devices.removeIf(device -> ids.contains(device.getInstanceID()));
            for (String id : ids) {
                machine.features.remove(id);
                String source = machine.deviceBootSources.remove(id);
                machine.bootSources.removeIf(entry -> entry.getInstanceID().equals(source));
                machine.settings.setBootSourceOrder(Arrays.stream(machine.settings.getBootSourceOrder())
                        .filter(ref -> false == key(ref, "InstanceID").equals(source)).toArray(String[]::new));
            }
        }
    }

    public ManagedReference[] addBootSourceSettings(String vmName, Msvm_BootSourceSettingData[] sources) throws HypervException {
        Machine machine = machine(vmName);
        ManagedReference[] refs = new ManagedReference[sources.length];
        for (int i = 0; i < sources.length; i++) {
            refs[i] = managedReference(addBootSource(machine, sources[i]));
        }
        return refs;
    }

    private Msvm_BootSourceSettingData addBootSource(Machine machine, Msvm_BootSourceSettingData source) {
        Msvm_BootSourceSettingData added = (Msvm_BootSourceSettingData) source.copy();
        added.setInstanceID(machine.settings.getInstanceId().getInstanceId() + "\\Boot\\" + newId());
        machine.bootSources.add(added);
        List<String> order = new ArrayList<>(Arrays.asList(machine.settings.getBootSourceOrder()));
        order.add(referenceTo(added));
        machine.settings.setBootSourceOrder(order.toArray(new String[0]));
        return added;
    }

    public void addFeatureSettings(String deviceId, CIM_SettingData[] settings) throws HypervException {
        List<CIM_SettingData> features = owner(deviceId).features.computeIfAbsent(deviceId, id -> new ArrayList<>());
        for (CIM_SettingData setting : settings) {
            CIM_SettingData added = setting.copy();
            added.setInstanceID(deviceId + "\\" + newId());
            features.add(added);
        }
    }

    public void modifyFeatureSettings(CIM_SettingData[] settings) throws HypervException {
        for (CIM_SettingData setting : settings) {
            List<CIM_SettingData> features = machines.values().stream().flatMap(machine -> machine.features.values().stream())
                    .filter(list -> list.stream().anyMatch(feature -> feature.getInstanceID().equals(setting.getInstanceID())))
                    .findFirst().orElseThrow(() -> new HypervException("The setting " + setting.getInstanceID() + " does not exist", true));
            features.replaceAll(feature -> feature.getInstanceID().equals(setting.getInstanceID()) ? setting.copy() : feature);
        }
    }

    private Msvm_VirtualHardDiskSettingData file(String path) throws HypervException {
        Msvm_VirtualHardDiskSettingData file = null == path ? null : files.get(path.toLowerCase());
        if (null == file) {
            throw new HypervException("The system cannot find the file " + path, true);
        }
        return file;
    }

    public GetVirtualHardDiskSettingData getVirtualHardDiskSettingData(String path) throws HypervException {
        return new GetVirtualHardDiskSettingData(0, (Msvm_VirtualHardDiskSettingData) file(path).copy());
    }

    public Msvm_VirtualHardDiskSettingData baseDisk(String path) throws HypervException {
        Msvm_VirtualHardDiskSettingData file = file(path);
        while (null != file.getParentPath() && false == file.getParentPath().isEmpty()) {
            file = file(file.getParentPath());
        }
        return (Msvm_VirtualHardDiskSettingData) file.copy();
    }

    /**
     * A differencing disk (one with a parent path) takes the parent's format and size. Sector
     * sizes default to 512 and 4096.
     */
    public void createVirtualHardDisk(Msvm_VirtualHardDiskSettingData settings, Supplier<Boolean> stopFlag) throws HypervException {
        if (null != stopFlag && stopFlag.get()) {
            throw new HypervException(new InterruptedException("Stopped before creating " + settings.getPath()));
        }
        Msvm_VirtualHardDiskSettingData file = (Msvm_VirtualHardDiskSettingData) settings.copy();
        if (null == file.getPath() || files.containsKey(file.getPath().toLowerCase())) {
            throw new HypervException("The file " + file.getPath() + " exists", false);
        }
        if (null != file.getParentPath() && false == file.getParentPath().isEmpty()) {
            Msvm_VirtualHardDiskSettingData parent = file(file.getParentPath());
            file.setFormat(parent.getFormat()).setType(4).setMaxInternalSize(parent.getMaxInternalSize());
        } else if (null == file.getMaxInternalSize()) {
            throw new HypervException("No size for " + file.getPath(), false);
        }
        file.setLogicalSectorSize(0 == file.getLogicalSectorSize() ? 512 : file.getLogicalSectorSize())
                .setPhysicalSectorSize(0 == file.getPhysicalSectorSize() ? 4096 : file.getPhysicalSectorSize())
                .setVirtualDiskId(newId());
        files.put(file.getPath().toLowerCase(), file);
    }

    public void deleteVirtualHardDisk(String path) throws HypervException {
        files.remove(file(path).getPath().toLowerCase());
    }

    public void mount(String path) throws HypervException {
        file(path);
        if (mounts.containsKey(path.toLowerCase())) {
            throw new HypervException("The file " + path + " is already mounted", false);
        }
        mounts.put(path.toLowerCase(), "\\\\?\\scsi#disk&ven_msft&prod_virtual_disk#" + (++serial) + "#{53f56307-b6bf-11d0-94f2-00a0c91efb8b}");
    }

    public Msvm_MountedStorageImage mountedImage(String path) throws HypervException {
        String device = mounts.get(path.toLowerCase());
        if (null == device) {
            throw new HypervException("The file " + path + " is not mounted", true);
        }
        return new Msvm_MountedStorageImage(this, path, device);
    }

    public void unmount(String path) throws HypervException {
        if (null == mounts.remove(path.toLowerCase())) {
            throw new HypervException("The file " + path + " is not mounted", true);
        }
    }

    public List<MSCluster_Cluster> listClusters() {
        return null == clusterFqdn ? List.of() : List.of(new MSCluster_Cluster(clusterFqdn));
    }

    /**
     * The cluster resource of the VM of "Microsoft:<upper-case VM GUID>", owned by this host.
     */
    public MSCluster_Resource getClusterVmResource(String vmInstanceId) {
        boolean clustered = null != clusterFqdn && machines.keySet().stream().anyMatch(vm -> ("Microsoft:" + vm).equals(vmInstanceId));
        return clustered ? new MSCluster_Resource(name) : null;
    }
}
