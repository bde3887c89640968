// Stand-in for a vCenter server, so the vCenter code runs here: keeps the inventory (datacenters,
// folders, clusters, hosts with their storage and vSAN, datastores, networks, resource pools, VMs
// with config, devices, snapshots and power state, tasks) in memory, answers the wire calls of
// yavijava as its Client and applies each change at once; serves the datastore files over HTTP on
// this machine and holds the storage policy (SPBM) catalogue.
package com.vmware.vcenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DVPortgroupConfigInfo;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostCpuInfo;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.InvalidDatastore;
import com.vmware.vim25.InvalidDeviceSpec;
import com.vmware.vim25.InvalidPowerState;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.NetworkSummary;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.NumVirtualCpusExceedsLimit;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VAppOvfSectionSpec;
import com.vmware.vim25.VAppProductSpec;
import com.vmware.vim25.VAppPropertySpec;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VmConfigInfo;
import com.vmware.vim25.VmConfigSpec;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.VsanHostConfigInfo;
import com.vmware.vim25.VvolDatastoreInfo;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.ws.Argument;
import com.vmware.vim25.ws.SoapClient;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class InMemoryVcenter extends SoapClient implements AutoCloseable {

    private static final Map<String, InMemoryVcenter> RUNNING = new ConcurrentHashMap<>();

    /**
     * The managed object types that stand for another one in a reference.
     */
    private static final Map<String, String> SUPERTYPES = Map.of("DistributedVirtualPortgroup", "Network");

    private static final class Mo {
        private final ManagedObjectReference mor;
        private final Map<String, Object> props = new HashMap<>();

        Mo(ManagedObjectReference mor) {
            this.mor = mor;
        }
    }

    private interface Operation {
        Object run() throws MethodFault;
    }

    private final Map<String, Mo> objects = new LinkedHashMap<>();
    /**
     * Datastore files by datastore path, "[ds1] vm/vm.nvram".
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> profileNames = new LinkedHashMap<>();
    private final Map<String, Set<String>> compatibleDatastores = new HashMap<>();
    private final Map<String, String> defaultProfiles = new HashMap<>();
    private final ServiceContent content = new ServiceContent();
    private final AtomicInteger ids = new AtomicInteger();
    private final Random random = new Random();
    private final String session = '"' + UUID.randomUUID().toString() + '"';
    private final HttpServer http;

    public InMemoryVcenter(String apiVersion) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/folder/", this::serveFile);
        http.start();
        setBaseUrl(new URL("http", loopback.getHostName(), http.getAddress().getPort(), "/sdk"));
        setCookie("vmware_soap_session=" + session + "; Path=/; HttpOnly");
        RUNNING.put(loopback.getHostName() + ":" + http.getAddress().getPort(), this);
        // The service content gets only the root folder, the property collector and the about
        // info; the managers a vCenter also names there, such as the session manager or the search
        // index, stay null.
        content.setRootFolder(add("Folder", "group-d", "Datacenters", null).mor);
        content.setPropertyCollector(mor("PropertyCollector", "propertyCollector"));
        AboutInfo about = new AboutInfo();
        about.setName("VMware vCenter Server");
        about.setApiType("VirtualCenter");
        about.setApiVersion(apiVersion);
        about.setVersion(apiVersion);
        content.setAbout(about);
    }

    /**
     * A session with this vCenter.
     */
    public ServiceInstance connect() throws IOException {
        return new Connection(getBaseUrl(), new VimPortType(this)).serviceInstance;
    }

    /**
     * The vCenter that listens at this address, if any.
     */
    public static InMemoryVcenter at(String host, int port) {
        return RUNNING.get(host + ":" + port);
    }

    @Override
    public void close() {
        RUNNING.values().remove(this);
        http.stop(0);
    }

    // The inventory.

    public synchronized ManagedObjectReference datacenter(String name) {
        Mo dc = add("Datacenter", "datacenter-", name, content.getRootFolder());
        dc.props.put("vmFolder", add("Folder", "group-v", "vm", dc.mor).mor);
        dc.props.put("hostFolder", add("Folder", "group-h", "host", dc.mor).mor);
        return dc.mor;
    }

    /**
     * A cluster with its root resource pool.
     */
    public synchronized ManagedObjectReference cluster(ManagedObjectReference datacenter, String name) {
        Mo cluster = add("ClusterComputeResource", "domain-c", name,
                (ManagedObjectReference) find(datacenter).props.get("hostFolder"));
        Mo pool = add("ResourcePool", "resgroup-", "Resources", cluster.mor);
        pool.props.put("owner", cluster.mor);
        cluster.props.put("resourcePool", pool.mor);
        cluster.props.put("host", new ManagedObjectReference[0]);
        cluster.props.put("datastore", new ManagedObjectReference[0]);
        return cluster.mor;
    }

    /**
     * A host of the cluster with that many logical processors, no storage adapters and vSAN off.
     */
    public synchronized ManagedObjectReference host(ManagedObjectReference cluster, String name, int cpuThreads) {
        Mo host = add("HostSystem", "host-", name, cluster);
        HostConfigManager manager = new HostConfigManager();
        Mo storage = add("HostStorageSystem", "storageSystem-", null, null);
        storage.props.put("storageDeviceInfo", new HostStorageDeviceInfo());
        manager.setStorageSystem(storage.mor);
        Mo vsan = add("HostVsanSystem", "vsanSystem-", null, null);
        VsanHostConfigInfo vsanConfig = new VsanHostConfigInfo();
        vsanConfig.setEnabled(false);
        vsan.props.put("config", vsanConfig);
        manager.setVsanSystem(vsan.mor);
        host.props.put("configManager", manager);
        HostHardwareInfo hardware = new HostHardwareInfo();
        hardware.setCpuInfo(new HostCpuInfo());
        hardware.getCpuInfo().setNumCpuThreads((short) cpuThreads);
        host.props.put("hardware", hardware);
        host.props.put("datastore", new ManagedObjectReference[0]);
        append(cluster, "host", host.mor);
        return host.mor;
    }

    /**
     * A datastore of this type ("VMFS", "NFS", "vsan", "VVOL") and free space, mounted on the
     * given clusters (and their hosts) and hosts.
     */
    public synchronized ManagedObjectReference datastore(String name, String type, long freeSpace,
                                                         ManagedObjectReference... mountedOn) {
        Mo ds = add("Datastore", "datastore-", name, null);
        DatastoreSummary summary = new DatastoreSummary();
        summary.setDatastore(ds.mor);
        summary.setName(name);
        summary.setType(type);
        summary.setFreeSpace(freeSpace);
        // Capacity is always twice the free space, so every datastore reports half of it used: 100
        // GB free gives a 200 GB capacity.
        summary.setCapacity(2 * freeSpace);
        summary.setAccessible(true);
        summary.setUrl("ds:///vmfs/volumes/" + ds.mor.getVal() + "/");
        ds.props.put("summary", summary);
        DatastoreInfo info = "VMFS".equals(type) ? new VmfsDatastoreInfo()
                : "VVOL".equals(type) ? new VvolDatastoreInfo() : new DatastoreInfo();
        if (info instanceof VmfsDatastoreInfo) {
            ((VmfsDatastoreInfo) info).setVmfs(new HostVmfsVolume());
            ((VmfsDatastoreInfo) info).getVmfs().setExtent(new com.vmware.vim25.HostScsiDiskPartition[0]);
        }
        info.setName(name);
        info.setUrl(summary.getUrl());
        info.setFreeSpace(freeSpace);
        ds.props.put("info", info);
        for (ManagedObjectReference target : mountedOn) {
            append(target, "datastore", ds.mor);
            if (target.getType().equals("ClusterComputeResource")) {
                for (ManagedObjectReference host : (ManagedObjectReference[]) find(target).props.get("host")) {
                    append(host, "datastore", ds.mor);
                }
            }
        }
        return ds.mor;
    }

    public synchronized ManagedObjectReference network(String name) {
        return addNetwork("Network", "network-", name, new NetworkSummary()).mor;
    }

    public synchronized ManagedObjectReference distributedSwitch(String name) {
        Mo dvs = add("VmwareDistributedVirtualSwitch", "dvs-", name, null);
        dvs.props.put("uuid", UUID.randomUUID().toString());
        return dvs.mor;
    }

    public synchronized ManagedObjectReference portgroup(ManagedObjectReference distributedSwitch, String name) {
        Mo portgroup = addNetwork("DistributedVirtualPortgroup", "dvportgroup-", name, new NetworkSummary());
        DVPortgroupConfigInfo config = new DVPortgroupConfigInfo();
        config.setKey(portgroup.mor.getVal());
        config.setName(name);
        config.setDistributedVirtualSwitch(distributedSwitch);
        portgroup.props.put("config", config);
        portgroup.props.put("key", config.getKey());
        return portgroup.mor;
    }

    /**
     * A powered-off VM with this config in the datacenter's VM folder, running in the pool on the
     * host.
     */
    public synchronized ManagedObjectReference vm(ManagedObjectReference pool, ManagedObjectReference host,
                                                  VirtualMachineConfigInfo config) {
        Mo vm = add("VirtualMachine", "vm-", null, vmFolder(pool));
        vm.props.put("config", copy(config));
        vm.props.put("resourcePool", pool);
        VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
        runtime.setHost(host);
        runtime.setPowerState(VirtualMachinePowerState.poweredOff);
        vm.props.put("runtime", runtime);
        return vm.mor;
    }

    /**
     * A snapshot of the VM as it is, without its memory, below the current one.
     */
    public synchronized ManagedObjectReference snapshot(ManagedObjectReference vmMor, String name) {
        Mo vm = find(vmMor);
        Mo snapshot = add("VirtualMachineSnapshot", "snapshot-", null, null);
        snapshot.props.put("config", copy(vm.props.get("config")));
        snapshot.props.put("vm", vmMor);
        VirtualMachineSnapshotTree node = new VirtualMachineSnapshotTree();
        node.setSnapshot(snapshot.mor);
        node.setVm(vmMor);
        node.setName(name);
        node.setId(ids.get());
        node.setCreateTime(Calendar.getInstance());
        node.setState(((VirtualMachineRuntimeInfo) vm.props.get("runtime")).getPowerState());
        node.setChildSnapshotList(new VirtualMachineSnapshotTree[0]);
        VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) vm.props.get("snapshot");
        if (null == info) {
            info = new VirtualMachineSnapshotInfo();
            info.setRootSnapshotList(new VirtualMachineSnapshotTree[] {node});
            vm.props.put("snapshot", info);
        } else {
            VirtualMachineSnapshotTree current = node(info.getRootSnapshotList(), info.getCurrentSnapshot());
            current.setChildSnapshotList(appended(current.getChildSnapshotList(), node));
        }
        info.setCurrentSnapshot(snapshot.mor);
        return snapshot.mor;
    }

    public synchronized void set(ManagedObjectReference mor, String property, Object value) {
        find(mor).props.put(property, copy(value));
    }

    public synchronized Object get(ManagedObjectReference mor, String property) {
        return copy(property(find(mor), property));
    }

    public synchronized boolean exists(ManagedObjectReference mor) {
        return objects.containsKey(mor.getVal());
    }

    public void putFile(String datastorePath, byte[] data) {
        files.put(datastorePath, data.clone());
    }

    public byte[] getFile(String datastorePath) {
        return files.get(datastorePath);
    }

    // The storage policy catalogue.

    /**
     * A storage policy that the given datastores meet; gives its id.
     */
    public synchronized String profile(String name, ManagedObjectReference... datastores) {
        String id = UUID.randomUUID().toString();
        profileNames.put(id, name);
        compatibleDatastores.put(id, Set.copyOf(Arrays.stream(datastores).map(ManagedObjectReference::getVal)
                .toList()));
        return id;
    }

    public synchronized void defaultProfile(ManagedObjectReference datastore, String profileId) {
        defaultProfiles.put(datastore.getVal(), profileId);
    }

    public synchronized List<String> profileIds() {
        return new ArrayList<>(profileNames.keySet());
    }

    public synchronized String profileName(String profileId) {
        return profileNames.get(profileId);
    }

    public synchronized boolean isCompatible(String profileId, String datastore) {
        return compatibleDatastores.getOrDefault(profileId, Set.of()).contains(datastore);
    }

    /**
     * The id of the datastore's default policy, or null when it has none.
     */
    public synchronized String defaultProfile(String datastore) {
        return defaultProfiles.get(datastore);
    }

    /**
     * True for the value of this vCenter's session cookie, with or without its quotes.
     */
    public boolean isSession(String cookie) {
        return null != cookie && session.replace("\"", "").equals(cookie.replace("\"", ""));
    }

    // The wire calls.

    @Override
    public synchronized Object invoke(String method, Argument[] args, String returnType) throws RemoteException {
        try {
            return call(method, args);
        } catch (IllegalArgumentException ex) {
            if (ex.getCause() instanceof ManagedObjectNotFound) {
                throw (ManagedObjectNotFound) ex.getCause();
            }
            throw ex;
        }
    }

    private Object call(String method, Argument[] args) throws RemoteException {
        ManagedObjectReference self = (ManagedObjectReference) arg(args, "_this");
        switch (method) {
            case "RetrieveServiceContent":
                return copy(content);
            case "RetrieveProperties":
                return retrieve((PropertyFilterSpec[]) arg(args, "specSet"));
            case "CancelTask":
                // Tasks end as they start: none is left running to cancel.
                find(self);
                throw new InvalidState();
            case "CreateVM_Task":
                return task(self, method, () -> createVm(self, (VirtualMachineConfigSpec) copy(arg(args, "config")),
                        (ManagedObjectReference) arg(args, "pool"), (ManagedObjectReference) arg(args, "host")));
            case "ReconfigVM_Task":
                return task(self, method, () -> reconfigure(find(self),
                        (VirtualMachineConfigSpec) copy(arg(args, "spec"))));
            case "PowerOnVM_Task":
                return task(self, method, () -> power(find(self), VirtualMachinePowerState.poweredOn));
            case "PowerOffVM_Task":
                return task(self, method, () -> power(find(self), VirtualMachinePowerState.poweredOff));
            case "Destroy_Task":
                return task(self, method, () -> destroy(find(self)));
            case "RevertToSnapshot_Task":
                return task(self, method, () -> revert(find(self)));
            // Any other method, RetrievePropertiesEx and WaitForUpdatesEx among them, fails with
            // NotSupported, where a vCenter would run it.
            default:
                throw new NotSupported();
        }
    }

    @Override
    public StringBuffer invokeAsString(String method, Argument[] args) {
        // yavijava's SOAP client gives the raw response XML from this method; this one has no XML
        // to give and throws instead.
        throw new UnsupportedOperationException("The in-memory vCenter has no SOAP messages");
    }

    private Object arg(Argument[] args, String name) {
        for (Argument arg : args) {
            if (arg.getName().equals(name)) {
                return arg.getValue();
            }
        }
        return null;
    }

    private ObjectContent[] retrieve(PropertyFilterSpec[] specs) {
        List<ObjectContent> result = new ArrayList<>();
        for (PropertyFilterSpec spec : specs) {
            // Only the first PropertySpec is used, whatever each object's type, and the
            // ObjectSpec's traversal specs and skip flag are ignored; a vCenter matches each
            // PropertySpec to its type and follows the traversal to further objects.
            PropertySpec wanted = spec.getPropSet()[0];
            for (ObjectSpec objectSpec : spec.getObjectSet()) {
                Mo mo = find(objectSpec.getObj());
                List<DynamicProperty> props = new ArrayList<>();
                for (String path : Boolean.TRUE.equals(wanted.getAll()) || null == wanted.getPathSet()
                        ? mo.props.keySet().toArray(new String[0]) : wanted.getPathSet()) {
                    Object value = property(mo, path);
                    // A path that the object lacks is skipped silently, even one its type never
                    // defines, where a vCenter fails the whole call with InvalidProperty for an
                    // undefined path.
                    if (null != value) {
                        DynamicProperty prop = new DynamicProperty();
                        prop.setName(path);
                        prop.setVal(copy(value));
                        props.add(prop);
                    }
                }
                ObjectContent objectContent = new ObjectContent();
                objectContent.setObj(copy(mo.mor));
                objectContent.setPropSet(props.isEmpty() ? null : props.toArray(new DynamicProperty[0]));
                result.add(objectContent);
            }
        }
        return result.toArray(new ObjectContent[0]);
    }

    private Object property(Mo mo, String path) {
        if ("name".equals(path) && mo.mor.getType().equals("VirtualMachine")) {
            return ((VirtualMachineConfigInfo) mo.props.get("config")).getName();
        }
        return mo.props.get(path);
    }

    /**
     * Runs the operation as a task of the entity, which ends at once.
     */
    private ManagedObjectReference task(ManagedObjectReference entity, String name, Operation operation) {
        find(entity);
        Mo task = add("Task", "task-", null, null);
        TaskInfo info = new TaskInfo();
        info.setKey(task.mor.getVal());
        info.setTask(task.mor);
        info.setDescriptionId(name);
        info.setEntity(entity);
        info.setQueueTime(Calendar.getInstance());
        info.setStartTime(info.getQueueTime());
        try {
            info.setResult(operation.run());
            info.setState(TaskInfoState.success);
        } catch (MethodFault fault) {
            LocalizedMethodFault error = new LocalizedMethodFault();
            error.setFault(fault);
            error.setLocalizedMessage(fault.getClass().getSimpleName());
            info.setError(error);
            info.setState(TaskInfoState.error);
        }
        // The operation has already run by this point, so progress goes straight to 100 and the
        // task is never seen queued or running; on a vCenter it is queued, runs later and can be
        // polled while it runs.
        info.setProgress(100);
        info.setCompleteTime(Calendar.getInstance());
        task.props.put("info", info);
        return copy(task.mor);
    }

    private ManagedObjectReference createVm(ManagedObjectReference folder, VirtualMachineConfigSpec spec,
                                            ManagedObjectReference pool, ManagedObjectReference host)
            throws MethodFault {
        find(folder);
        Mo owner = find((ManagedObjectReference) find(pool).props.get("owner"));
        for (Mo other : objects.values()) {
            if (folder.equals(other.props.get("parent")) && spec.getName().equals(property(other, "name"))) {
                DuplicateName fault = new DuplicateName();
                fault.setName(spec.getName());
                throw fault;
            }
        }
        String vmPath = spec.getFiles().getVmPathName();
        String datastore = vmPath.substring(vmPath.indexOf('[') + 1, vmPath.indexOf(']'));
        datastore(datastore);
        Mo vm = add("VirtualMachine", "vm-", null, folder);
        VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
        config.setName(spec.getName());
        config.setVersion("vmx-13");
        config.setUuid(UUID.randomUUID().toString());
        config.setInstanceUuid(UUID.randomUUID().toString());
        config.setHardware(new VirtualHardware());
        config.getHardware().setNumCPU(1);
        config.getHardware().setDevice(new VirtualDevice[0]);
        config.setFiles(new VirtualMachineFileInfo());
        String folderName = spec.getName() + "/";
        config.getFiles().setVmPathName("[" + datastore + "] " + folderName + spec.getName() + ".vmx");
        config.getFiles().setSnapshotDirectory("[" + datastore + "] " + folderName);
        config.getFiles().setLogDirectory("[" + datastore + "] " + folderName);
        vm.props.put("config", config);
        vm.props.put("resourcePool", pool);
        VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
        runtime.setHost(null != host ? host : ((ManagedObjectReference[]) owner.props.get("host"))[0]);
        runtime.setPowerState(VirtualMachinePowerState.poweredOff);
        vm.props.put("runtime", runtime);
        try {
            reconfigure(vm, spec);
        } catch (MethodFault fault) {
            objects.remove(vm.mor.getVal());
            throw fault;
        }
        files.put(config.getFiles().getVmPathName(), new byte[0]);
        return copy(vm.mor);
    }

    /**
     * Applies a config spec: the settings it sets, the hardware, the extra options (an empty value
     * removes one), the vApp options and the device changes.
     */
    private Object reconfigure(Mo vm, VirtualMachineConfigSpec spec) throws MethodFault {
        // The VM's power state is never checked here, while a vCenter refuses some changes on a
        // powered-on VM, such as adding CPUs without CPU hot add.
        VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) copy(vm.props.get("config"));
        if (null != spec.getNumCPUs()) {
            Mo host = find(((VirtualMachineRuntimeInfo) vm.props.get("runtime")).getHost());
            int threads = ((HostHardwareInfo) host.props.get("hardware")).getCpuInfo().getNumCpuThreads();
            if (spec.getNumCPUs() > threads) {
                NumVirtualCpusExceedsLimit fault = new NumVirtualCpusExceedsLimit();
                fault.setMaxSupportedVcpus(threads);
                throw fault;
            }
        }
        for (Field field : VirtualMachineConfigSpec.class.getFields()) {
            Field target = field(VirtualMachineConfigInfo.class, field.getName());
            Object value = read(field, spec);
            if (null != value && null != target && target.getType() == field.getType()
                    && false == field.getName().equals("files") && false == field.getName().equals("extraConfig")) {
                write(target, config, value);
            }
        }
        List<VirtualDevice> devices = new ArrayList<>(Arrays.asList(config.getHardware().getDevice()));
        for (VirtualDeviceConfigSpec change : null == spec.getDeviceChange() ? new VirtualDeviceConfigSpec[0]
                : spec.getDeviceChange()) {
            VirtualDevice device = change.getDevice();
            VirtualDevice existing = devices.stream().filter(d -> d.getKey() == device.getKey()).findFirst()
                    .orElse(null);
            switch (change.getOperation()) {
                case ADD:
                    if (device.getKey() <= 0 || null != existing) {
                        device.setKey(devices.stream().mapToInt(VirtualDevice::getKey).max().orElse(0) + 1);
                    }
                    if (VirtualDeviceConfigSpecFileOperation.CREATE == change.getFileOperation()) {
                        createFile(config, device);
                    }
                    devices.add(device);
                    break;
                case EDIT:
                    if (null == existing) {
                        throw new InvalidDeviceSpec();
                    }
                    devices.set(devices.indexOf(existing), device);
                    break;
                default:
                    if (null == existing) {
                        throw new InvalidDeviceSpec();
                    }
                    devices.remove(existing);
            }
            if (device instanceof VirtualEthernetCard && "generated".equalsIgnoreCase(
                    ((VirtualEthernetCard) device).getAddressType())
                    && (null == ((VirtualEthernetCard) device).getMacAddress()
                    || ((VirtualEthernetCard) device).getMacAddress().isEmpty())) {
                ((VirtualEthernetCard) device).setMacAddress(String.format("00:50:56:%02x:%02x:%02x",
                        random.nextInt(64), random.nextInt(256), random.nextInt(256)));
            }
        }
        config.getHardware().setDevice(devices.toArray(new VirtualDevice[0]));
        if (null != spec.getNumCPUs()) {
            config.getHardware().setNumCPU(spec.getNumCPUs());
        }
        if (null != spec.getMemoryMB()) {
            config.getHardware().setMemoryMB(spec.getMemoryMB().intValue());
        }
        if (null != spec.getNumCoresPerSocket()) {
            config.getHardware().setNumCoresPerSocket(spec.getNumCoresPerSocket());
        }
        if (null != spec.getVirtualICH7MPresent()) {
            config.getHardware().setVirtualICH7MPresent(spec.getVirtualICH7MPresent());
        }
        if (null != spec.getVirtualSMCPresent()) {
            config.getHardware().setVirtualSMCPresent(spec.getVirtualSMCPresent());
        }
        if (null != spec.getExtraConfig()) {
            Map<String, OptionValue> options = new LinkedHashMap<>();
            for (OptionValue option : null == config.getExtraConfig() ? new OptionValue[0] : config.getExtraConfig()) {
                options.put(option.getKey(), option);
            }
            for (OptionValue option : spec.getExtraConfig()) {
                if (null == option.getValue() || "".equals(option.getValue())) {
                    options.remove(option.getKey());
                } else {
                    options.put(option.getKey(), option);
                }
            }
            config.setExtraConfig(options.values().toArray(new OptionValue[0]));
        }
        if (null != spec.getVAppConfig()) {
            VmConfigSpec vApp = spec.getVAppConfig();
            VmConfigInfo info = new VmConfigInfo();
            info.setProduct(null == vApp.getProduct() ? null : Arrays.stream(vApp.getProduct())
                    .map(VAppProductSpec::getInfo).toArray(com.vmware.vim25.VAppProductInfo[]::new));
            info.setProperty(null == vApp.getProperty() ? null : Arrays.stream(vApp.getProperty())
                    .map(VAppPropertySpec::getInfo).toArray(com.vmware.vim25.VAppPropertyInfo[]::new));
            info.setOvfSection(null == vApp.getOvfSection() ? null : Arrays.stream(vApp.getOvfSection())
                    .map(VAppOvfSectionSpec::getInfo).toArray(com.vmware.vim25.VAppOvfSectionInfo[]::new));
            info.setIpAssignment(vApp.getIpAssignment());
            info.setEula(vApp.getEula());
            info.setOvfEnvironmentTransport(vApp.getOvfEnvironmentTransport());
            info.setInstallBootRequired(Boolean.TRUE.equals(vApp.getInstallBootRequired()));
            info.setInstallBootStopDelay(null == vApp.getInstallBootStopDelay() ? 0 : vApp.getInstallBootStopDelay());
            config.setVAppConfig(info);
        }
        vm.props.put("config", config);
        return null;
    }

    /**
     * Gives a new disk or other file backing its file in the VM's folder: "[ds1] vm/vm.vmdk",
     * then "vm_1.vmdk" and so on; a backing without a datastore goes to the VM's.
     */
    private void createFile(VirtualMachineConfigInfo config, VirtualDevice device) throws MethodFault {
        VirtualDeviceFileBackingInfo backing = (VirtualDeviceFileBackingInfo) device.getBacking();
        String path = null == backing.getFileName() || false == backing.getFileName().startsWith("[")
                ? config.getFiles().getVmPathName() : backing.getFileName();
        String datastore = path.substring(1, path.indexOf(']'));
        String name = config.getName();
        String file = "[" + datastore + "] " + name + "/" + name + ".vmdk";
        for (int i = 1; files.containsKey(file); ++i) {
            file = "[" + datastore + "] " + name + "/" + name + "_" + i + ".vmdk";
        }
        backing.setFileName(file);
        backing.setDatastore(datastore(datastore).mor);
        files.put(file, new byte[0]);
        Field uuid = field(backing.getClass(), "uuid");
        if (device instanceof VirtualDisk && null != uuid && null == read(uuid, backing)) {
            write(uuid, backing, UUID.randomUUID().toString());
        }
    }

    private Object power(Mo vm, VirtualMachinePowerState state) throws MethodFault {
        VirtualMachineRuntimeInfo runtime = (VirtualMachineRuntimeInfo) vm.props.get("runtime");
        if (state == runtime.getPowerState()) {
            InvalidPowerState fault = new InvalidPowerState();
            fault.setRequestedState(state);
            fault.setExistingState(runtime.getPowerState());
            throw fault;
        }
        runtime.setPowerState(state);
        return null;
    }

    /**
     * Deletes a powered-off VM with its snapshots and the files in its folder.
     */
    private Object destroy(Mo vm) throws MethodFault {
        if (VirtualMachinePowerState.poweredOff != ((VirtualMachineRuntimeInfo) vm.props.get("runtime"))
                .getPowerState()) {
            InvalidPowerState fault = new InvalidPowerState();
            fault.setRequestedState(VirtualMachinePowerState.poweredOff);
            throw fault;
        }
        objects.values().removeIf(mo -> vm.mor.equals(mo.props.get("vm")));
        objects.remove(vm.mor.getVal());
        String vmPath = ((VirtualMachineConfigInfo) vm.props.get("config")).getFiles().getVmPathName();
        files.keySet().removeIf(path -> path.startsWith(vmPath.substring(0, vmPath.lastIndexOf('/') + 1)));
        return null;
    }

    /**
     * Gives the VM the snapshot's config; as the snapshot has no memory, the VM is powered off.
     */
    private Object revert(Mo snapshot) throws MethodFault {
        Mo vm = find((ManagedObjectReference) snapshot.props.get("vm"));
        vm.props.put("config", copy(snapshot.props.get("config")));
        ((VirtualMachineRuntimeInfo) vm.props.get("runtime")).setPowerState(VirtualMachinePowerState.poweredOff);
        ((VirtualMachineSnapshotInfo) vm.props.get("snapshot")).setCurrentSnapshot(snapshot.mor);
        return null;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String path = "[" + query.get("dsName") + "] "
                    + exchange.getRequestURI().getPath().substring("/folder/".length());
            int status;
            byte[] body = new byte[0];
            synchronized (this) {
                // The datacenter is only looked up by name, and files are keyed by datastore path
                // alone, so the datastore need not be in it; a vCenter resolves the datastore
                // within the named datacenter.
                Mo dc = byName("Datacenter", query.get("dcPath"));
                Mo ds = byName("Datastore", query.get("dsName"));
                if (null == cookie || false == isSession(cookie.substring(cookie.indexOf('=') + 1))) {
                    status = 401;
                } else if (null == dc || null == ds) {
                    status = 404;
                } else if ("PUT".equals(exchange.getRequestMethod())) {
                    try (InputStream in = exchange.getRequestBody()) {
                        files.put(path, in.readAllBytes());
                    }
                    status = 201;
                } else {
                    body = files.get(path);
                    status = null == body ? 404 : 200;
                }
            }
            exchange.sendResponseHeaders(status, null == body || 0 == body.length ? -1 : body.length);
            if (null != body && body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    // Helpers.

    private Mo add(String type, String prefix, String name, ManagedObjectReference parent) {
        Mo mo = new Mo(mor(type, prefix + ids.incrementAndGet()));
        if (null != name) {
            mo.props.put("name", name);
        }
        if (null != parent) {
            mo.props.put("parent", parent);
        }
        objects.put(mo.mor.getVal(), mo);
        return mo;
    }

    private Mo addNetwork(String type, String prefix, String name, NetworkSummary summary) {
        Mo network = add(type, prefix, name, null);
        summary.setNetwork(network.mor);
        summary.setName(name);
        summary.setAccessible(true);
        network.props.put("summary", summary);
        return network;
    }

    private static ManagedObjectReference mor(String type, String value) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(type);
        mor.setVal(value);
        return mor;
    }

    /**
     * The object of this reference; its type must be the object's or one that stands for it.
     */
    private Mo find(ManagedObjectReference mor) {
        Mo mo = null == mor ? null : objects.get(mor.getVal());
        for (String type = null == mo ? null : mo.mor.getType(); null != type; type = SUPERTYPES.get(type)) {
            if (type.equals(mor.getType())) {
                return mo;
            }
        }
        ManagedObjectNotFound fault = new ManagedObjectNotFound();
        fault.setObj(mor);
        throw new IllegalArgumentException("No managed object " + mor, fault);
    }

    private Mo byName(String type, String name) {
        return objects.values().stream().filter(mo -> mo.mor.getType().equals(type) && name.equals(mo.props.get("name")))
                .findFirst().orElse(null);
    }

    private Mo datastore(String name) throws InvalidDatastore {
        Mo ds = byName("Datastore", name);
        if (null == ds) {
            InvalidDatastore fault = new InvalidDatastore();
            fault.setName(name);
            throw fault;
        }
        return ds;
    }

    private ManagedObjectReference vmFolder(ManagedObjectReference entity) {
        Mo mo = find(entity);
        while (false == mo.mor.getType().equals("Datacenter")) {
            mo = find((ManagedObjectReference) mo.props.get("parent"));
        }
        return (ManagedObjectReference) mo.props.get("vmFolder");
    }

    private void append(ManagedObjectReference mor, String property, ManagedObjectReference value) {
        Mo mo = find(mor);
        mo.props.put(property, appended((ManagedObjectReference[]) mo.props.get(property), value));
    }

    @SuppressWarnings("unchecked")
    private static <T> T[] appended(T[] array, T value) {
        T[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = value;
        return result;
    }

    private static VirtualMachineSnapshotTree node(VirtualMachineSnapshotTree[] tree, ManagedObjectReference mor) {
        for (VirtualMachineSnapshotTree branch : null == tree ? new VirtualMachineSnapshotTree[0] : tree) {
            VirtualMachineSnapshotTree found = mor.equals(branch.getSnapshot()) ? branch
                    : node(branch.getChildSnapshotList(), mor);
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String name) {
        try {
            return type.getField(name);
        } catch (NoSuchFieldException ex) {
            return null;
        }
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * A deep copy of a vim25 value, so that what the client holds and what the server holds stay
     * apart, as over the wire.
     */
    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        if (null == value || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Enum) {
            return value;
        }
        if (value instanceof Calendar) {
            return (T) ((Calendar) value).clone();
        }
        Class<?> type = value.getClass();
        if (type.isArray()) {
            int length = Array.getLength(value);
            Object array = Array.newInstance(type.getComponentType(), length);
            for (int i = 0; i < length; ++i) {
                Array.set(array, i, copy(Array.get(value, i)));
            }
            return (T) array;
        }
        if (false == type.getName().startsWith("com.vmware.vim25.")) {
            return value;
        }
        try {
            Object result = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                if (false == Modifier.isStatic(field.getModifiers())) {
                    field.set(result, copy(field.get(value)));
                }
            }
            return (T) result;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The connection of a session; it gives back the service instance made for it.
     */
    private static final class Connection extends ServerConnection {
        private final ServiceInstance serviceInstance;

        Connection(URL url, VimPortType vim) {
            super(url, vim, null);
            serviceInstance = new ServiceInstance(this);
        }

        @Override
        public ServiceInstance getServiceInstance() {
            return serviceInstance;
        }
    }
}
