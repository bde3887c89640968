package com.ralvidex.nbr.controller.hyperv.utils;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.job.IStopToken;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.constants.HypervTypes;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.InstanceConstructionException;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_SettingData;
import intel.management.wsman.core.model.hyperv.Msvm_BootSourceSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.WsmanException;
import intel.management.wsman.core.util.DeserializeContext;
import intel.management.wsman.core.util.SerializationHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class Vm {

    private static final String UNASSIGNED_MAC = "000000000000";
    private static final int[] DISK_CONTROLELRS = new int[]{ 5, 6 };

    /**
     * Mutable per-disk record whose setters return this for chaining. findDisk keys these tickets
     * by lowercased base file path, and baseFileUuid links a disk to its existing ticket when its
     * path changes.
     */
    public static class DiskTicket {
        private String uuid;

        private String baseFileName;
        private String latestFileName;

        private String targetBaseFileName;
        private String targetLatestFileName;

        private String label;

        private String parent;
        private String addressOnParent;
        private String baseFileUuid;
        private long capacity;

        private boolean shouldSkip;
        private boolean forceRebuild;

        /**
         * @return The unique ID of this disk.
         */
        public String getUuid() {
            return this.uuid;
        }

        /**
         * @param dUuid The unique ID of the disk.
         */
        public DiskTicket setUuid(String dUuid) {
            this.uuid = dUuid;
            return this;
        }

        /**
         * @return The path to the base file of the disk.
         */
        public String getBaseFileName() {
            return this.baseFileName;
        }

        /**
         * @param dBaseFile The path to the base file of the disk
         */
        public DiskTicket setBaseFileName(String dBaseFile) {
            this.baseFileName = dBaseFile;
            return this;
        }

        /**
         * @return The path to the latest file of the disk.
         */
        public String getLatestFileName() {
            return this.latestFileName;
        }

        /**
         * @param dLatestFile The path to the latest file.
         */
        public DiskTicket setLatestFileName(String dLatestFile) {
            this.latestFileName = dLatestFile;
            return this;
        }

        /**
         * @return The path to the base file after restoring.
         */
        public String getTargetBaseFileName() {
            return this.targetBaseFileName;
        }

        /**
         * @param dTargetBaseFile The path to the base file after restoring.
         */
        public DiskTicket setTargetBaseFileName(String dTargetBaseFile) {
            this.targetBaseFileName = dTargetBaseFile;
            return this;
        }

        /**
         * @return The path to the latest file after restoring.
         */
        public String getTargetLatestFileName() {
            return this.targetLatestFileName;
        }

        /**
         * @param dTargetLatestFile The path to the latest file after restoring.
         */
        public DiskTicket setTargetLatestFileName(String dTargetLatestFile) {
            this.targetLatestFileName = dTargetLatestFile;
            return this;
        }

        /**
         * @return The capacity of the disk.
         */
        public long getCapacity() {
            return this.capacity;
        }

        /**
         * @param dCapacity The capacity of the disk.
         */
        public DiskTicket setCapacity(long dCapacity) {
            this.capacity = dCapacity;
            return this;
        }

        /**
         * @return The disk label.
         */
        public String getLabel() {
            return this.label;
        }

        /**
         * @param dLabel The disk label.
         */
        public DiskTicket setLabel(String dLabel) {
            this.label = dLabel;
            return this;
        }

        /**
         * @return {@code true} if a full backup should be forced;
         *         {@code false} otherwise.
         */
        public boolean forceRebuild() {
            return this.forceRebuild;
        }

        /**
         * @param forceFlag {@code true} if a full backup should be forced;
         *                  {@code false} otherwise.
         */
        public DiskTicket setForceRebuild(boolean forceFlag) {
            this.forceRebuild = forceFlag;
            return this;
        }

        /**
         * @return {@code true} if the disk should be skipped; {@code false} otherwise.
         */
        public boolean shouldSkip() {
            return this.shouldSkip;
        }

        /**
         * @param shouldSkip {@code true} if the disk should be skipped;
         *                   {@code false} otherwise.
         */
        public DiskTicket setShouldSkip(boolean shouldSkip) {
            this.shouldSkip = shouldSkip;
            return this;
        }

        /**
         * @return The parent of the disk.
         */
        public String getParent() {
            return this.parent;
        }

        /**
         * @param parent The parent of the disk.
         */
        public DiskTicket setParent(String parent) {
            this.parent = parent;
            return this;
        }

        /**
         * @return The address on the parent.
         */
        public String getAddressOnParent() {
            return this.addressOnParent;
        }

        /**
         * @param addressOnParent The address on the parent.
         */
        public DiskTicket setAddressOnParent(String addressOnParent) {
            this.addressOnParent = addressOnParent;
            return this;
        }

        /**
         * @return The UUID of the base file.
         */
        public String getBaseFileUuid() {
            return this.baseFileUuid;
        }

        /**
         * @param baseFileUuid The UUID of the base file.
         */
        public DiskTicket setBaseFileUuid(String baseFileUuid) {
            this.baseFileUuid = baseFileUuid;
            return this;
        }

        @Override
        public String toString() {
            return "DiskTicket{" +
                    "uuid='" + uuid + '\'' +
                    ", baseFileName='" + baseFileName + '\'' +
                    ", latestFileName='" + latestFileName + '\'' +
                    ", targetBaseFileName='" + targetBaseFileName + '\'' +
                    ", targetLatestFileName='" + targetLatestFileName + '\'' +
                    ", label='" + label + '\'' +
                    ", parent='" + parent + '\'' +
                    ", addressOnParent='" + addressOnParent + '\'' +
                    ", baseFileUuid='" + baseFileUuid + '\'' +
                    ", capacity=" + capacity +
                    ", shouldSkip=" + shouldSkip +
                    ", forceRebuild=" + forceRebuild +
                    '}';
        }
    }

    public static class NicTicket {
        private String label;
        private String mac;

        public NicTicket(String nicLabel, String nicMac) {
            this.label = nicLabel;
            this.mac = nicMac;
        }

        /**
         * @return The NIC label.
         */
        public String getLabel() {
            return this.label;
        }

        /**
         * @param nicLabel The NIC label.
         */
        public NicTicket setLabel(String nicLabel) {
            this.label = nicLabel;
            return this;
        }

        /**
         * @return The NIC MAC address.
         */
        public String getMac() {
            return this.mac;
        }

        /**
         * @param nicMac The NIC MAC address
         */
        public NicTicket setMac(String nicMac) {
            this.mac = nicMac;
            return this;
        }
    }

    /**
     * Per-job state passed through backup and restore. Most setters return this, but setVm,
     * setDeviceTree, setDiskTicket and addNic return nothing and cannot be chained.
     */
    public static class OperationTicket extends com.ralvidex.nbr.controller.utils.Attribute.OperationTicket {
        private String name;
        private String host;
        private String configPath;
        private boolean versionChanged;
        private boolean shouldGenerateMac;
        private boolean forceThinDisks;
        private boolean skipRemapping;
        private boolean flashBoot;

        private IStopToken stopToken;
        /**
         * Starts empty so disk tickets can be looked up and added before setDisksTickets is
         * called.
         */
        private Map<String, DiskTicket> disksTickets = new HashMap<String, DiskTicket>();
        /**
         * Null until set. backup reads it through findDisk, so it must be set before a backup
         * runs.
         */
        private Map<String, String> disksMap;
        private Map<String, String> nicsMap;
        private Msvm_ComputerSystem vm;
        private ByteString vmConfig; // vmConfig binary
        /**
         * Grows only through addNic; the getter returns the live list.
         */
        private final List<NicTicket> nicsTickets = new ArrayList<NicTicket>();
        private Map<String, List<String>> deviceTree;
        private PluginEventListener eventListener;

        /**
         * Maps the host version onto a WMI namespace by comparing enum ordinals, so it relies on
         * HYPERV_VERSION being declared from oldest to newest. The checks run newest first and the
         * first threshold reached wins. For example, a version between V20H1 and V2022 gets
         * "virtualization/v2.2020H1", and anything older than V2012R2 falls back to
         * "virtualization/v2". The result goes into the inherited apiVersion field.
         */
        public OperationTicket setApiVersion(HypervJavaConstants.HYPERV_VERSION apiVersion) {
            if (apiVersion.ordinal() >= HypervJavaConstants.HYPERV_VERSION.V2025.ordinal()) {
                this.apiVersion = "virtualization/v2.2025";
            } else if (apiVersion.ordinal() >= HypervJavaConstants.HYPERV_VERSION.V2022.ordinal()) {
                this.apiVersion = "virtualization/v2.2022";
            } else if (apiVersion.ordinal() >= HypervJavaConstants.HYPERV_VERSION.V20H1.ordinal()) {
                this.apiVersion = "virtualization/v2.2020H1";
            } else if (apiVersion.ordinal() >= HypervJavaConstants.HYPERV_VERSION.V2019.ordinal()) {
                this.apiVersion = "virtualization/v2.2019";
            } else if (apiVersion.ordinal() >= HypervJavaConstants.HYPERV_VERSION.V2016.ordinal()) {
                this.apiVersion = "virtualization/v2.2016";
            } else if (apiVersion.ordinal() >= HypervJavaConstants.HYPERV_VERSION.V2012R2.ordinal()) {
                this.apiVersion = "virtualization/v2.2012R2";
            } else {
                this.apiVersion = "virtualization/v2";
            }
            return this;
        }

        /**
         * @return The name of the VM.
         */
        public String getName() {
            return this.name;
        }

        /**
         * @param vmName The name of the VM.
         */
        public OperationTicket setName(String vmName) {
            this.name = vmName;
            return this;
        }

        /**
         * @return The host associated with the VM.
         */
        public String getHost() {
            return this.host;
        }

        /**
         * @param vmHost The host associated with the VM.
         */
        public OperationTicket setHost(String vmHost) {
            this.host = vmHost;
            return this;
        }

        /**
         * @return The path to the VM configuration.
         */
        public String getConfigPath() {
            return this.configPath;
        }

        /**
         * @param vmConfigPath The path to the VM configuration.
         */
        public OperationTicket setConfigPath(String vmConfigPath) {
            this.configPath = vmConfigPath;
            return this;
        }

        /**
         * @return {@code true} if the version has changed.
         */
        public boolean isVersionChanged() {
            return this.versionChanged;
        }

        /**
         * @param versionChanged {@code true} if the version has changed.
         */
        public OperationTicket setVersionChanged(boolean versionChanged) {
            this.versionChanged = versionChanged;
            return this;
        }

        /**
         * @return {@code true} if a MAC address should be generated.
         */
        public boolean shouldGenerateMac() {
            return this.shouldGenerateMac;
        }

        /**
         * @param shouldGenerateMac {@code true} if a MAC address should be generated.
         */
        public OperationTicket setGenerateMac(boolean shouldGenerateMac) {
            this.shouldGenerateMac = shouldGenerateMac;
            return this;
        }

        /**
         * @return {@code true} if thin disks should be used; {@code false} otherwise.
         */
        public boolean forceThinDisks() {
            return this.forceThinDisks;
        }

        /**
         * @param forceThinDisks {@code true} if thin disks should be used;
         *         {@code false} otherwise.
         */
        public OperationTicket setForceThinDisks(boolean forceThinDisks) {
            this.forceThinDisks = forceThinDisks;
            return this;
        }

        /**
         * @return {@code true} if disk remapping should be skipped;
         *         {@code false} otherwise.
         */
        public boolean skipRemapping() {
            return this.skipRemapping;
        }

        /**
         * @param skipRemapping {@code true} if disk remapping should be skipped;
         *                      {@code false} otherwise.
         */
        public OperationTicket setSkipRemapping(boolean skipRemapping) {
            this.skipRemapping = skipRemapping;
            return this;
        }

        /**
         * @return {@code true} if flash boot mode is active.
         */
        public boolean isFlashBoot() {
            return this.flashBoot;
        }

        /**
         * Activates flash boot mode.
         */
        public OperationTicket setFlashBoot() {
            this.flashBoot = true;
            return this;
        }

        /**
         * @return The stop token associated with the job.
         */
        public IStopToken getStopToken() {
            return this.stopToken;
        }

        /**
         * @param stopToken The stop token associated with the job.
         */
        public OperationTicket setStopToken(IStopToken stopToken) {
            this.stopToken = stopToken;
            return this;
        }

        /**
         * @return The binary Protocol Buffers object of the VM configuration.
         */
        public ByteString getVmConfig() {
            return this.vmConfig;
        }

        /**
         * @param vmConfig The binary Protocol Buffers object of the VM configuration.
         */
        public OperationTicket setVmConfig(ByteString vmConfig) {
            this.vmConfig = vmConfig;
            return this;
        }

        /**
         * @return The disk tickets of this job.
         */
        public Map<String, DiskTicket> getDisksTickets() {
            return this.disksTickets;
        }

        /**
         * @param disksTickets The disk tickets for this job.
         */
        public OperationTicket setDisksTickets(Map<String, DiskTicket> disksTickets) {
            // The map is stored as given, so setDiskTicket and the remapping in findDisk change
            // the caller's map.
            this.disksTickets = disksTickets;
            // Replacing the disk tickets also resets skipRemapping. An empty map turns remapping
            // off and a non-empty one turns it on, overriding any earlier setSkipRemapping call,
            // so call setSkipRemapping after this setter if its value must win. A null map throws
            // here.
            this.skipRemapping = disksTickets.isEmpty();
            return this;
        }

        /**
         * Gets a disk ticket.
         * @param diskUuid The disk key.
         */
        public DiskTicket getDiskTicket(String diskUuid) {
            return this.disksTickets.get(diskUuid);
        }

        /**
         * @param diskUuid The disk key.
         * @param ticket The ticket for the disk.
         */
        public void setDiskTicket(String diskUuid, DiskTicket ticket) {
            this.disksTickets.put(diskUuid, ticket);
        }

        /**
         * @return The disk map.
         */
        public Map<String, String> getDisksMap() {
            return this.disksMap;
        }

        /**
         * @param disksMap The disk map.
         */
        public OperationTicket setDisksMap(Map<String, String> disksMap) {
            this.disksMap = disksMap;
            return this;
        }

        /**
         * @return The NIC map.
         */
        public Map<String, String> getNicsMap() {
            return this.nicsMap;
        }

        /**
         * @param nicsMap The NIC map.
         */
        public OperationTicket setNicsMap(Map<String, String> nicsMap) {
            this.nicsMap = nicsMap;
            return this;
        }

        /**
         * @return The NIC tickets for this job.
         */
        public List<NicTicket> getNicsTickets() {
            return this.nicsTickets;
        }

        /**
         * @param nic The nic ticket to append.
         */
        public void addNic(NicTicket nic) {
            this.nicsTickets.add(nic);
        }

        /**
         * @return The VM object.
         */
        public Msvm_ComputerSystem getVm() {
            return this.vm;
        }

        /**
         * @param vm The VM object.
         */
        public void setVm(Msvm_ComputerSystem vm) {
            this.vm = vm;
        }

        /**
         * @return The device tree.
         */
        public Map<String, List<String>> getDeviceTree() {
            return this.deviceTree;
        }

        /**
         * @param tree The device tree.
         */
        public void setDeviceTree(Map<String, List<String>> tree) {
            this.deviceTree = tree;
        }

        /**
         * Gets a device with a given key and index (key/index).
         * @param key The device key.
         * @param index The device index.
         */
        public String getDevice(String key, int index) {
            // Returns null when there is no tree, no branch for the key, or the index is at or
            // past the end of the branch.
            if (null != this.deviceTree && false != this.deviceTree.containsKey(key)) {
                if (index < this.deviceTree.get(key).size()) {
                    return this.deviceTree.get(key).get(index);
                }
            }
            return null;
        }

        /**
         * Looks for a device ID in the device tree branch of the given key (key/id).
         * @param key The device key.
         * @param id The device ID.
         */
        public int findDevice(String key, String id) {
            // Returns the first index whose entry equals the ID, or -1 when the tree, the branch
            // or a matching entry is missing. id must not be null.
            if (null != this.deviceTree && false != this.deviceTree.containsKey(key)) {
                List<String> branch = this.deviceTree.get(key);

                for (int index = 0; index < branch.size(); ++index) {
                    if (id.equals(branch.get(index))) {
                        return index;
                    }
                }
                return -1;
            }
            return -1;
        }

        /**
         * @return The plugin event listener.
         */
        public PluginEventListener getEventListener() {
            return this.eventListener;
        }

        /**
         * @param eventListener The plugin event listener.
         */
        public OperationTicket setEventListener(PluginEventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }
    }

    /**
     * Builds disk labels, keyed by InstanceID, for type-17 entries using a single counter. Entries
     * under the IDE controller at address "0" come first, then those under address "1", then every
     * other type-17 entry in device order. Example: two disks on IDE 0, one on IDE 1 and two
     * elsewhere get label indices 1-2, 3 and 4-5. Only the first controller entry with each
     * address is used.
     */
    private static HashMap<String, String> buildLabelsMap(List<? extends CIM_ResourceAllocationSettingData> devices) {
        HashMap<String, String> labels = new HashMap<String, String>();
        int diskIndex = 1;

        // identify ide disks on controller 0 and label them
        String ide = devices.stream().filter(device ->
                5 == device.getResourceType().intValue() && "0".equals(device.getAddress())
        ).map(CIM_ResourceAllocationSettingData::getInstanceID).findFirst().orElse(null);

        if (null != ide) {
            for (CIM_ResourceAllocationSettingData device : devices) {
                if (17 == device.getResourceType().intValue() && ide.equals(StringUtils.extractParentId(device.getParent()))) {
                    labels.put(device.getInstanceID(), StringUtils.getDiskLabel(diskIndex++));
                }
            }
        }

        // identify ide disks on controller 1 and label them
        ide = devices.stream().filter(device ->
                5 == device.getResourceType().intValue() && "1".equals(device.getAddress())
        ).map(CIM_ResourceAllocationSettingData::getInstanceID).findFirst().orElse(null);

        if (null != ide) {
            for (CIM_ResourceAllocationSettingData device : devices) {
                if (17 == device.getResourceType().intValue() && ide.equals(StringUtils.extractParentId(device.getParent()))) {
                    labels.put(device.getInstanceID(), StringUtils.getDiskLabel(diskIndex++));
                }
            }
        }

        // label the remaining disks
        for (CIM_ResourceAllocationSettingData device : devices) {
            // The containsKey check keeps IDE disks that were already labelled from being numbered
            // twice.
            if (17 == device.getResourceType().intValue() && false == labels.containsKey(device.getInstanceID())) {
                labels.put(device.getInstanceID(), StringUtils.getDiskLabel(diskIndex++));
            }
        }

        return labels;
    }

    /**
     * Finds or creates the disk ticket for a virtual hard disk storage resource.
     */
    private static DiskTicket findDisk(Msvm_StorageAllocationSettingData storage, Msvm_VirtualSystemSettingData snapshot, OperationTicket ticket) {
        // Only type-31 resources of the "Virtual Hard Disk" subtype with at least one host
        // resource are considered; anything else yields null.
        if (31 == storage.getResourceType().intValue() &&
            false != "Microsoft:Hyper-V:Virtual Hard Disk".equals(storage.getResourceSubType()) &&
            null != storage.getHostResource() && 0 < storage.getHostResource().length)
        {
            try {
                Msvm_VirtualHardDiskSettingData root = extractBaseDisk(snapshot, storage);     // root disk
                long diskSize = extractDiskSize(snapshot, storage);                            // disk capacity
                // The key is lowercased so tickets are keyed case-insensitively by path. Entries
                // in disksTickets must use the lowercased path for the lookup below to find them.
                String diskKey = root.getPath().toLowerCase();                                 // disk key (lower case)

                // Disks are matched against the disk map case-insensitively on the root file path.
                // A disk whose path is not a key there returns null and is logged, and backup then
                // logs and omits it a second time.
                if (false == ticket.getDisksMap().keySet().stream().anyMatch(val -> val.toLowerCase().equals(diskKey))) {
                    PluginInfoService.getService().info(PluginInfoService.Component.HYPERV, "Skipping disk \"{0}\"",
                            new Object[]{storage.getHostResource()[0]});
                    return null;
                }

                String diskUuid = root.getVirtualDiskId();          // virtual disk ID
                DiskTicket disk = ticket.getDiskTicket(diskKey);    // look for the given disk

                // Remapping is tried only when no ticket exists for this path, the disk reports a
                // virtual disk ID and remapping is not turned off.
                if (null == disk && null != diskUuid && false == ticket.skipRemapping()) {
                    // if this disk is a copy of a different disk (path), the two disks have the same base file UUID;
                    // reuse the old disk's ticket for the current disk path

                    List<DiskTicket> match = ticket.getDisksTickets().values().stream()
                            .filter(val -> diskUuid.equals(val.getBaseFileUuid()))
                            .collect(Collectors.toList());

                    // Only a unique match is reused. With zero or several tickets sharing the ID
                    // the disk gets a fresh ticket, so an ambiguous copy never inherits another
                    // disk's UUID.
                    if (match.size() == 1) {
                        PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Remapping disk {0} -> {1}",
                                new Object[]{match.get(0).getBaseFileName(), root.getPath()});

                        disk = match.get(0);
                        // The reused ticket is moved: its entry under the old base file name is
                        // removed and it is re-added under the new lowercased path, keeping one
                        // entry per disk.
                        ticket.getDisksTickets().remove(disk.getBaseFileName());

                        disk.setBaseFileName(root.getPath());    // update the path
                        ticket.setDiskTicket(diskKey, disk);     // replace the old ticket
                    }
                }

                if (null == disk) {
                    // if there is still no ticket, create one
                    disk = new DiskTicket()
                            .setUuid(UUID.randomUUID().toString())
                            .setBaseFileName(root.getPath());
                    ticket.setDiskTicket(diskKey, disk);
                }

                // Capacity and base disk ID are refreshed on every call, even for an existing
                // ticket. The stored ID is what a later backup matches against when the disk has
                // moved to a different path.
                return disk
                        .setCapacity(diskSize)
                        .setBaseFileUuid(diskUuid);
            } catch (HypervException ex) {
                PluginInfoService.getService().debug(PluginInfoService.Component.HYPERV, ex);
            }
        }
        return null;
    }

    /**
     * Serializes the VM configuration into the ticket. As side effects it records one NIC ticket
     * per network adapter and creates or updates disk tickets. Returns true on success, and
     * Hyper-V errors from reading devices are rethrown as ActionException. The ticket's disk map
     * must be set beforehand, because findDisk reads it.
     */
    public static boolean backup(Msvm_VirtualSystemSettingData vm, Msvm_VirtualSystemSettingData snapshot, OperationTicket ticket, HypervService service) throws ActionException {
        // The API version is set first, before any attribute pass, since every pass receives the
        // ticket.
        ticket.setApiVersion( service.extractVersion() );
        HypervBackup.Vm.Config.Builder config = HypervBackup.Vm.Config.newBuilder();

        // backup the VM-only attributes
        for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_ONLY_ATTRIBUTES) {
            Attribute.backup(attribute, vm, config, ticket);
        }

        for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_SNAPSHOT_ATTRIBUTES) {
            Attribute.backup(attribute, snapshot, config, ticket);
        }

        // backup the boot source order
        if (null != snapshot.getBootSourceOrder() && snapshot.getBootSourceOrder().length > 0) {
            for (int i = 0; i < snapshot.getBootSourceOrder().length; i++) {
                String bootSourceId = StringUtils.extractReferenceId(snapshot.getBootSourceOrder()[i]);

                if (null != bootSourceId) {
                    Msvm_BootSourceSettingData bootSource = null;

                    try {
                        // create ManagedReference
                        ManagedReference ref = service.newReference(
                                HypervTypes.HYPERV_TYPE.MSVM_BOOT_SOURCE_SETTING_DATA.getTypeName(),
                                bootSourceId
                        );

                        // get boot source setting
                        bootSource = SerializationHelper.deserialize(
                                Msvm_BootSourceSettingData.class,
                                ref.get(),
                                DeserializeContext.create(service.getConnection())
                        );
                    } catch (InstanceConstructionException | WsmanException | InterruptedException ex) {
                        continue;
                    }

                    // The runtime class name is stored so the concrete type of the boot source is
                    // kept with its attributes.
                    HypervBackup.Vm.Setting.Builder source = HypervBackup.Vm.Setting.newBuilder()
                            .setType(bootSource.getClass().getName());  // fully qualified class name

                    for (Attribute.HypervAttributeDescriptor attribute : Attribute.SETTING_ATTRIBUTES){
                        Attribute.backup(attribute, bootSource, source, ticket);
                    }

                    config.addBootSourceOrder(source);
                }
            }
        }

        // The VM's version is used only when no attribute pass has already set one.
        if (false == config.hasVersion()) {
            config.setVersion( vm.getVersion() );
        }
        // The name always comes from the VM element name, replacing any value an attribute pass
        // set.
        config.setName( vm.getElementName() );

        HypervBackup.Vm.Builder backup = HypervBackup.Vm.newBuilder();
        backup.setConfig(config);

        try {
            List<? extends CIM_ResourceAllocationSettingData> devices = snapshot.getAllResourceAllocationSettingData();
            HashMap<String, String> labels = buildLabelsMap(devices);
            int nicIndex = 1;

            ArrayList<Msvm_StorageAllocationSettingData> disks = new ArrayList<Msvm_StorageAllocationSettingData>();

            // Type-31 storage entries are collected and written after all other devices, so every
            // disk resource follows the controllers and drives in the saved list. Labels were
            // already built from the full list, so this deferral does not change them.
            for (CIM_ResourceAllocationSettingData device : devices) {
                // Both the type and the class must match; a type-31 entry of another class is
                // saved as an ordinary device.
                if (31 == device.getResourceType().intValue() && device instanceof Msvm_StorageAllocationSettingData) {
                    disks.add((Msvm_StorageAllocationSettingData) device);
                    continue;
                }

                HypervBackup.Vm.Resource.Builder resource = HypervBackup.Vm.Resource.newBuilder()
                        .setType(device.getClass().getName());

                for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                    Attribute.backup(attribute, device, resource, ticket);
                }

                String label = null;

                // Network adapters are labelled in device order starting at 1, independently of
                // disk numbering. The cast assumes every type-10 entry is an Ethernet port
                // allocation.
                if (10 == device.getResourceType().intValue()) {
                    label = StringUtils.getNicLabel(nicIndex++);
                    ticket.addNic( new Vm.NicTicket(label, StringUtils.macAddress( ((CIM_EthernetPortAllocationSettingData) device).getAddress() )) );
                }

                // store the additional settings of the resource
                else if (33 == device.getResourceType().intValue()) {
                    for (CIM_SettingData setting : snapshot.getAdditionalSettingData(device.getInstanceID())) {
                        HypervBackup.Vm.Setting.Builder info = HypervBackup.Vm.Setting.newBuilder()
                                .setType(setting.getClass().getName());

                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.SETTING_ATTRIBUTES) {
                            Attribute.backup(attribute, setting, info, ticket);
                        }

                        resource.addSettings(info);
                    }
                } else {
                    // Only type-17 entries have labels in the map. For other devices this yields
                    // null and no label is written.
                    label = labels.get(device.getInstanceID());
                }

                // Generated protobuf setters throw on null, so the label is set only when one
                // exists.
                if (null != label) {
                    resource.setLabel(label);
                }

                backup.addDevices(resource);
            }

            // A disk is saved only when it has a ticket and its parent drive has a label;
            // otherwise it is logged and left out of the configuration.
            for (Msvm_StorageAllocationSettingData device : disks) {
                DiskTicket disk = findDisk(device, snapshot, ticket);
                String label = labels.get(StringUtils.extractParentId( device.getParent() ));

                if (null != disk && null != label) {
                    // Format, type and sector sizes come from the base disk of the first host
                    // resource.
                    Msvm_VirtualHardDiskSettingData settings = snapshot.getBaseDiskSettings( device.getHostResource()[0] );

                    HypervBackup.Vm.Resource.Builder resource = HypervBackup.Vm.Resource.newBuilder()
                            .setType(device.getClass().getName())
                            .setLabel(label)
                            .setDiskUuid(disk.getUuid())
                            .setDiskCapacity(disk.getCapacity()) // disk capacity
                            .setDiskFormat(settings.getFormat()) // disk file format
                            .setLogicalSectorSize((int)settings.getLogicalSectorSize())
                            .setPhysicalSectorSize((int)settings.getPhysicalSectorSize())
                            .setDiskType(settings.getType()); // disk type

                    for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                        Attribute.backup(attribute, device, resource, ticket);
                    }

                    backup.addDevices(resource);
                } else {
                    PluginInfoService.getService().info(PluginInfoService.Component.HYPERV, "Skipping disk: \"{0}\"",
                            new Object[]{device.getHostResource()[0]});
                }
            }
        } catch (HypervException ex) {
            // Hyper-V errors raised while reading devices are translated into the job's action
            // exception type.
            throw HypervActionException.translateHypervException(ex);
        }

        // setConfig with a builder copies the builder's state at the moment of the call, so the
        // config is set again here to store the builder as it stands at the end.
        ticket.setVmConfig( backup.setConfig(config).build().toByteString() );
        return true;
    }

    /**
     * Restores the attributes of the given resource into the device settings.
     * @param resource A virtual device.
     * @param device   The device settings to fill.
     * @param ticket   A restore job ticket.
     */
    private static CIM_ResourceAllocationSettingData restore(HypervBackup.Vm.Resource resource, CIM_ResourceAllocationSettingData device, OperationTicket ticket) throws ActionException {
        for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
            Attribute.restore(attribute, resource, device, ticket);
        }
        return device;
    }
}
