/*
 * Captures a Hyper-V virtual machine's configuration into a Protocol Buffers backup message and
 * builds or updates machines from such a message or from a live snapshot, working through the
 * WS-Management model classes and the host's virtual system and image management services. backup
 * walks a snapshot's settings, devices and boot order into HypervBackup.Vm and fills disk and NIC
 * tickets; restore defines a new VM from that message. replicate and replicateVmFromBackup first
 * align a target VM's base settings and top-level devices through replicateBase or
 * replicateBaseFromBackup, then reconcile drives, disks, network connections and boot order. An
 * OperationTicket carries state between these steps: its device tree pairs source and target
 * devices by their ordinal among devices with the same deviceKey, and its disk tickets carry
 * paths, capacities and skip or rebuild flags. Smaller helpers attach and detach disks, delete a
 * VM with its disks, probe whether a VM exists and read host version strings.
 */
package com.ralvidex.nbr.controller.hyperv.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.proxmox.utils.VersionComparator;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.constants.HypervTypes;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.InstanceConstructionException;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_SettingData;
import intel.management.wsman.core.model.hyperv.AbstractVirtualMachineSettingsData;
import intel.management.wsman.core.model.hyperv.GetVirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_BootSourceSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_DiskDrive;
import intel.management.wsman.core.model.hyperv.Msvm_EmulatedEthernetPortSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetSwitchPortOffloadSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetSwitchPortVlanSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;
import intel.management.wsman.core.model.hyperv.Msvm_MountedStorageImage;
import intel.management.wsman.core.model.hyperv.Msvm_ProcessorSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_SyntheticEthernetPortSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_ImageManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.model.mscluster.MSCluster_Resource;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervClusterService;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.WsmanException;
import intel.management.wsman.core.util.DeserializeContext;
import intel.management.wsman.core.util.SerializationHelper;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only static operations and nested ticket types; each public operation takes an
 * OperationTicket or plain IDs plus an HypervService connection, and keeps no state of its own
 * between calls.
 */
public class Vm {

    /**
     * A NIC whose restored address equals this constant, or a ticket asking for generated MACs,
     * has its address cleared and static MAC turned off, so the host picks the address; any other
     * restored address is kept and forced static.
     */
    private static final String UNASSIGNED_MAC = "000000000000";
    // Resource types of IDE and SCSI disk controllers.
    private static final int[] DISK_CONTROLLERS = new int[]{ 5, 6 };

    /**
     * Per-disk record kept in OperationTicket's disk ticket map. Backup, replicate and restore
     * each fill part of it, and the target fields tell the caller where the disk ended up on the
     * destination. Every setter returns this so calls can be chained as findDisk and replicate do.
     */
    public static class DiskTicket {
        /**
         * A random UUID for tickets created from a live snapshot, or the backup's disk UUID in
         * replicateVmFromBackup; backup writes this value into the resource's disk UUID field,
         * which restore later uses as the ticket key.
         */
        private String uuid;

        /**
         * Path of the root disk on the source, obtained by following the attached file's parent
         * path. findDisk and replicate key the ticket by its lower-cased form;
         * replicateVmFromBackup stores the backup disk UUID here instead of a path.
         */
        private String baseFileName;
        /**
         * Path of the file attached to the source drive right now; it differs from the base path
         * when the attached file names a parent path.
         */
        private String latestFileName;

        /**
         * Base file of the disk on the target. It is set to null whenever the target storage is
         * discarded for a rebuild, and the replicate base steps compare it with the base of target
         * storage they remove in order to mark this ticket to skip.
         */
        private String targetBaseFileName;
        /**
         * File attached on the target after the run. In a flash-boot restore it is used as the
         * DeviceID of a physical disk drive rather than as a virtual disk path.
         */
        private String targetLatestFileName;

        /**
         * Label from buildLabelsMap for the drive that holds the disk; the backup-based paths look
         * up the disk map by this label.
         */
        private String label;

        /**
         * Instance ID of the target controller the drive sits on, set by replicate so the drive
         * can be found again with findByParent after the target device list is re-read.
         */
        private String parent;
        /**
         * Slot address of the drive on that controller, used together with parent for the same
         * lookup.
         */
        private String addressOnParent;
        /**
         * Virtual disk ID of the root disk. Two tickets with the same value are treated as one
         * disk seen under another path, which is what lets a ticket be remapped to a new path.
         */
        private String baseFileUuid;
        /**
         * Maximum internal size of the root disk as the host reports it; a target whose storage
         * size differs from this value has its storage discarded and rebuilt.
         */
        private long capacity;

        /**
         * Set by the replicate base steps when the target drive or controller holding this disk's
         * target base file is removed.
         */
        private boolean shouldSkip;
        /**
         * Set together with clearing targetBaseFileName whenever target storage is discarded
         * because capacity or format no longer match.
         */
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

        /**
         * Prints every field, nulls included, for logging.
         */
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

    /**
     * Label and MAC pair recorded per NIC in the order NICs are visited; backup normalizes the MAC
     * with StringUtils.macAddress while enumNics stores the address as read.
     */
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
     * Job-wide state handed to every operation here: target name, host and configuration path,
     * user choices such as MAC generation, thin disks, flash boot and remapping, the disk and NIC
     * mappings chosen by the caller, and bookkeeping filled during the run such as disk tickets,
     * the device tree, the created VM and the serialized configuration.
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
         * Keyed by lower-cased base path for tickets created from a live snapshot and by disk UUID
         * in the backup-based paths; setDisksTickets replaces the whole map and also resets
         * skipRemapping.
         */
        private Map<String, DiskTicket> disksTickets = new HashMap<String, DiskTicket>();
        /**
         * Selects which disks take part and where new ones go: backup and replicate check it
         * against the root disk path, the backup-based paths look it up by drive label, and the
         * value is the folder in which new virtual disk files are created.
         */
        private Map<String, String> disksMap;
        /**
         * Maps a NIC's MAC address to the instance ID of the virtual switch settings its port
         * should connect to. A key whose value is null keeps the NIC but leaves its port without a
         * switch and with enabled state 3; NICs absent from the map get no connection in restore.
         */
        private Map<String, String> nicsMap;
        private Msvm_ComputerSystem vm;
        private ByteString vmConfig; // vmConfig binary
        private final List<NicTicket> nicsTickets = new ArrayList<NicTicket>();
        /**
         * Source device instance IDs grouped by deviceKey in discovery order; the position of an
         * ID in its list is the ordinal that pairs it with the target device of the same key at
         * the same position.
         */
        private Map<String, List<String>> deviceTree;
        private PluginEventListener eventListener;

        /**
         * Compares enum ordinals, so it depends on HYPERV_VERSION being declared from oldest to
         * newest. A value between two listed versions falls to the older one's string, and
         * anything below V2012R2 gets plain "virtualization/v2". Example: V2019 stores
         * "virtualization/v2.2019". The result goes into the apiVersion field inherited from the
         * parent ticket class.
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
            this.disksTickets = disksTickets;
            // An empty map leaves no old ticket to remap onto, so remapping is switched off here;
            // call setSkipRemapping after this setter to override, since this line overwrites any
            // earlier value.
            this.skipRemapping = disksTickets.isEmpty();
            return this;
        }

        /**
         * Gets a disk ticket.
         * @param diskUuid The disk key.
         */
        public DiskTicket getDiskTicket(String diskUuid) {
            // No case folding happens here: the key must be spelled as stored, i.e. the
            // lower-cased base path or the disk UUID depending on which operation created the
            // ticket.
            return this.disksTickets.get(diskUuid);
        }

        /**
         * @param diskUuid The disk key.
         * @param ticket The ticket for the disk.
         */
        public void setDiskTicket(String diskUuid, DiskTicket ticket) {
            // Overwrites any ticket already stored under the same key.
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
            // Appends in call order; duplicates are kept, so calling backup and enumNics on one
            // ticket lists the NICs twice.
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
            // The tree set here is what getDevice and findDevice consult; replicate and
            // replicateVmFromBackup set it before the base step pairs devices.
            this.deviceTree = tree;
        }

        /**
         * Gets a device with a given key and index (key/index).
         * @param key The device key.
         * @param index The device index.
         */
        public String getDevice(String key, int index) {
            // Returns null when no tree is set, the key is absent or the index is past the end of
            // the branch; callers read null as "the source has no device of this key at this
            // ordinal". The index must not be negative. Example: branch [a, b] with index 1 gives
            // b, with index 2 gives null.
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
            // Linear search returning the first position of id within the branch for key, or -1
            // when the tree or key is missing or the id is not in the branch. Example: branch [a,
            // b] and id b give 1.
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
     * Numbers disk drives (type 17) so their labels do not depend on list order alone: drives on
     * the IDE controller at address 0 come first, then those at address 1, then every remaining
     * drive in list order. Each drive is keyed by its instance ID and labelled with
     * StringUtils.getDiskLabel(n), n counting from 1. Example: one drive on IDE 0, none on IDE 1
     * and two on a SCSI controller get labels for 1, 2 and 3 in that order.
     */
    private static HashMap<String, String> buildLabelsMap(List<? extends CIM_ResourceAllocationSettingData> devices) {
        HashMap<String, String> labels = new HashMap<String, String>();
        int diskIndex = 1;

        // identify ide disks on controller 0 and label them
        String ide = devices.stream().filter(device ->
                5 == device.getResourceType().intValue() && "0".equals(device.getAddress())
        ).map(CIM_ResourceAllocationSettingData::getInstanceID).findFirst().orElse(null);

        // Only the first type 5 controller at address "0" is used; without one the whole block is
        // skipped and numbering starts with the next pass.
        if (null != ide) {
            for (CIM_ResourceAllocationSettingData device : devices) {
                // A drive belongs to this controller when the ID extracted from its parent
                // reference equals the controller's instance ID.
                if (17 == device.getResourceType().intValue() && ide.equals(StringUtils.extractParentId(device.getParent()))) {
                    labels.put(device.getInstanceID(), StringUtils.getDiskLabel(diskIndex++));
                }
            }
        }

        // identify ide disks on controller 1 and label them
        ide = devices.stream().filter(device ->
                5 == device.getResourceType().intValue() && "1".equals(device.getAddress())
        ).map(CIM_ResourceAllocationSettingData::getInstanceID).findFirst().orElse(null);

        // Second IDE pass for address "1"; the counter carries on from the first pass, so labels
        // keep increasing.
        if (null != ide) {
            for (CIM_ResourceAllocationSettingData device : devices) {
                if (17 == device.getResourceType().intValue() && ide.equals(StringUtils.extractParentId(device.getParent()))) {
                    labels.put(device.getInstanceID(), StringUtils.getDiskLabel(diskIndex++));
                }
            }
        }

        // label the remaining disks
        for (CIM_ResourceAllocationSettingData device : devices) {
            // Drives already labelled by the IDE passes are skipped through containsKey, so each
            // drive gets exactly one label and no number is used twice.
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
        // Only type 31 storage of the virtual hard disk subtype with at least one host resource
        // path qualifies; anything else returns null, which every caller treats as a disk to leave
        // out.
        if (31 == storage.getResourceType().intValue() &&
            false != "Microsoft:Hyper-V:Virtual Hard Disk".equals(storage.getResourceSubType()) &&
            null != storage.getHostResource() && 0 < storage.getHostResource().length)
        {
            try {
                Msvm_VirtualHardDiskSettingData root = extractBaseDisk(snapshot, storage);     // root disk
                long diskSize = extractDiskSize(snapshot, storage);                            // disk capacity
                String diskKey = root.getPath().toLowerCase();                                 // disk key (lower case)

                // Disk map keys are compared with the root path ignoring case, so a selection made
                // with different capitalization still matches; an unselected disk is logged and
                // skipped.
                if (false == ticket.getDisksMap().keySet().stream().anyMatch(val -> val.toLowerCase().equals(diskKey))) {
                    PluginInfoService.getService().info(PluginInfoService.Component.HYPERV, "Skipping disk \"{0}\"",
                            new Object[]{storage.getHostResource()[0]});
                    return null;
                }

                String diskUuid = root.getVirtualDiskId();          // virtual disk ID
                // A ticket stored under the same lower-cased root path, for example from an
                // earlier run on the same ticket map, is reused directly.
                DiskTicket disk = ticket.getDiskTicket(diskKey);    // look for the given disk

                // Remapping is attempted only when no ticket exists for this path, the root disk
                // reports a virtual disk ID and remapping is allowed on the ticket.
                if (null == disk && null != diskUuid && false == ticket.skipRemapping()) {
                    // if this disk is a copy of a different disk (path), the two disks have the same base file UUID;
                    // reuse the old disk's ticket for the current disk path

                    List<DiskTicket> match = ticket.getDisksTickets().values().stream()
                            .filter(val -> diskUuid.equals(val.getBaseFileUuid()))
                            .collect(Collectors.toList());

                    // Exactly one ticket with the same base file UUID is required; with zero or
                    // several matches the code falls through and creates a fresh ticket instead.
                    // Example: old ticket under path P1 with base UUID U and a disk now found at
                    // P2 with UUID U is moved from key P1 to key P2.
                    if (match.size() == 1) {
                        PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Remapping disk {0} -> {1}",
                                new Object[]{match.get(0).getBaseFileName(), root.getPath()});

                        disk = match.get(0);
                        // The reused ticket is moved: its entry under the old lowercased path is
                        // removed and it is re-added under the new lowercased path, keeping one
                        // entry per disk.
                        ticket.getDisksTickets().remove(disk.getBaseFileName().toLowerCase());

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

                // Capacity and base UUID are refreshed on every call, whether the ticket was
                // reused, remapped or newly created, so they always reflect the current root disk.
                return disk
                        .setCapacity(diskSize)
                        .setBaseFileUuid(diskUuid);
            } catch (HypervException ex) {
                // A host query failure is logged at debug level only; the method then returns null
                // and the disk is treated as skipped rather than failing the job.
                PluginInfoService.getService().debug(PluginInfoService.Component.HYPERV, ex);
            }
        }
        return null;
    }

    /**
     * Serializes the VM configuration into the ticket's vmConfig and fills NIC and disk tickets
     * along the way. VM-only attributes are read from vm and the remaining ones from snapshot, so
     * the snapshot decides which devices are captured. Host errors are translated to
     * ActionException; on success it returns true.
     */
    public static boolean backup(Msvm_VirtualSystemSettingData vm, Msvm_VirtualSystemSettingData snapshot, OperationTicket ticket, HypervService service) throws ActionException {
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
            // Each boot order entry is a reference; its ID is resolved to a boot source settings
            // object read from the host, and the settings are appended in the same order, so
            // position in the message equals position in the VM's boot order.
            for (int i = 0; i < snapshot.getBootSourceOrder().length; i++) {
                String bootSourceId = StringUtils.extractReferenceId(snapshot.getBootSourceOrder()[i]);

                // Entries whose reference ID cannot be extracted are dropped without error,
                // shortening the stored order.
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
                        PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, "Failed to read boot source " + bootSourceId, ex);
                        // A failed read aborts the whole backup rather than storing a boot order
                        // with a gap.
                        throw HypervActionException.translateHypervException(ex);
                    }

                    // The stored class name records which settings class the entry came from,
                    // alongside its copied attributes.
                    HypervBackup.Vm.Setting.Builder source = HypervBackup.Vm.Setting.newBuilder()
                            .setType(bootSource.getClass().getName());  // fully qualified class name

                    for (Attribute.HypervAttributeDescriptor attribute : Attribute.SETTING_ATTRIBUTES){
                        Attribute.backup(attribute, bootSource, source, ticket);
                    }

                    config.addBootSourceOrder(source);
                }
            }
        }

        // When no attribute descriptor filled the version, the VM's reported version is stored, so
        // the message records one whenever the VM has it.
        if (false == config.hasVersion()) {
            config.setVersion( vm.getVersion() );
        }
        // The name always comes from the live VM settings, never from the snapshot.
        config.setName( vm.getElementName() );

        HypervBackup.Vm.Builder backup = HypervBackup.Vm.newBuilder();
        backup.setConfig(config);

        try {
            // Labels are computed once over all snapshot devices so that a disk drive and the
            // storage extent under it resolve to the same label.
            List<? extends CIM_ResourceAllocationSettingData> devices = snapshot.getAllResourceAllocationSettingData();
            HashMap<String, String> labels = buildLabelsMap(devices);
            int nicIndex = 1;

            ArrayList<Msvm_StorageAllocationSettingData> disks = new ArrayList<Msvm_StorageAllocationSettingData>();

            // Storage extents are held back and written after every other device, so disk
            // resources come last in the backup's device list; all other devices are written in
            // the order met.
            for (CIM_ResourceAllocationSettingData device : devices) {
                if (31 == device.getResourceType().intValue() && device instanceof Msvm_StorageAllocationSettingData) {
                    disks.add((Msvm_StorageAllocationSettingData) device);
                    continue;
                }

                // The fully qualified class name is what restore and replicateVmFromBackup later
                // pass to Class.forName to re-create the same settings class.
                HypervBackup.Vm.Resource.Builder resource = HypervBackup.Vm.Resource.newBuilder()
                        .setType(device.getClass().getName());

                for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                    Attribute.backup(attribute, device, resource, ticket);
                }

                String label = null;

                // NICs are numbered by their own counter starting at 1, independent of disk
                // labels, and each also gets a NIC ticket carrying the normalized MAC.
                if (10 == device.getResourceType().intValue()) {
                    label = StringUtils.getNicLabel(nicIndex++);
                    ticket.addNic( new Vm.NicTicket(label, StringUtils.macAddress( ((CIM_EthernetPortAllocationSettingData) device).getAddress() )) );
                }

                // store the additional settings of the resource
                else if (33 == device.getResourceType().intValue()) {
                    // Each additional setting object attached to the connection is stored with its
                    // class name and setting attributes; connections themselves get no label.
                    for (CIM_SettingData setting : snapshot.getAdditionalSettingData(device.getInstanceID())) {
                        HypervBackup.Vm.Setting.Builder info = HypervBackup.Vm.Setting.newBuilder()
                                .setType(setting.getClass().getName());

                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.SETTING_ATTRIBUTES) {
                            Attribute.backup(attribute, setting, info, ticket);
                        }

                        resource.addSettings(info);
                    }
                } else {
                    // Other devices take a label only if buildLabelsMap assigned one, which
                    // happens only for disk drives; for every other device the lookup yields null
                    // and no label is written.
                    label = labels.get(device.getInstanceID());
                }

                if (null != label) {
                    resource.setLabel(label);
                }

                backup.addDevices(resource);
            }

            // A disk needs both a ticket from findDisk and a label on its parent drive; lacking
            // either it is logged and left out of the backup.
            for (Msvm_StorageAllocationSettingData device : disks) {
                DiskTicket disk = findDisk(device, snapshot, ticket);
                String label = labels.get(StringUtils.extractParentId( device.getParent() ));

                if (null != disk && null != label) {
                    // Format, sector sizes and disk type come from the base disk of the attached
                    // path, while capacity comes from the ticket just refreshed by findDisk.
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
            throw HypervActionException.translateHypervException(ex);
        }

        // The builder's config is set again just before building; the serialized bytes are the
        // method's result, along with the tickets filled above.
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
        // Returns the same object it was given, filled in place, so the call can sit inside an add
        // or a list append.
        for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
            Attribute.restore(attribute, resource, device, ticket);
        }
        return device;
    }

    /**
     * Defines a virtual machine from the backup and restores its devices, disks, boot order and settings.
     */
	public static Msvm_ComputerSystem restore( HypervBackup.Vm backup, OperationTicket ticket,
                                               HypervService service) throws ActionException {

        // Works in phases: define the VM with its top-level devices, pair the host's own
        // controllers and NICs with backup IDs, apply memory and CPUs, add child devices, create
        // and attach new virtual disks, patch the boot order and, on a full restore, re-apply
        // connection settings. Any exception once the VM is defined deletes it with the disks
        // created so far. Names of 100 characters or more are rejected before anything is created.
        if(ticket.getName().length() >= 100) {
            throw new HypervActionException(HypervActionException.HypervFailureReason.NAME_TOO_LONG);
        }

        ticket.setApiVersion( service.extractVersion());

        // A fresh settings object is filled from the backup config with both the VM-only and the
        // snapshot attribute groups before the ticket's name and configuration path override it.
        Msvm_VirtualSystemSettingData config = new Msvm_VirtualSystemSettingData( );
        for( Attribute.HypervAttributeDescriptor attribute : Attribute.VM_ONLY_ATTRIBUTES) {
            Attribute.restore( attribute, backup.getConfig(), config, ticket);
        }
        for( Attribute.HypervAttributeDescriptor attribute : Attribute.VM_SNAPSHOT_ATTRIBUTES) {
            Attribute.restore( attribute, backup.getConfig(), config, ticket);
        }
        config.setElementName( ticket.getName( )).setConfigurationDataRoot( ticket.getConfigPath());
        // For a null subtype or SubType:1 the preferred network boot protocol is cleared before
        // the VM is defined.
        if( null == config.getVirtualSystemSubType( ) || "Microsoft:Hyper-V:SubType:1".equals( config.getVirtualSystemSubType( ))) {
            config.setNetworkBootPreferredProtocol(null);
        }
        // Slot layout also used by the mapping pass after defineSystem: slots 0 and 1 hold the
        // backup IDs of the IDE controllers at addresses 0 and 1, slot 2 the diskette controller
        // and slots from 3 the SCSI controllers in backup order. Example: IDE 0, IDE 1 and two
        // SCSI controllers give [ide0, ide1, null, scsi0, scsi1, ...]. The array is sized by the
        // backup's device count.
        int controllerIndex = 3;
        String[] controllers = new String[backup.getDevicesCount( )];
        // Backup instance IDs of top-level NICs in backup order; the n-th NIC the host lists after
        // defineSystem is paired with the n-th entry.
        ArrayList<String> nics = new ArrayList<>( );
        // Top-level devices to pass to defineSystem; later the same list is cleared and reused for
        // each batch sent to the host.
        ArrayList<CIM_ResourceAllocationSettingData> devices = new ArrayList<>( );
        try {
            for( HypervBackup.Vm.Resource resource : backup.getDevicesList( )) {
                // Child devices such as drives and connections need a parent that exists on the
                // host, so they are added in a later pass.
                if( resource.hasParent()) {
                	// skip children
                	continue;
                }
                if( 3 == resource.getResourceType()) {
                	// cpus will be applied later
                	continue;
                }
                // Memory values are applied after defineSystem; only the dynamic memory flag
                // matters here, because it turns virtual NUMA off in the VM config that
                // defineSystem receives.
                if( 4 == resource.getResourceType()) {
                	// memory parameters will be applied later
                	if( resource.getDynamicMemoryEnabled( )) {
                		config.setVirtualNumaEnabled( false);
                	}
                	continue;
                }
                if( 5 == resource.getResourceType()) {
                	// IDEs are primary and secondary ones
                    Integer index = Integer.parseInt( resource.getAddress( ));
                    // The IDE address is used directly as the slot index, so it has to parse as an
                    // integer that fits the array.
                    controllers[index] = resource.getInstanceId( );
                }
                else if( 1 == resource.getResourceType()
                    && "Microsoft:Hyper-V:Virtual Diskette Controller".equals( resource.getOtherResourceType())) {
                    // This is floppy controller
                    controllers[2] = resource.getInstanceId( );
                }
                else if( 6 == resource.getResourceType()) {
                	// first three slots are kept for IDE and floppy controllers
                	controllers[controllerIndex++] = resource.getInstanceId();
                }
                // Slots were recorded above before this filter runs, so IDE and diskette
                // controllers that are not passed to defineSystem still keep their slots and are
                // later matched to the controllers the host creates on its own.
                if( 24 == resource.getResourceType()
                    || ( 13 == resource.getResourceType()
                        && ( StringUtils.isKeyboard( resource.getResourceSubType())
                             || StringUtils.isMouse( resource.getResourceSubType())
                             || "Microsoft:Hyper-V:Serial Controller".equals( resource.getResourceSubType( ))))
                	|| (1 == resource.getResourceType()
                        && false == "Microsoft:Hyper-V:Virtual Diskette Controller".equals( resource.getOtherResourceType( )))
                    || ( ( null == config.getVirtualSystemSubType( ) || "Microsoft:Hyper-V:SubType:1".equals( config.getVirtualSystemSubType( )))
                    	&& (5 == resource.getResourceType()
                            || "Microsoft:Hyper-V:Virtual Diskette Controller".equals( resource.getOtherResourceType( ))))) {
                    // devices that are not restored directly
                    continue;
                }
                // A PCI Express port is never re-created; it is logged and skipped.
                if( "Microsoft:Hyper-V:Virtual Pci Express Port".equals( resource.getResourceSubType( ))) {
                    PluginInfoService.getService()
                            .info(PluginInfoService.Component.HYPERV, "Skipping Virtual PCI Express port...");
                    continue;
                }
                // NICs are built from the host's synthetic or emulated port template, chosen by
                // subtype through StringUtils.isSyntheticNic, and then filled from the backup
                // resource.
                if( 10 == resource.getResourceType()) {
                    nics.add( resource.getInstanceId( ));
                    CIM_EthernetPortAllocationSettingData device = null;
                    if( StringUtils.isSyntheticNic( resource.getResourceSubType( ))) {
                        device = service.getSyntheticEthernetPortTemplate( );
                    } else {
                        device = service.getEmulatedEthernetPortTemplate( );
                    }
                    restore( resource, device, ticket);
                    boolean forceStaticMac = true;
                    // When a generated MAC is requested or the restored address equals
                    // UNASSIGNED_MAC, the address is cleared and static MAC turned off; otherwise
                    // the restored address stays and is marked static. The flag is set on
                    // whichever of the two NIC classes the template produced.
                    if (ticket.shouldGenerateMac() || UNASSIGNED_MAC.equals( device.getAddress())) {
                        device.setAddress( null);
                        forceStaticMac = false;
                    }
                    if( device instanceof Msvm_SyntheticEthernetPortSettingData ) {
                        ((Msvm_SyntheticEthernetPortSettingData)device).setStaticMacAddress( forceStaticMac );
                    } else {
                        ((Msvm_EmulatedEthernetPortSettingData)device).setStaticMacAddress( forceStaticMac );
                    }
                    devices.add( device );
                }
                else {
                    // Other devices are re-created reflectively from the stored class name, so
                    // that class must be loadable and have an accessible no-argument constructor;
                    // failures end in the catch below and abort the restore.
                    devices.add( restore( resource, (CIM_ResourceAllocationSettingData.class.cast( Class.forName( resource.getType( )).newInstance( ))), ticket));
                }
            }
        }
        catch ( InstantiationException | IllegalAccessException | ClassNotFoundException | HypervException ex) {
            throw HypervActionException.translateHypervException( ex);
        }
        int nicIndex = 0;
        controllerIndex = 3;
        // Maps a backup instance ID to the target's (instance ID, class simple name) pair, from
        // which parent references of child devices are built.
        HashMap<String, Pair<String, String>> parentsMapping = new HashMap<>( );
        // Cleared only in the catch, so the finally block deletes the VM just when an exception
        // escaped after definition.
        boolean passed = true;
        Msvm_ComputerSystem vm = null;
        Msvm_VirtualSystemManagementService vms = null;
        // Paths of virtual disk files created by this call, handed to delete on failure so no
        // orphan files remain.
        ArrayList<String> disksCleanup = new ArrayList<>();
        try {
            // After this call we have all new VM virtual devices created for target host spec.
            vms = service.getVirtualSystemManagementService( );
            // After defineSystem the VM also carries the devices the host adds by itself, which
            // the loop below either maps to backup IDs or queues for removal.
            vm = vms.defineSystem( config, devices.toArray( new CIM_ResourceAllocationSettingData[0]));
            ArrayList< ManagedReference> cleanup = new ArrayList<>( );
            for( CIM_ResourceAllocationSettingData device: vm.getAllResourceAllocationSettingData( )) {
                // We need iterate over every device to mapping with mapping later. All device need get-mapping with origin controller from backup
                // by same ordering defined by value controller in loaded from backup.
                if( 5 == device.getResourceType().intValue()) {
                    // Host IDE controllers are paired by address; one at an address the backup had
                    // no controller for is queued for removal.
                    Integer index = Integer.parseInt( device.getAddress( ));
                    if( null == controllers[index]) {
                        // This IDE controller was not saved - it's primary or secondary one, remove.
                        cleanup.add( service.newReference(device.getClass().getSimpleName(), device.getInstanceID( )));
                        continue;
                    }
                    // Save mapping for backup IDE controller address to target host controller
                    parentsMapping.put( controllers[index], Pair.of( device.getInstanceID( ), device.getClass( ).getSimpleName( )));
                }
                else if( 6 == device.getResourceType( ).intValue( )) {
                	// First three slots are kept for IDE and floppy controllers
               		parentsMapping.put(controllers[controllerIndex], Pair.of( device.getInstanceID( ), device.getClass( ).getSimpleName( )));
               		// Pairing is purely positional: the k-th SCSI controller the host lists takes
               		// the k-th SCSI controller of the backup.
               		controllerIndex++;
                	continue;
                }
                else if( 1 == device.getResourceType( ).intValue( )
                    && "Microsoft:Hyper-V:Virtual Diskette Controller".equals( device.getOtherResourceType( ))) {
                    // The host's diskette controller is kept and mapped to slot 2 only when the
                    // backup had one.
                    if( null == controllers[2]) {
                        // No floppy controller in backup so we don't need any in destination hosts
                        cleanup.add( service.newReference( device.getClass().getSimpleName(), device.getInstanceID( )));
                        continue;
                    }
                    // Save mapping for backup floppy controller
                    parentsMapping.put( controllers[2], Pair.of( device.getInstanceID( ), device.getClass( ).getSimpleName( )));
                }
                else if( 14 == device.getResourceType( ).intValue( ) && null == controllers[2]) {
                    // No floppy in backup so we don't need any in destination hosts
                    cleanup.add( service.newReference(device.getClass().getSimpleName(), device.getInstanceID( )));
                }
                else if( 10 == device.getResourceType( ).intValue( )) {
                    // NICs are mapped in the order they were defined
                    parentsMapping.put( nics.get( nicIndex++), Pair.of( device.getInstanceID( ), device.getClass( ).getSimpleName( )));
                }
                else if( 21 == device.getResourceType( ).intValue( ) &&
                    null == backup.getDevicesList().stream().filter( resource -> 21 == resource.getResourceType( ) && resource.getElementName().equals( device.getElementName( ))).findFirst().orElse( null)) {
                    // If there is no such device in backup, we don't keep the default one
                    cleanup.add( service.newReference(device.getClass().getSimpleName(), device.getInstanceID( )));
                }
            }
            // All unwanted host defaults are removed in one call before any further changes.
            if( false == cleanup.isEmpty( )) {
                vms.removeResourceSettings( cleanup.toArray( new ManagedReference[ 0 ]));
            }
            // Memory setting
            devices.clear( );
            // The backup's memory resource is restored onto the new VM's memory settings object
            // and sent with modifyResourceSettings; without a memory resource the call receives an
            // empty array.
            HypervBackup.Vm.Resource memory = backup.getDevicesList( ).stream( ).filter( device -> 4 == device.getResourceType( )).findFirst( ).orElse( null);
            if( null != memory) {
                devices.add( restore( memory, vm.getMemorySettingData( ), ticket));
            }
            // Backup CPU resources are paired in order with the processor settings of the new VM;
            // when the backup has more, extra objects come from the processor template and are
            // appended to the local list.
            List<HypervBackup.Vm.Resource> resources = backup.getDevicesList( ).stream( ).filter( device -> 3 == device.getResourceType( )).collect( Collectors.toList( ));
            int index = 0;
            List<Msvm_ProcessorSettingData> cpus = vm.getProcessorSettingData( );
            
            ArrayList<CIM_ResourceAllocationSettingData> desiredCpus = new ArrayList<>();
            // Restore CPUs settings
            for( HypervBackup.Vm.Resource resource : resources) {
                Msvm_ProcessorSettingData cpu = null;
                if( index < cpus.size( )) {
                    cpu = cpus.get( index++);
                }
                else {
                    cpu = service.getProcessorTemplate( );
                    cpus.add( cpu);
                }
                desiredCpus.add(restore( resource, cpu, ticket));
            }

            // Memory is modified before CPU settings are sent.
            vms.modifyResourceSettings( devices.toArray(new CIM_ResourceAllocationSettingData[0]));

            // CPU changes go through assignDesiredCPUs, which posts a notification and logs on
            // failure instead of aborting the restore.
            assignDesiredCPUs(vms, ticket.getEventListener(), desiredCpus);

            devices.clear( );
            // The controllers array is reused from here on as a record of the backup instance ID
            // behind each entry of devices, so position i matches the i-th reference returned by
            // addResourceSettings.
            for( controllerIndex = 0; controllerIndex < controllers.length; controllerIndex++) {
                controllers[controllerIndex] = null;
            }
            controllerIndex = 0;
            // Map to store disk connections to create.
            HashMap<Integer, HypervBackup.Vm.Resource> connections = new HashMap<>();
            // The connections map, keyed by a connection's position in devices and hence in the
            // add result, keeps connections that carry extra settings for the full-restore step at
            // the end.
            for( HypervBackup.Vm.Resource resource : backup.getDevicesList( )) {
                if( resource.hasParent( ) == false || 21 == resource.getResourceType( )
                	                               || 14 == resource.getResourceType( )
                	                               || 31 == resource.getResourceType()) {
                    // Only attached devices are added here; disk extents are created later.
                    continue;
                }
                // Children whose parent was never mapped, for example because the parent was
                // skipped or removed above, are logged and skipped.
                if( false == parentsMapping.containsKey( resource.getParent( ))) {
                    PluginInfoService.getService().debug( PluginInfoService.Component.HYPERV, "Skipping " + resource.getInstanceId( ));
                    continue;
                }
                Pair<String, String> parent = parentsMapping.get( resource.getParent( ));
                CIM_ResourceAllocationSettingData device = null;
                boolean nicConnected = false;
                if( 17 == resource.getResourceType( )) {
                    // With a disk map present, drives whose label is not selected are left out;
                    // with no disk map every drive is kept at this step.
                    if( null != ticket.getDisksMap( ) && false == ticket.getDisksMap( ).containsKey( resource.getLabel( ))) {
                        continue;
                    }
                    // In flash boot the drive is attached as a physical disk whose DeviceID is the
                    // ticket's target latest file name, found through the disk UUID of the storage
                    // resource under this drive; drives without such a ticket are logged and
                    // skipped.
                    if( ticket.isFlashBoot()) {
                        String id = backup.getDevicesList( ).stream()
                                .filter(val -> ( val.getResourceType( ) == 31 ) && val.getParent( ).equals(resource.getInstanceId( )))
                                .map(HypervBackup.Vm.Resource::getDiskUuid)
                                .findFirst().orElse(null);

                        if( null != id && ticket.getDisksTickets( ).containsKey( id) && null != ticket.getDisksTickets( ).get( id).getTargetLatestFileName()) {
                            device = service.getPhysicalDiskResourceTemplate( );
                            device.setAddressOnParent( resource.getAddressOnParent( ));
                            device.setParent( service.parentReference( "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", parent.getRight( ), parent.getLeft( )));
                            device.setHostResource( service.objectReference( "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", Msvm_DiskDrive.class.getSimpleName( ), "DeviceID", ticket.getDisksTickets( ).get( id).getTargetLatestFileName()));
                            // Recorded at the same position as the device in devices, like every
                            // other added child, so the add result lines up.
                            controllers[controllerIndex++] = resource.getInstanceId( );
                            devices.add( device);
                            continue;
                        }
                        PluginInfoService.getService().debug( PluginInfoService.Component.HYPERV, "Skipping RDM disk " + resource.getInstanceId( ));
                        continue;
                    }
                    device = service.getDiskResourceTemplate( );
                    // A placeholder mapping with a null instance ID lets the storage extent under
                    // this drive pass the mapping check later; the real ID is filled in after
                    // addResourceSettings.
                    parentsMapping.put( resource.getInstanceId( ), Pair.of( null, device.getClass( ).getSimpleName( )));
                }
                else if( 33 == resource.getResourceType( )) {
                    // The connection's MAC is the address of its parent NIC resource in the
                    // backup, normalized before the NIC map lookup.
                    String label = backup.getDevicesList( ).stream().filter(val -> resource.getParent( ).equals(val.getInstanceId( ))).map(HypervBackup.Vm.Resource::getAddress).findFirst().orElse( null);
                    label = StringUtils.macAddress(label);
                    // Connections of NICs not listed in the NIC map are skipped entirely.
                    if( null == label || false == ticket.getNicsMap( ).containsKey( label)) {
                        PluginInfoService.getService().debug(PluginInfoService.Component.HYPERV, "Skipping NIC connection " + resource.getInstanceId( ));
                        continue;
                    }
                    device = service.getEthernetPortAllocationTemplate( );
                    // A null map value leaves the port without a switch; otherwise the switch
                    // settings are read from the host and the port's host resource points to that
                    // switch by its system identifier.
                    if( null != ticket.getNicsMap().get( label)) {
                        ManagedReference ref = service.newReference( Msvm_VirtualEthernetSwitchSettingData.class.getSimpleName( ), ticket.getNicsMap( ).get( label));
                        Msvm_VirtualEthernetSwitchSettingData settings = SerializationHelper.deserialize( Msvm_VirtualEthernetSwitchSettingData.class, ref.get( ), DeserializeContext.create( service.getConnection( )));
                        if( settings != null) {
                            device.setHostResource(service.parentReferenceByName( HypervTypes.HYPERV_TYPE.MSVM_VIRTUAL_ETHERNET_SWITCH, settings.getVirtualSystemIdentifier()));
                            nicConnected = true;
                        }
                    }
                    if( resource.getSettingsCount( ) > 0 ){
                        // Save connections for possible future use
                        connections.put( controllerIndex, resource);
                    }
                }
                else {
                	// Other devices, like NIC switches
                    Class<?> clazz = Class.forName(resource.getType( ));
                    device = (CIM_ResourceAllocationSettingData.class.cast( clazz.newInstance( )));
                }
                // Recorded before the device is appended, keeping controllers[i] aligned with
                // devices[i].
                controllers[controllerIndex++] = resource.getInstanceId( );
                device.setParent( service.parentReference( "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", parent.getRight( ), parent.getLeft( )));
                devices.add( restore( resource, device, ticket));
                // The enabled state is set after restore so this value is the one sent: 2 when a
                // switch was attached, otherwise 3 with any host resource cleared.
                if( device instanceof Msvm_EthernetPortAllocationSettingData ) {
                    if( nicConnected ) {
                        ((Msvm_EthernetPortAllocationSettingData) device).setEnabledState( 2 );
                    }
                    else {
                        if( null != device.getHostResource( )) {
                            device.clearHostResource( );
                        }
                        ((Msvm_EthernetPortAllocationSettingData) device).setEnabledState( 3);
                    }
                }
            }
            // Add stored devices
            ManagedReference[] added = vms.addResourceSettings( vm.getInstanceId().getInstanceId(), devices.toArray(new CIM_ResourceAllocationSettingData[0]));
            // Fix parents references to point to the device instances added on target host
            for( controllerIndex = 0; controllerIndex < added.length; controllerIndex++ ) {
            	// Relies on the add result being in the same order as the devices array. Only
            	// entries already present in parentsMapping, which here are the disk drives given
            	// placeholders, get their target instance ID replaced while the class name is
            	// kept.
            	if( null != controllers[controllerIndex] && parentsMapping.containsKey( controllers[controllerIndex])) {
            		// Final mapping for controllers originally having some devices attached
            	    parentsMapping.put( controllers[controllerIndex], Pair.of((String) added[controllerIndex].getSelectorValue( "InstanceID"), parentsMapping.get( controllers[controllerIndex]).getRight( )));
            	}
            }
            devices.clear( );

            // Restore disks
            int diskIndex = 1;
            // Each storage extent under a mapped drive becomes a new virtual disk in the folder
            // the disk map gives for its label, named by buildDiskName from the VM name, a running
            // index from 1 and whether the format equals 2.
            Msvm_ImageManagementService ims = service.getImageManagementService( );
            for( HypervBackup.Vm.Resource resource : backup.getDevicesList( )) {
                if( 31 != resource.getResourceType( ) || false == parentsMapping.containsKey( resource.getParent( ))) {
                	// We create disks under parent instance
                    continue;
                }
                Pair<String, String> parent = parentsMapping.get( resource.getParent( ));
                String target = ticket.getDisksMap( ).get( resource.getLabel( ));
                // Tickets are keyed by the backup's disk UUID here; the ticket receives the
                // created path below.
                DiskTicket disk = ticket.getDisksTickets( ).get( resource.getDiskUuid( ));
                Msvm_VirtualHardDiskSettingData create = new Msvm_VirtualHardDiskSettingData( );
                create.setElementName( StringUtils.buildDiskName( ticket.getName(), diskIndex++, ( 2 == resource.getDiskFormat())))
                    .setPath( target + "\\" + create.getElementName())
                	.setFormat( resource.getDiskFormat( ))
                    .setType( resource.getDiskType( ))
                    .setMaxInternalSize( BigInteger.valueOf( resource.getDiskCapacity( )));
                // Sector sizes are set only when the backup recorded them; otherwise the host's
                // defaults apply.
                if( resource.hasLogicalSectorSize( )) {
                    create.setLogicalSectorSize( resource.getLogicalSectorSize());
                }
                if( resource.hasPhysicalSectorSize( )) {
                    create.setPhysicalSectorSize( resource.getPhysicalSectorSize( ));
                }
                // The thin-disk option replaces the recorded type with 3.
                if( ticket.forceThinDisks()) {
                    create.setType( 3);
                }
                try {
                    GetVirtualHardDiskSettingData exists = ims.getVirtualHardDiskSettingData( create.getPath());
                    // A zero return value from the lookup means a disk already exists at the path,
                    // which aborts with ALREADY_EXISTS naming the path; a lookup that throws
                    // HypervException is taken as "no such disk" and creation proceeds.
                    if( null != exists && 0 == exists.getReturnValue()) {
                        throw new HypervActionException( HypervActionException.HypervFailureReason.ALREADY_EXISTS).setHint( create.getPath( ));
                    }
                } catch ( HypervException ignore ) {
                }
                // The stop token's flag is passed as a method reference so a long creation can see
                // a stop request; with no token null is passed.
                ims.createVirtualHardDisk( create, ticket.getStopToken() == null ? null : ticket.getStopToken()::getStopFlag);
                disk.setTargetLatestFileName( create.getPath( ));
                // Added to the cleanup list right after creation so any later failure deletes the
                // file.
                disksCleanup.add( create.getPath( ) );
                Msvm_StorageAllocationSettingData storage = service.getDiskStorageTemplate( );
                // The extent's parent is the drive's real instance ID fixed up after the add call
                // above.
                storage.setHostResource( create.getPath( )).setParent( service.parentReference( HypervTypes.HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA, parent.getLeft( )));
                devices.add( storage );
            }
        	// Add storage extents for disks
            if( false == devices.isEmpty( )) {
                // All storage extents are attached in one call.
                vms.addResourceSettings( vm.getInstanceId().getInstanceId(), devices.toArray(new CIM_ResourceAllocationSettingData[0]));
            }
            try {
                if( backup.getConfig( ).getBootSourceOrderCount( ) > 0) {
                	// Handle Boot Source Order (BSO)
                	// Boot entries consists of two categories - unique (disks, such disks cannot reference the same disk at both anchors),
                	// and semi-unique like CDROM or NIC, such entries contains subtype that indicates target device type. For virtual machine
                	// we can mount a few CDROMs and we won't be able distinguish such entries anyhow. However, to differentiate them we have
                	// risky way of matching CDROMs to BSO entries via unstable path of corresponding CDROM's subtype.
                	
                	// To perform proper BSO restore we have to create record for every semi-unique entry separately and then edit their ID
                	// to put them into BSO with proper position of original entries. This is required for only semi-unique entries and 
                	// won't be done to unique entries because in this case we just bulk create new entries and just then update BSO.

                	// This code will patch active BSO with all captured BSO entries preserving system BSO entries untouched.

                    List<Msvm_BootSourceSettingData> active = vm.getBootSourceSettingData();
                	// Holds the target boot source IDs in the wanted order; a null entry is a
                	// placeholder for a source still to be created.
                	ArrayList<String> expectedOrder = new ArrayList<>( backup.getConfig().getBootSourceOrderCount());
                	ArrayList<Msvm_BootSourceSettingData> settings = new ArrayList<>( );
                	// At first, check presence of existed BSO entries and fill array of new entries to be generated. Also paste empty values
                	// for semi-unique types to further paste their IDs.
                	for( HypervBackup.Vm.Setting bootSource: backup.getConfig( ).getBootSourceOrderList()) {
                	    // The match key is the boot source type plus the last segment of the
                	    // firmware device path, split on slash or backslash. Example: a backup
                	    // entry whose path ends in X matches the first active entry of the same
                	    // type whose path ends with X.
                	    String[] suffix = bootSource.getFirmwareDevicePath().split( "/|\\\\");
                		Msvm_BootSourceSettingData activeSource = active.stream().filter(val ->  val.getBootSourceType( ).equals( bootSource.getBootSourceType())
                		                                                                         && val.getFirmwareDevicePath( ).endsWith( suffix[suffix.length - 1])
                		).findFirst().orElse( null);
                		// A matched active entry is removed from the candidates so that a later
                		// backup entry with the same suffix matches the next one; an ID already in
                		// the order is not added twice.
                		if( null != activeSource) {
                			// Active BSO already contains this record, we just keep it
                			if( false == expectedOrder.contains( activeSource.getInstanceID( ))) {
                				expectedOrder.add( activeSource.getInstanceID( ));
                			}
                			// Remove for now
                			active.remove( activeSource);
                		}
                		else if( bootSource.getBootSourceType() == 3L) {
                			// Here, goes any semi-unique entries here that we have to generate and place asap
                		    Msvm_BootSourceSettingData setting = new Msvm_BootSourceSettingData();
                		    // Unmatched type 3 entries are recreated from their backup attributes
                		    // and get a null placeholder; other unmatched entries are dropped,
                		    // leaving the host's entry in place.
                		    for( Attribute.HypervAttributeDescriptor attribute : Attribute.SETTING_ATTRIBUTES) {
                		        Attribute.restore( attribute, bootSource, setting, ticket);
                		    }
                			settings.add( setting);
                			expectedOrder.add( null);
                		}
                		// If BSO entry cannot be identified and match - just ignore it leaving system one
                	}
                	ManagedReference[] addedSources = null;
                	String vmGeneration = config.getVirtualSystemSubType();
                	if( false == settings.isEmpty( )) {
                        try {
                            addedSources = vms.addBootSourceSettings(vm.getInstanceId().getInstanceId(), settings.toArray(new Msvm_BootSourceSettingData[0]));
                        } catch (HypervException e) {
                            String hypervVersion = service.getHypervHostService().getHypervVersion().getVersionString();
                            PluginInfoService.getService().error(
                                    PluginInfoService.Component.HYPERV, "Add boot source setting method is not suppported for Hyperv server version " + hypervVersion, e);
                            // The failure is reported to the user and rethrown as HypervException,
                            // which the enclosing catch logs without failing the restore.
                            warnIfFailedPatchBootOrder(ticket.getEventListener(), hypervVersion, vmGeneration);
                            throw new HypervException(e);
                        }
					    // Returned references fill the null placeholders from left to right in
					    // creation order. Example: expected [a, null, b, null] with added [x, y]
					    // becomes [a, x, b, y].
					    for( int i = 0; i < addedSources.length; i++) {
						    // Fill empty entries with appropriate IDs in the same order as have been generated, i.e. as they were in backup anyhow.
						    for( int j = 0; j < expectedOrder.size(); j++) {
                                if( null == expectedOrder.get(j)) {
                                    expectedOrder.set( j, (String)addedSources[i].getSelectorValue( "InstanceID"));
                                    break;
                                }
                            }
                        }
                    }

                    // The patched order takes the VM's own boot order references whose IDs appear
                    // in the expected order, in that order. An expected ID not found raises
                    // INTERNAL_ERROR, which is not a HypervException, so it escapes this try and
                    // fails the restore.
                    String[] activeBootOrder = vm.getVirtualSystemSettingData().getBootSourceOrder();
                    String[] patchedBootOrder = new String[activeBootOrder.length];
                    int i = 0;
                    for (String expected : expectedOrder) {
                        for (int j = 0; j < activeBootOrder.length; j++) {
                            if ( StringUtils.extractReferenceId(activeBootOrder[j]).equals( expected)) {
                                patchedBootOrder[i] = activeBootOrder[j];
                                break;
                            }
                        }
                        // Check that every expected entry was found and restored in VM
                        if ( null == patchedBootOrder[i]) {
                            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                        }
                        i++;
                    }
                    // Apply patched boot order when needed
                    modifyBootSourceOrderIfNeeded(vm, vms, activeBootOrder, patchedBootOrder);
                }
            }
            catch ( HypervException ex) {
                PluginInfoService.getService().error( PluginInfoService.Component.HYPERV, "Failed to patch boot source order", ex);
            }
            // Only on a full restore are connection settings re-applied: each backup setting
            // updates the connection's existing object of the same class or creates a new one.
            if( ticket.isFullRestore()) {
                // We have to restore secondary settings of nodes connections
                ArrayList<CIM_SettingData> addedSettings = new ArrayList<>();
                ArrayList<CIM_SettingData> modifiedSettings = new ArrayList<>();
                for (Integer connectionIndex : connections.keySet()) {
                    HypervBackup.Vm.Resource resource = connections.get(connectionIndex);
                    // The connection's new ID comes from the add result at the position recorded
                    // in connections.
                    String connectionId = (String)added[connectionIndex.intValue()].getSelectorValue( "InstanceID");
                    List<? extends CIM_SettingData> defaultSettings = vm.getAdditionalSettingData( connectionId);
                    for (int i = 0; i < resource.getSettingsCount(); i++) {
                        // Find and pick corresponding value or create new one.
                        HypervBackup.Vm.Setting setting = resource.getSettings(i);
                        CIM_SettingData value = defaultSettings.stream().filter(val -> val.getClass().getName().equals(setting.getType())).findFirst().orElse(null);
                        if (null != value) {
                            modifiedSettings.add(value);
                        } else {
                        	// Missing settings classes are instantiated reflectively from the
                        	// stored class name.
                        	Class<?> clazz = Class.forName(setting.getType( ));
                            value = ((CIM_SettingData)clazz.newInstance( ));
                            addedSettings.add(value);
                        }
                        // Restore only appropriate attributes for settings and nothing else to prevent changing any wrong properties
                        for( Attribute.HypervAttributeDescriptor attribute : Attribute.SETTING_ATTRIBUTES) {
                            Attribute.restore( attribute, setting, value, ticket);
                        }
                    }
                    // For each connection, existing settings are modified before new ones are
                    // added, and both lists are cleared so the next connection starts empty.
                    if (false == modifiedSettings.isEmpty()) {
                        vms.modifyFeatureSettings(modifiedSettings.toArray(new CIM_SettingData[0]));
                    }
                    modifiedSettings.clear( );
                    if (false == addedSettings.isEmpty()) {
                        vms.addFeatureSettings( InstanceId.fromInstanceId( connectionId), addedSettings.toArray(new CIM_SettingData[0]));
                    }
                    addedSettings.clear( );
                }
            }
       } 
       catch( Exception ex) {
          passed = false;
          throw HypervActionException.translateHypervException( ex); 
       }
       finally {
           // vm is non-null only after defineSystem succeeded; a failure before that leaves
           // nothing on the host to delete.
           if( null != vm && false == passed ) {
               try {
                   // A cleanup failure is only logged, so the caller still receives the original
                   // error.
                   delete(vm.getInstanceId().getInstanceId(), disksCleanup, service);
               } catch (ActionException ignore) {
                   PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore);
               }
           }
       }

       return vm;
  	}

    /**
     * Sends the whole patched order in one modifySystemSettings call as soon as any position
     * differs from the active order, and sends nothing when every position matches; both arrays
     * are expected to have the same length.
     */
    private static void modifyBootSourceOrderIfNeeded (Msvm_ComputerSystem vm, 
                                                Msvm_VirtualSystemManagementService vms,
                                                String[] activeBootOrder,
                                                String[] patchedBootOrder) throws HypervException {
        for (int i = 0; i < activeBootOrder.length; i++) {
            if (!activeBootOrder[i].equals(patchedBootOrder[i])) {
                Msvm_VirtualSystemSettingData patched = new Msvm_VirtualSystemSettingData();
                patched.setInstanceID(vm.getInstanceId().getInstanceId())
                       .setBootSourceOrder(patchedBootOrder);
                vms.modifySystemSettings(patched);
                break;
            }
        }
    }


    private static void warnIfFailedPatchBootOrder (PluginEventListener event, String hypervVersion, String vmGeneration) {
        // Posts the joex124 notification only when the VM subtype's generation is 2 and the host
        // version does not start with 10.0.
        if (Vm.isGen2(vmGeneration) && Vm.isPriorHyperv2016(hypervVersion)) {
            // The hint is a localized key for versions starting with 6.3 or 6.2, otherwise the raw
            // version string.
            LocalizedStringHint localizedVersion = Vm.isHyperv2012R2Version(hypervVersion) ? LocalizedStringHint.of("notification.joex124.HYPERV_VERSION.2012r2") :
                                                Vm.isHyperv2012Version(hypervVersion) ? LocalizedStringHint.of("notification.joex124.HYPERV_VERSION.2012") :
                                                LocalizedStringHint.of(hypervVersion);
            event.create(NotificationService.ID.joex124, new Hint[] {localizedVersion})
                 .post();
        }
    }

    /**
     * Adds one NIC ticket per ethernet port allocation of the snapshot, labelled from 1 in listing
     * order; unlike backup, the MAC is stored exactly as read.
     */
    public static void enumNics (Msvm_VirtualSystemSettingData snapshot, OperationTicket ticket) throws ActionException {
        try {
            Integer nicIndex = 1;
            for (CIM_EthernetPortAllocationSettingData nic : snapshot.getEthernetPortAllocationSettingData()) {
                ticket.addNic(new NicTicket(StringUtils.getNicLabel(nicIndex++), nic.getAddress()));
            }
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    /**
     * Completes disk tickets for a snapshot: storage whose parent drive has no label is skipped,
     * findDisk decides selection, remapping or creation for the rest, and the ticket then gets the
     * attached file path and the label.
     */
    public static void resolveDisks (Msvm_VirtualSystemSettingData snapshot, OperationTicket ticket, HypervService service) throws ActionException {
        try {
            HashMap<String, String> labels = buildLabelsMap(snapshot.getResourceAllocationSettingData());

            for (Msvm_StorageAllocationSettingData storage : snapshot.getStorageAllocationSettingData()) {
                String label = labels.get(StringUtils.extractParentId(storage.getParent()));
                if (null == label) {
                    PluginInfoService
                        .getService()
                        .info(PluginInfoService.Component.HYPERV,
                              "Skipping disk \"{0}\"",
                              new Object[] {
                                  storage.getHostResource()[0]
                              });
                    continue;
                }
                DiskTicket disk = findDisk(storage, snapshot, ticket);
                if (null != disk) {
                    // The latest path is the file attached now; the base path was already set by
                    // findDisk.
                    disk.setLatestFileName(storage.getHostResource()[0])
                        .setLabel(label);
                }
            }
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    /**
     * Builds or updates one DiskState per label for every labelled virtual hard disk. A new state
     * gets a random UUID and an existing one keeps its UUID; source disk ID, base path and
     * capacity come from the root disk, while the current path is the attached file.
     */
    public static void resolveLabeledDisks (Msvm_VirtualSystemSettingData snapshot, HashMap<String, DiskState> labeledDisks) throws ActionException {
        try {
            HashMap<String, String> labels = buildLabelsMap(snapshot.getResourceAllocationSettingData());
            for (Msvm_StorageAllocationSettingData storage : snapshot.getStorageAllocationSettingData()) {
                // The first host resource path is read before the checks, so every storage entry
                // must have at least one path.
                String path = storage.getHostResource()[0];
                String label = labels.get(StringUtils.extractParentId(storage.getParent()));
                if ((null == label) || (false == "Microsoft:Hyper-V:Virtual Hard Disk".equals(storage.getResourceSubType()))) {
                    PluginInfoService
                        .getService()
                        .info(PluginInfoService.Component.HYPERV,
                              "Skipping disk \"{0}\"",
                              new Object[] {
                                  path
                              });
                    continue;
                }
                Msvm_VirtualHardDiskSettingData backing = snapshot.getVirtualHardDiskSettingData(path).getSettingData();
                Msvm_VirtualHardDiskSettingData root = null;
                // The root is looked up through getBaseDiskSettings only when the attached file
                // names a parent path; otherwise the attached file is its own root.
                if ((null != backing.getParentPath()) && !backing.getParentPath().isEmpty()) {
                    root = snapshot.getBaseDiskSettings(backing.getParentPath());
                } else {
                    root = backing;
                }
                DiskState state = labeledDisks.get(label);
                if (null == state) {
                    state = new DiskState();
                    state.setUuid(UUID.randomUUID().toString());
                    labeledDisks.put(label, state);
                }
                state.setSourceDiskUuid(root.getVirtualDiskId())
                     .setSourceBase(root.getPath())
                     .setSourceCurrent(path)
                     .setLabel(label)
                     .setCapacity(root.getMaxInternalSize().longValue());
            }
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    // Ethernet ports (type 10) share one key; type 1 ("Other") is keyed by its other resource type.
    public static String deviceKey (CIM_ResourceAllocationSettingData device) {

        // Both NIC classes share this key, so synthetic and emulated NICs are counted in one
        // ordinal sequence and callers compare classes separately. Example: type 10 gives
        // "10.Ethernet Port"; a type 1 diskette controller gives "1.Microsoft:Hyper-V:Virtual
        // Diskette Controller".
        if (10 == device.getResourceType()) {
            return MessageFormat.format("{0}.{1}",
                                        device.getResourceType(),
                                        "Ethernet Port");
        }

        return MessageFormat.format("{0}.{1}",
                                    device.getResourceType(),
                                    1 == device.getResourceType()
                                    ? device.getOtherResourceType()
                                    : device.getResourceSubType());
    }

    
    /**
     * Builds the same key from a backup resource, so trees built from a backup and from live
     * devices can be compared key by key.
     */
    public static String deviceKey (HypervBackup.Vm.Resource device) {
        if (10 == device.getResourceType()) {
            return MessageFormat.format("{0}.{1}",
                                        device.getResourceType(),
                                        "Ethernet Port");
        }

        return MessageFormat.format("{0}.{1}",
                                    device.getResourceType(),
                                    1 == device.getResourceType()
                                    ? device.getOtherResourceType()
                                    : device.getResourceSubType());
    }


    /**
     * Groups instance IDs by deviceKey in list order; a device's position inside its group is the
     * ordinal used to pair source and target devices.
     */
    private static HashMap<String, List<String>> buildDeviceTree (List<? extends CIM_ResourceAllocationSettingData> devices)
            throws HypervException {
        HashMap<String, List<String>> deviceTree = new HashMap<>();
        for (CIM_ResourceAllocationSettingData device : devices) {
            String key = deviceKey(device);
            List<String> branch = deviceTree.get(key);
            if (null == branch) {
                branch = new ArrayList<>();
                deviceTree.put(key, branch);
            }
            branch.add(device.getInstanceID());
        }
        return deviceTree;
    }

    /**
     * Same grouping over backup resources, used as the ticket's source tree when the source is a
     * backup message.
     */
    private static HashMap<String, List<String>> buildDeviceTreeFromBackup (List<HypervBackup.Vm.Resource> devices)
            throws HypervException {
        HashMap<String, List<String>> deviceTree = new HashMap<>();
        for (HypervBackup.Vm.Resource device : devices) {
            String key = deviceKey(device);
            List<String> branch = deviceTree.get(key);
            if (null == branch) {
                branch = new ArrayList<>();
                deviceTree.put(key, branch);
            }
            branch.add(device.getInstanceId());
        }
        return deviceTree;
    }
    /**
     * Returns the first device whose parent reference resolves to parent, or null. With a non-null
     * address only Msvm_ResourceAllocationSettingData devices at that AddressOnParent match; with
     * null the first child wins, which is how a drive's storage or a NIC's connection is found.
     */
    private static CIM_ResourceAllocationSettingData findByParent (String parent,
                                                                   String address,
                                                                   List<? extends CIM_ResourceAllocationSettingData> devices) {
        return devices
               .stream()
               .filter(val -> { return parent.equals(StringUtils.extractParentId(val.getParent())) &&
                                       ((null == address) || ((val instanceof Msvm_ResourceAllocationSettingData) &&
                                          (address.equals(((Msvm_ResourceAllocationSettingData) val).getAddressOnParent()))));
                              })
               .findFirst()
               .orElse(null);
    }

    /**
     * Backup variant of findByParent: compares the stored parent ID directly and, when an address
     * is given, the stored address on parent.
     */
    private static HypervBackup.Vm.Resource findByParentFromBackup (String parent,
                                                                    String address,
                                                                    List<HypervBackup.Vm.Resource> devices) {
        return devices
               .stream()
               .filter(val -> ( parent.equals(val.getParent()) &&
                                       ((null == address) || address.equals(val.getAddressOnParent()))))
               .findFirst()
               .orElse(null);
    }
    /**
     * Reads the settings of the first attached path; if that file names a parent path, the base
     * settings resolved through getBaseDiskSettings are returned, otherwise the file itself is the
     * root.
     */
    private static Msvm_VirtualHardDiskSettingData extractBaseDisk (AbstractVirtualMachineSettingsData settings,
                                                                    Msvm_StorageAllocationSettingData storage) throws HypervException {
        Msvm_VirtualHardDiskSettingData vhd = settings.getVirtualHardDiskSettingData(storage.getHostResource()[0])
                                                      .getSettingData();
        if ((null != vhd.getParentPath()) && !vhd.getParentPath().isEmpty()) {
            return settings.getBaseDiskSettings(vhd.getParentPath());
        }
        return vhd;
    }

    /**
     * Capacity is taken from the attached file's settings, not from the root.
     */
    private static long extractDiskSize (AbstractVirtualMachineSettingsData settings,
                                         Msvm_StorageAllocationSettingData storage) throws HypervException {
        Msvm_VirtualHardDiskSettingData vhd = settings.getVirtualHardDiskSettingData(storage.getHostResource()[0])
                                                      .getSettingData();
        return vhd.getMaxInternalSize().longValue();
    }

    /**
     * Replicates the settings and devices of vm onto the ticket's target VM,
     * defining a new target VM when the ticket has none.
     */
    private static Msvm_ComputerSystem replicateBase(
            final Msvm_VirtualSystemManagementService vms,
            final Msvm_ComputerSystem vm,
            final Msvm_VirtualSystemSettingData snapshot,
            final List<? extends CIM_ResourceAllocationSettingData> devices,
            final OperationTicket ticket,
            final HypervService service) throws HypervException, ActionException {
        // Aligns the target VM's system settings, memory, CPUs and top-level devices with the
        // source, and removes target controllers, drives and NICs that the source lacks; drive
        // contents and connections are handled afterwards by replicate. Pairing goes through
        // ticket.getDevice and findDevice, so the ticket's device tree must already describe the
        // source. A target defined here is deleted again when a host call fails; one handed in
        // through the ticket is left as it is.
        if (ticket.getName().length() >= 100) {
            // Names of 100 characters or more are rejected.
            throw new HypervActionException(HypervActionException.HypervFailureReason.NAME_TOO_LONG);
        }
        Msvm_ComputerSystem target = ticket.getVm();
        try {
            Msvm_VirtualSystemSettingData vmSettings = vm.getVirtualSystemSettingData();
            // With no existing target, an empty VM is defined from the source settings; its
            // devices are added by the passes below.
            if (null == target) {
                Msvm_VirtualSystemSettingData config = new Msvm_VirtualSystemSettingData();
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_ONLY_ATTRIBUTES) {
                    Attribute.replicateIfNeeded(attribute, vmSettings, null, config, ticket);
                }
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_SNAPSHOT_ATTRIBUTES) {
                    Attribute.replicateIfNeeded(attribute, snapshot, null, config, ticket);
                }
                // Falls back to the source VM's version when the attributes did not set one.
                if (null == config.getVersion()) {
                    config.setVersion(vmSettings.getVersion());
                }
                config.setElementName(ticket.getName()).setConfigurationDataRoot(ticket.getConfigPath());
                if (true == isDynamicMemoryEnabled(devices)) {
                    config.setVirtualNumaEnabled(false);
                }
                target = vms.defineSystem(config, null);
            } else {
                // An existing target's system settings are compared only when the version changed
                // or the name differs; otherwise they are left untouched.
                if (true == ticket.isVersionChanged() ||
                        false == ticket.getName().equals(target.getElementName())) {
                    Msvm_VirtualSystemSettingData config = new Msvm_VirtualSystemSettingData();
                    Msvm_VirtualSystemSettingData targetConfig = target.getVirtualSystemSettingData();
                    boolean isSame = ticket.getName().equals(target.getElementName());
                    for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_ONLY_ATTRIBUTES) {
                        // The call comes before the && so every attribute is processed even after
                        // a difference is found; any false result marks the settings as changed.
                        isSame = Attribute.replicateIfNeeded(attribute, vmSettings, targetConfig, config, ticket) && isSame;
                    }
                    for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_SNAPSHOT_ATTRIBUTES) {
                        isSame = Attribute.replicateIfNeeded(attribute, snapshot, targetConfig, config, ticket) && isSame;
                    }
                    // With virtual NUMA requested, dynamic memory on the source turns NUMA off in
                    // the update; if instead the target still has dynamic memory, that is switched
                    // off on the target right away, before the system settings update.
                    boolean isVirtualNumaEnabled = (config.getVirtualNumaEnabled() != null) ? config.getVirtualNumaEnabled() : false;
                    if (isVirtualNumaEnabled && true == isDynamicMemoryEnabled(devices)) {
                        config.setVirtualNumaEnabled(false);
                        isSame = false;
                    } else if (isVirtualNumaEnabled && true == isDynamicMemoryEnabled(target.getAllResourceAllocationSettingData())) {
                        disableVirtualMemoryOnTargetVm(target, vms);
                    }
                    if (false == isSame) {
                        // The update carries the target's instance ID and always the ticket's
                        // name.
                        vms.modifySystemSettings(config.setInstanceID(target.getInstanceId().getInstanceId()).setElementName(ticket.getName()));
                    }
                }
            }

            List<Msvm_ProcessorSettingData> cpus;
            ArrayList<ManagedReference> removed = new ArrayList<ManagedReference>();
            ArrayList<CIM_ResourceAllocationSettingData> added = new ArrayList<CIM_ResourceAllocationSettingData>();
            ArrayList<CIM_ResourceAllocationSettingData> modified = new ArrayList<CIM_ResourceAllocationSettingData>();
            List<? extends CIM_ResourceAllocationSettingData> targetDevices = target.getAllResourceAllocationSettingData();
            Map<String, List<String>> targetTree = buildDeviceTree(targetDevices);
            CIM_ResourceAllocationSettingData settings;
            {
                // Memory.
                settings = targetDevices.stream()
                        .filter(device -> 4 == device.getResourceType().intValue())
                        .findFirst().orElse(null);
                // Source memory settings are copied onto the target's memory object in place; it
                // is queued for modification only when some attribute differed.
                if (null != settings) {
                    boolean isSame = true;
                    Msvm_MemorySettingData memory = vm.getMemorySettingData();
                    for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                        isSame = Attribute.replicateIfNeeded(attribute, memory, settings, settings, ticket) && isSame;
                    }
                    if (false == isSame) {
                        modified.add(settings);
                    }
                }

                // CPU.
                {
                    List<CIM_ResourceAllocationSettingData> slice = targetDevices.stream()
                            .filter(device -> 3 == device.getResourceType().intValue())
                            .collect(Collectors.toList());
                    cpus = vm.getProcessorSettingData();
                    // Surplus target processors are queued for removal from the end of the list so
                    // the first ones keep their IDs; the removal itself is sent with the other
                    // removals at the end. Example: four target processors and two source
                    // processors queue the last two.
                    while (slice.size() > cpus.size()) {
                        settings = slice.get(slice.size() - 1);
                        removed.add(service.newReference(settings.getClass().getSimpleName(), settings.getInstanceID()));
                        slice.remove(slice.size() - 1);
                    }
                    int index = 0;
                    ArrayList<CIM_ResourceAllocationSettingData> desiredCpus = new ArrayList<CIM_ResourceAllocationSettingData>();
                    // Source and target processors are paired by position; missing ones come from
                    // the processor template and are added, and only existing processors that
                    // differ go through assignDesiredCPUs.
                    for (Msvm_ProcessorSettingData cpu : cpus) {
                        boolean isSame = true;
                        if (index < slice.size()) {
                            settings = slice.get(index++);
                        } else {
                            settings = service.getProcessorTemplate();
                            added.add(settings);
                        }
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                            isSame = Attribute.replicateIfNeeded(attribute, cpu, settings, settings, ticket) && isSame;
                        }
                        if (false == isSame && false == added.contains(settings)) {
                            desiredCpus.add(settings);
                        }
                    }
                    // Processor additions and the memory change are applied here, before the
                    // device removals collected below.
                    if (false == added.isEmpty()) {
                        vms.addResourceSettings(target.getInstanceId().getInstanceId(),
                                added.toArray(new CIM_ResourceAllocationSettingData[0]));
                        added.clear();
                    }
                    if (false == modified.isEmpty()) {
                        vms.modifyResourceSettings(modified.toArray(new CIM_ResourceAllocationSettingData[0]));
                        modified.clear();
                    }
                    if (false == desiredCpus.isEmpty()) {
                        assignDesiredCPUs(vms, ticket.getEventListener(), desiredCpus);
                    }
                }
            }

            // Remove devices.
            // All other devices.
            for (CIM_ResourceAllocationSettingData device : targetDevices) {
                // Devices of these types are handled by dedicated passes or always kept; any other
                // target device is removed when the source has no device of the same key at the
                // same ordinal.
                if (4 == device.getResourceType().intValue() ||
                        3 == device.getResourceType().intValue() ||
                        5 == device.getResourceType().intValue() ||
                        6 == device.getResourceType().intValue() ||
                        15 == device.getResourceType().intValue() ||
                        16 == device.getResourceType().intValue() ||
                        18 == device.getResourceType().intValue() ||
                        17 == device.getResourceType().intValue() ||
                        31 == device.getResourceType().intValue() ||
                        10 == device.getResourceType().intValue() ||
                        33 == device.getResourceType().intValue() ||
                        (13 == device.getResourceType().intValue() &&
                                (StringUtils.isKeyboard(device.getResourceSubType()) || StringUtils.isMouse(device.getResourceSubType()))) ||
                        (1 == device.getResourceType().intValue() &&
                                ("Microsoft:Hyper-V:Guest Service Interface Component".equals(device.getOtherResourceType()) ||
                                        "Microsoft:Hyper-V:Heartbeat Component".equals(device.getOtherResourceType()) ||
                                        "Microsoft:Hyper-V:Key-Value Pair Exchange Component".equals(device.getOtherResourceType()) ||
                                        "Microsoft:Hyper-V:Shutdown Component".equals(device.getOtherResourceType()) ||
                                        "Microsoft:Hyper-V:Time Synchronization Component".equals(device.getOtherResourceType()) ||
                                        "Microsoft:Hyper-V:VSS Component".equals(device.getOtherResourceType()) ||
                                        "Microsoft:Hyper-V:Rdv Component".equals(device.getOtherResourceType())))) {
                    continue;
                }
                String key = deviceKey(device);
                // Example: a target branch [t0, t1] and a source branch [s0] under one key remove
                // t1.
                if (null == ticket.getDevice(key, targetTree.get(key).indexOf(device.getInstanceID()))) {
                    // Remove device from target.
                    removed.add(service.newReference(device.getClass().getSimpleName(), device.getInstanceID()));
                }
            }
            // Copy top-level devices that are missing on target.
            for (CIM_ResourceAllocationSettingData device : devices) {
                // Children, memory, CPUs and NICs have their own passes; the synthetic keyboard is
                // not copied when the host's API level is below V2016.
                if (null != device.getParent() ||
                        4 == device.getResourceType().intValue() ||
                        3 == device.getResourceType().intValue() ||
                        10 == device.getResourceType().intValue() ||
                        (HypervJavaConstants.HYPERV_VERSION.V2016.ordinal() > service.extractVersion().ordinal() &&
                                13 == device.getResourceType().intValue() &&
                                "Microsoft:Hyper-V:Synthetic Keyboard".equals(device.getResourceSubType()))) {
                    continue;
                }
                if ("Microsoft:Hyper-V:Virtual Pci Express Port".equals(device.getResourceSubType())) {
                    PluginInfoService.getService()
                            .info(PluginInfoService.Component.HYPERV, "Skipping Virtual PCI Express port...");
                    continue;
                }
                String key = deviceKey(device);
                // A source device at ordinal i is created only when the target has i or fewer
                // devices of its key. Example: source [s0, s1] and target [t0] create a copy of s1
                // only.
                int index = ticket.findDevice(key, device.getInstanceID());
                if (true == targetTree.containsKey(key) && index < targetTree.get(key).size()) {
                    // Device already exists on target.
                    continue;
                }
                try {
                    // The copy is an instance of the same class filled with the resource
                    // attributes; a failing constructor becomes an API failure.
                    settings = (CIM_ResourceAllocationSettingData) device.getClass().newInstance();
                } catch (IllegalAccessException | InstantiationException ex) {
                    throw new HypervActionException(HypervActionException.HypervFailureReason.API, ex);
                }
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                    Attribute.replicateIfNeeded(attribute, device, settings, settings, ticket);
                }
                added.add(settings);
            }
            // All disk controllers.
            for (int i = 0; i < DISK_CONTROLLERS.length; i++) {
                // IDE controllers are handled first, then SCSI controllers; each target controller
                // is paired by ordinal with the source controller of the same key.
                int controllerType = DISK_CONTROLLERS[i];
                List<CIM_ResourceAllocationSettingData> slice = targetDevices.stream()
                        .filter(device -> controllerType == device.getResourceType().intValue())
                        .collect(Collectors.toList());
                for (int index = 0; index < slice.size(); index++) {
                    CIM_ResourceAllocationSettingData targetController = slice.get(index);
                    String targetControllerId = targetController.getInstanceID();
                    List<? extends CIM_ResourceAllocationSettingData> targetDrives = targetDevices.stream()
                            .filter(val -> targetControllerId.equals(StringUtils.extractParentId(val.getParent())))
                            .collect(Collectors.toList());
                    String controllerId = ticket.getDevice(deviceKey(targetController), index);
                    // No source controller at this ordinal: its drives, their storage and the
                    // controller itself are queued for removal, and disk tickets whose target base
                    // file sat on removed storage are marked to skip.
                    if (null == controllerId) {
                        for (CIM_ResourceAllocationSettingData targetDrive : targetDrives) {
                            CIM_ResourceAllocationSettingData targetBacking = findByParent(targetDrive.getInstanceID(), null, targetDevices);
                            if (null != targetBacking) {
                                try {
                                    // A failure resolving the base file only skips the ticket
                                    // marking; the storage is still queued for removal.
                                    String targetBase = extractBaseDisk(target, (Msvm_StorageAllocationSettingData)targetBacking).getPath();
                                    ticket.getDisksTickets().values().stream()
                                            .filter(val -> targetBase.equals(val.getTargetBaseFileName()))
                                            .forEach(val -> {
                                                val.setShouldSkip(true);
                                            });
                                } catch (HypervException ignore) {
                                }
                                // Delete backing disk.
                                removed.add(service.newReference(targetBacking.getClass().getSimpleName(), targetBacking.getInstanceID()));
                            }
                            // Delete drive.
                            removed.add(service.newReference(targetDrive.getClass().getSimpleName(), targetDrive.getInstanceID()));
                        }
                        // Delete controller.
                        removed.add(service.newReference(targetController.getClass().getSimpleName(), targetControllerId));
                    } else {
                        // The source controller exists: a target drive is removed with its storage
                        // when the source has no device at the same address under that controller.
                        for (CIM_ResourceAllocationSettingData targetDrive : targetDrives) {
                            if (null == findByParent(controllerId, targetDrive.getAddressOnParent(), devices)) {
                                CIM_ResourceAllocationSettingData targetBacking = findByParent(targetDrive.getInstanceID(), null, targetDevices);
                                if (null != targetBacking) {
                                    // Here a failure to resolve the base file is not caught and
                                    // ends the base step.
                                    String targetBase = extractBaseDisk(target, (Msvm_StorageAllocationSettingData)targetBacking).getPath();
                                    ticket.getDisksTickets().values().stream()
                                            .filter(val -> targetBase.equals(val.getTargetBaseFileName()))
                                            .forEach(val -> {
                                                val.setShouldSkip(true);
                                            });
                                    // Delete backing disk.
                                    removed.add(service.newReference(targetBacking.getClass().getSimpleName(), targetBacking.getInstanceID()));
                                }
                                // Delete drive.
                                removed.add(service.newReference(targetDrive.getClass().getSimpleName(), targetDrive.getInstanceID()));
                            }
                        }
                    }
                }
            }
            // All NICs.
            {
                // Target NICs with no source NIC at the same ordinal are removed together with
                // their connection.
                List<CIM_ResourceAllocationSettingData> slice = targetDevices.stream()
                        .filter(device -> 10 == device.getResourceType().intValue())
                        .collect(Collectors.toList());
                for (int index = 0; index < slice.size(); index++) {
                    CIM_ResourceAllocationSettingData targetNic = slice.get(index);
                    String key = deviceKey(targetNic);
                    if (null == ticket.getDevice(key, index)) {
                        CIM_ResourceAllocationSettingData targetConnection = findByParent(targetNic.getInstanceID(), null, targetDevices);
                        if (null != targetConnection) {
                            removed.add(service.newReference(targetConnection.getClass().getSimpleName(), targetConnection.getInstanceID()));
                        }
                        // Delete NIC.
                        removed.add(service.newReference(targetNic.getClass().getSimpleName(), targetNic.getInstanceID()));
                    }
                }
            }

            // Add devices.
            // All NICs.
            {
                // Source NICs are paired with target NICs by ordinal under the shared NIC key; a
                // target NIC is created when none exists at that ordinal.
                List<CIM_ResourceAllocationSettingData> slice = devices.stream()
                        .filter(device -> 10 == device.getResourceType().intValue())
                        .collect(Collectors.toList());
                for (int index = 0; index < slice.size(); index++) {
                    CIM_ResourceAllocationSettingData nic = slice.get(index);
                    String key = deviceKey(nic);
                    boolean createNic = false == targetTree.containsKey(key) || index >= targetTree.get(key).size();
                    if (false == createNic) {
                        // Checking if NIC is same type
                        String targetNic = targetTree.get(key).get(index);
                        String targetNicClass =
                                targetDevices.stream()
                                        .filter(val -> targetNic.equals(val.getInstanceID()))
                                        .map(val -> val.getClass().getSimpleName())
                                        .findFirst().orElse(null);
                        // A pair of different classes, synthetic against emulated, is replaced
                        // because the shared key cannot tell them apart: the connection and the
                        // old NIC are removed and a new NIC is created.
                        if (false == nic.getClass().getSimpleName().equals(targetNicClass)) {
                            // Delete connection
                            CIM_ResourceAllocationSettingData targetConnection = findByParent(targetNic, null, targetDevices);
                            if (null != targetConnection) {
                                removed.add(service.newReference(targetConnection.getClass().getSimpleName(), targetConnection.getInstanceID()));
                            }
                            // Delete NIC with old type
                            removed.add(service.newReference(targetNicClass, targetNic));
                            // Re-create NIC with new type
                            createNic = true;
                        }
                    }
                    if (createNic) {
                        CIM_EthernetPortAllocationSettingData targetNic;
                        if (StringUtils.isSyntheticNic(nic.getResourceSubType())) {
                            targetNic = service.getSyntheticEthernetPortTemplate();
                        } else {
                            targetNic = service.getEmulatedEthernetPortTemplate();
                        }
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                            Attribute.replicateIfNeeded(attribute, nic, targetNic, targetNic, ticket);
                        }
                        boolean forceStaticMac = true;
                        // Same MAC rule as in restore: generated or UNASSIGNED_MAC clears the
                        // address and static MAC, anything else stays static.
                        if (ticket.shouldGenerateMac() || UNASSIGNED_MAC.equals(targetNic.getAddress())) {
                            targetNic.setAddress(null);
                            forceStaticMac = false;
                        }

                        if (targetNic instanceof Msvm_SyntheticEthernetPortSettingData) {
                            ((Msvm_SyntheticEthernetPortSettingData)targetNic).setStaticMacAddress(forceStaticMac);
                        } else {
                            ((Msvm_EmulatedEthernetPortSettingData)targetNic).setStaticMacAddress(forceStaticMac);
                        }
                        added.add(targetNic);
                    }
                }
            }

            // Apply new settings.
            if (false == removed.isEmpty()) {
                // All removals are sent before the additions, in one call each.
                vms.removeResourceSettings(removed.toArray(new ManagedReference[0]));
            }
            if (false == added.isEmpty()) {
                vms.addResourceSettings(target.getInstanceId().getInstanceId(),
                        added.toArray(new CIM_ResourceAllocationSettingData[0]));
            }
        } catch (HypervException ex) {
            // Only a VM defined in this call is deleted; a target handed in through the ticket is
            // kept.
            if (null != target && null == ticket.getVm()) {
                try {
                    delete(target.getInstanceId().getInstanceId(), null, service);
                } catch (ActionException ignore) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore);
                }
            }
            throw ex;
        }
        return target;
    }

    /**
     * Looks only at the first memory resource of the backup; false when there is none.
     */
    private static boolean isDynamicMemoryEnabled(HypervBackup.Vm backup) {
        HypervBackup.Vm.Resource memory = backup.getDevicesList().stream()
                .filter(device -> 4 == device.getResourceType())
                .findFirst().orElse(null);
        return null != memory && memory.getDynamicMemoryEnabled();
    }

    /**
     * Casts the first memory device to Msvm_MemorySettingData; false when there is none.
     */
    private static boolean isDynamicMemoryEnabled(List<? extends CIM_ResourceAllocationSettingData> devices) {
        CIM_ResourceAllocationSettingData memory = devices.stream()
                .filter(device -> 4 == device.getResourceType().intValue())
                .findFirst().orElse(null);
        return null != memory && ((Msvm_MemorySettingData)memory).getDynamicMemoryEnabled();
    }

    /**
     * Turns off dynamic memory on the target's first memory settings object with one modify call,
     * and does nothing when it is already off or no memory object exists.
     */
    private static void disableVirtualMemoryOnTargetVm(Msvm_ComputerSystem target, Msvm_VirtualSystemManagementService vms) throws HypervException {
        CIM_ResourceAllocationSettingData settings = target.getAllResourceAllocationSettingData().stream()
                .filter(device -> 4 == device.getResourceType().intValue())
                .findFirst().orElse(null);
        if (settings != null && ((Msvm_MemorySettingData)settings).getDynamicMemoryEnabled()) {
            ((Msvm_MemorySettingData)settings).setDynamicMemoryEnabled(false);
            CIM_ResourceAllocationSettingData[] deviceInfo = {settings};
            vms.modifyResourceSettings(deviceInfo);
        }
    }

    /**
     * Sends all processor changes in one call. A host failure posts the joex129 notification and
     * logs a warning instead of propagating, so the caller carries on; the event listener must be
     * set for that path.
     */
    private static void assignDesiredCPUs(final Msvm_VirtualSystemManagementService vms,
                                          final PluginEventListener eventListener,
                                          final ArrayList<CIM_ResourceAllocationSettingData> cpuChanged) {
        try {
            vms.modifyResourceSettings(cpuChanged.toArray(new CIM_ResourceAllocationSettingData[0]));
        } catch (HypervException ex) {
            eventListener.create(NotificationService.ID.joex129, null).post();
            PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ex);
        }
    }

    /**
     * Upgrades the target VM, addressed by its Name selector, to vmxVersion and returns the same
     * settings object with the version set; host errors become VERSION_UPGRADE failures.
     */
    private static Msvm_VirtualSystemSettingData upgradeVm(
            final Msvm_VirtualSystemManagementService vms,
            final HypervService service,
            final String vmxVersion,
            final Msvm_VirtualSystemSettingData targetConfig) throws HypervActionException {
        try {
            final ManagedReference vmRef = service.getConnection().newReference(HypervTypes.HYPERV_TYPE.MSVM_COMPUTER_SYSTEM);
            vmRef.addSelector("Name", targetConfig.getInstanceId().getName());
            targetConfig.setVersion(vmxVersion);
            vms.upgradeSystemVersion(vmRef, targetConfig);
            return targetConfig;
        } catch (HypervException e) {
            throw new HypervActionException(HypervActionException.HypervFailureReason.VERSION_UPGRADE, e);
        }
    }

    /*
     * Copies the devices, disks, boot order and ethernet port settings of a snapshot
     * onto the target machine and returns the target's instance id.
     */
    public static String replicate(Msvm_ComputerSystem vm, Msvm_VirtualSystemSettingData snapshot,
                                   OperationTicket ticket, HypervService service) throws ActionException {
        // Reconciles a target VM with a snapshot of vm: replicateBase aligns settings and
        // top-level devices, then child devices are matched by parent ordinal and address, disks
        // are reused or created, the boot order is patched and VLAN and offload settings are
        // copied to new connections. Returns the target's instance ID. The device tree is set
        // before replicateBase because the base step pairs devices through it.
        ticket.setApiVersion(service.extractVersion());
        Msvm_ComputerSystem target = null;
        ArrayList<String> disksCleanup = new ArrayList<>();
        try {
            Msvm_VirtualSystemManagementService vms = service.getVirtualSystemManagementService();
            List<? extends CIM_ResourceAllocationSettingData> devices = snapshot.getAllResourceAllocationSettingData();
            ticket.setDeviceTree(buildDeviceTree(devices));
            target = replicateBase(vms, vm, snapshot, devices, ticket, service);
            List<? extends CIM_ResourceAllocationSettingData> targetDevices = target.getAllResourceAllocationSettingData();
            Map<String, List<String>> targetTree = buildDeviceTree(targetDevices);
            // Disk tickets whose drives take part; they are handled in the disk pass after the
            // device changes have been sent.
            ArrayList<DiskTicket> active = new ArrayList<>();
            ArrayList<ManagedReference> removed = new ArrayList<>();
            ArrayList<CIM_ResourceAllocationSettingData> added = new ArrayList<>();
            ArrayList<CIM_ResourceAllocationSettingData> modified = new ArrayList<>();
            // Maps a newly added connection's position in the added list, which equals its
            // position in the add result, to the source connection it copies.
            HashMap<Integer, CIM_ResourceAllocationSettingData> sourceConnections = new HashMap<>();
            // Counts objects appended to added in this pass so the keys of sourceConnections line
            // up with the add result.
            int controllerIndex = 0;
            for (CIM_ResourceAllocationSettingData device : devices) {
                String parent = StringUtils.extractParentId(device.getParent());
                if (null == parent) {
                    continue;
                }
                CIM_ResourceAllocationSettingData parentDevice = devices.stream().filter((val) -> parent.equals(val.getInstanceID())).findFirst().orElse(null);
                if (null == parentDevice) {
                    continue;
                }
                String key = deviceKey(parentDevice);
                // The parent's ordinal among source devices of its key selects the target parent
                // at the same ordinal. Example: a drive under the second source SCSI controller
                // goes under the second target SCSI controller.
                int parentIndex = ticket.findDevice(key, parent);
                // 15, 16: CD / DVD drives
                if (15 == device.getResourceType().intValue() || 16 == device.getResourceType().intValue()) {
                    // A missing target parent at that ordinal aborts with INTERNAL_ERROR.
                    if (false == targetTree.containsKey(key) || parentIndex >= targetTree.get(key).size()) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing parent device");
                    }
                    String targetParent = targetTree.get(key).get(parentIndex);
                    CIM_ResourceAllocationSettingData targetDrive = findByParent(targetParent, ((Msvm_ResourceAllocationSettingData) device).getAddressOnParent(), targetDevices);
                    // A target device at the same address but of the other drive type is removed
                    // and then re-created with the source type.
                    if (null != targetDrive && false == targetDrive.getResourceType().equals(device.getResourceType())) {
                        removed.add(service.newReference(device.getClass().getSimpleName(), targetDrive.getInstanceID()));
                        targetDrive = null;
                    }
                    if (null == targetDrive) {
                        try {
                            targetDrive = (Msvm_ResourceAllocationSettingData) device.getClass().newInstance();
                        } catch (IllegalAccessException | InstantiationException ex) {
                            throw new HypervActionException(HypervActionException.HypervFailureReason.API, ex);
                        }
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                            Attribute.replicateIfNeeded(attribute, device, targetDrive, targetDrive, ticket);
                        }
                        targetDrive.setParent(service.parentReference("http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", parentDevice.getClass().getSimpleName(), targetParent));
                        added.add(targetDrive);
                        ++controllerIndex;
                    }
                // 33: ethernet connection
                } else if (33 == device.getResourceType().intValue()) {
                    if (false == targetTree.containsKey(key) || parentIndex >= targetTree.get(key).size()) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing parent device");
                    }
                    // The NIC map is looked up with the parent NIC's address as read.
                    String macAddress = parentDevice.getAddress();
                    Msvm_VirtualEthernetSwitchSettingData targetNetwork = null;
                    if (null != ticket.getNicsMap().get(macAddress)) {
                        try {
                            targetNetwork = SerializationHelper.deserialize(Msvm_VirtualEthernetSwitchSettingData.class, service.newReference(
                                    Msvm_VirtualEthernetSwitchSettingData.class.getSimpleName(),
                                    ticket.getNicsMap().get(macAddress)
                            ).get(), DeserializeContext.create(service.getConnection()));
                        } catch (Exception ex) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, "Failed to get EthernetSwitch " + ticket.getNicsMap().get(macAddress), ex);
                            continue;
                        }
                    }
                    String targetParent = targetTree.get(key).get(parentIndex);
                    CIM_ResourceAllocationSettingData targetConnection = findByParent(targetParent, null, targetDevices);
                    if (null != targetConnection) {
                        // A connection already pointing at the chosen switch is left untouched.
                        if (targetConnection.getHostResource() != null && targetNetwork != null && targetNetwork.getVirtualSystemIdentifier()
                                .equals(StringUtils.extractParentName(targetConnection.getHostResource()[0]))) {
                            continue;
                        }
                        // The object is queued by reference, so the host resource and state set
                        // below still reach the modify call.
                        modified.add(targetConnection);
                    } else {
                        targetConnection = service.getEthernetPortAllocationTemplate();
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                            Attribute.replicateIfNeeded(attribute, device, targetConnection, targetConnection, ticket);
                        }
                        targetConnection.setParent(service.parentReference("http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", parentDevice.getClass().getSimpleName(), targetParent));
                        added.add(targetConnection);
                        sourceConnections.put(controllerIndex++, device);
                    }
                    if (targetNetwork != null) {
                        targetConnection.setHostResource(
                                service.parentReferenceByName(HypervTypes.HYPERV_TYPE.MSVM_VIRTUAL_ETHERNET_SWITCH, targetNetwork.getVirtualSystemIdentifier()));
                        // 2: enabled
                        ((Msvm_EthernetPortAllocationSettingData) targetConnection).setEnabledState(2);
                    } else {
                        if (targetConnection.getHostResource() != null) {
                            targetConnection.clearHostResource();
                        }
                        // 3: disabled
                        ((Msvm_EthernetPortAllocationSettingData) targetConnection).setEnabledState(3);
                    }
                // 17: disk drive
                } else if (17 == device.getResourceType().intValue()) {
                    if (false == targetTree.containsKey(key) || parentIndex >= targetTree.get(key).size()) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing parent device");
                    }
                    // Drives with no storage or no attached file are ignored.
                    Msvm_StorageAllocationSettingData backing = (Msvm_StorageAllocationSettingData) findByParent(device.getInstanceID(), null, devices);
                    if (null != backing && null != backing.getHostResource() && 0 != backing.getHostResource().length) {
                        Msvm_VirtualHardDiskSettingData root = extractBaseDisk(snapshot, backing);
                        long diskSize = extractDiskSize(snapshot, backing);
                        String address = ((Msvm_ResourceAllocationSettingData) device).getAddressOnParent();
                        String targetParent = targetTree.get(key).get(parentIndex);
                        CIM_ResourceAllocationSettingData targetDrive = findByParent(targetParent, address, targetDevices);
                        // Disks not selected in the disk map lose their target drive and its
                        // storage, and get no ticket.
                        if (false == ticket.getDisksMap().containsKey(root.getPath())) {
                            if (null != targetDrive) {
                                Msvm_StorageAllocationSettingData backingTargetDrive = (Msvm_StorageAllocationSettingData) findByParent(targetDrive.getInstanceID(), null, targetDevices);
                                if (null != backingTargetDrive) {
                                    removed.add(service.newReference(
                                            backingTargetDrive.getClass().getSimpleName(),
                                            backingTargetDrive.getInstanceID()
                                    ));
                                }
                                removed.add(service.newReference(targetDrive.getClass().getSimpleName(), targetDrive.getInstanceID()));
                            }
                            continue;
                        }
                        String diskKey = root.getPath().toLowerCase();
                        if (null == targetDrive) {
                            targetDrive = service.getDiskResourceTemplate();
                            for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                                Attribute.replicateIfNeeded(attribute, device, targetDrive, targetDrive, ticket);
                            }
                            targetDrive.setParent(service.parentReference("http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", parentDevice.getClass().getSimpleName(), targetParent));
                            added.add(targetDrive);
                            ++controllerIndex;
                        } else {
                            DiskTicket disk = ticket.getDisksTickets().get(diskKey);
                            // An existing target drive keeps its storage unless the ticket's
                            // recorded capacity or disk format differs from the source; then the
                            // storage is dropped and the ticket forced to rebuild.
                            if (null != disk &&
                                    (
                                            disk.getCapacity() != diskSize || false == StringUtils
                                                    .isSameDiskFormat(disk.getBaseFileName(), root.getPath())
                                    )
                            ) {
                                Msvm_StorageAllocationSettingData backingTargetDrive = (Msvm_StorageAllocationSettingData) findByParent(targetDrive.getInstanceID(), null, targetDevices);
                                if (null != backingTargetDrive) {
                                    removed.add(service.newReference(
                                            backingTargetDrive.getClass().getSimpleName(),
                                            backingTargetDrive.getInstanceID()
                                    ));
                                }
                                disk.setTargetBaseFileName(null).setForceRebuild(true);
                            }
                        }
                        String diskUuid = root.getVirtualDiskId();
                        DiskTicket disk = ticket.getDisksTickets().get(diskKey);
                        // Same reuse, remap or create steps as findDisk, keyed by the lower-cased
                        // root path.
                        if (null == disk && null != diskUuid && false == ticket.skipRemapping()) {
                            List<DiskTicket> match = ticket.getDisksTickets().values().stream().filter(val -> diskUuid.equals(val.getBaseFileUuid())).collect(Collectors.toList());
                            if (match.size() == 1) {
                                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Remapping disk {0} -> {1}", new Object[]{match.get(0).getBaseFileName(), root.getPath()});
                                disk = match.get(0);
                                ticket.getDisksTickets().remove(disk.getBaseFileName().toLowerCase());
                                disk.setBaseFileName(root.getPath());
                                ticket.getDisksTickets().put(diskKey, disk);
                            }
                        }
                        if (null == disk) {
                            disk = new DiskTicket().setUuid(UUID.randomUUID().toString()).setBaseFileName(root.getPath());
                            ticket.getDisksTickets().put(diskKey, disk);
                        }
                        // Parent and address record the target controller and slot so the drive
                        // can be found after the target list is re-read.
                        disk.setLatestFileName(backing.getHostResource()[0])
                                .setCapacity(diskSize)
                                .setParent(targetParent)
                                .setAddressOnParent(address)
                                .setBaseFileUuid(diskUuid);
                        active.add(disk);
                    }
                }
            }
            boolean refresh = false;
            ManagedReference[] addedTargetDevices = null;
            // Removals, additions and modifications are sent in that order; the target device list
            // is re-read only if something changed, so drives added here are visible below.
            if (false == removed.isEmpty()) {
                vms.removeResourceSettings(removed.toArray(new ManagedReference[0]));
                removed.clear();
                refresh = true;
            }
            if (false == added.isEmpty()) {
                addedTargetDevices = vms.addResourceSettings(target.getInstanceId().getInstanceId(),
                        added.toArray(new CIM_ResourceAllocationSettingData[0]));
                added.clear();
                refresh = true;
            }
            if (false == modified.isEmpty()) {
                vms.modifyResourceSettings(modified.toArray(new CIM_ResourceAllocationSettingData[0]));
                modified.clear();
                refresh = true;
            }
            if (refresh) {
                targetDevices = target.getAllResourceAllocationSettingData();
            }
            Msvm_ImageManagementService ims = service.getImageManagementService();
            for (DiskTicket disk : active) {
                // The drive has to exist after the changes above; otherwise the run stops with
                // INTERNAL_ERROR.
                CIM_ResourceAllocationSettingData targetDrive = findByParent(disk.getParent(), disk.getAddressOnParent(), targetDevices);
                if (null == targetDrive) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing hdd device");
                }
                Msvm_StorageAllocationSettingData storage = (Msvm_StorageAllocationSettingData) findByParent(targetDrive.getInstanceID(), null, targetDevices);
                if (null != storage) {
                    Msvm_VirtualHardDiskSettingData root = extractBaseDisk(target, storage);
                    long diskSize = extractDiskSize(target, storage);
                    // A size mismatch drops the attached storage and forces a rebuild; a match
                    // reuses the target's base file.
                    if (diskSize != disk.getCapacity()) {
                        removed.add(service.newReference(storage.getClass().getSimpleName(), storage.getInstanceID()));
                        storage = null;
                        disk.setTargetBaseFileName(null).setForceRebuild(true);
                    } else {
                        disk.setTargetBaseFileName(root.getPath());
                    }
                }
                if (null == storage) {
                    // A new disk copies format, sector sizes and type from the source base file,
                    // gets a random name in the folder mapped to the base path, and the ticket's
                    // capacity.
                    Msvm_VirtualHardDiskSettingData settings = snapshot.getVirtualHardDiskSettingData(disk.getBaseFileName()).getSettingData();
                    Msvm_VirtualHardDiskSettingData create = new Msvm_VirtualHardDiskSettingData();
                    create.setElementName(StringUtils.buildDiskName(UUID.randomUUID().toString(), 2 == settings.getFormat()))
                            .setPath(ticket.getDisksMap().get(disk.getBaseFileName()) + "\\" + create.getElementName())
                            .setFormat(settings.getFormat()).setLogicalSectorSize(settings.getLogicalSectorSize())
                            .setPhysicalSectorSize(settings.getPhysicalSectorSize())
                            .setType(settings.getType())
                            .setMaxInternalSize(BigInteger.valueOf(disk.getCapacity()));
                    if (ticket.forceThinDisks()) {
                        create.setType(3);
                    }
                    ims.createVirtualHardDisk(
                            create,
                            ticket.getStopToken() == null ? null : ticket.getStopToken()::getStopFlag);
                    disksCleanup.add(create.getPath());
                    storage = service.getDiskStorageTemplate();
                    storage.setHostResource(create.getPath())
                            .setParent(service.parentReference(HypervTypes.HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA, targetDrive.getInstanceID()));
                    added.add(storage);
                    ++controllerIndex;
                    disk.setTargetBaseFileName(create.getPath());
                }
                // The target latest path is what is attached now: the reused storage's file or the
                // one just created.
                disk.setTargetLatestFileName(storage.getHostResource()[0]);
            }
            if (false == removed.isEmpty()) {
                vms.removeResourceSettings(removed.toArray(new ManagedReference[0]));
            }
            if (false == added.isEmpty()) {
                vms.addResourceSettings(target.getInstanceId().getInstanceId(),
                        added.toArray(new CIM_ResourceAllocationSettingData[0]));
            }
            try {
                // Same approach as in restore, but entries come from the snapshot's boot source
                // objects and the suffix is the text after the last slash.
                if (null != snapshot.getBootSourceOrder() && snapshot.getBootSourceOrder().length > 0) {
                    List<Msvm_BootSourceSettingData> original = snapshot.getBootSourceSettingData();
                    List<Msvm_BootSourceSettingData> current = target.getBootSourceSettingData();
                    ArrayList<String> expectedOrder = new ArrayList<>(original.size());
                    ArrayList<Msvm_BootSourceSettingData> settings = new ArrayList<>();
                    for (String bootSourceRef : snapshot.getBootSourceOrder()) {
                        String bootSourceId = StringUtils.extractReferenceId(bootSourceRef);
                        Msvm_BootSourceSettingData originalSource = original.stream().filter(val -> val.getInstanceID().equals(bootSourceId)).findFirst().orElse(null);
                        String suffix = originalSource.getFirmwareDevicePath().substring(originalSource.getFirmwareDevicePath().lastIndexOf('/') + 1);
                        Msvm_BootSourceSettingData currentSource = current.stream().filter(val -> val.getBootSourceType().equals(originalSource.getBootSourceType()) &&
                                val.getFirmwareDevicePath().endsWith(suffix)).findFirst().orElse(null);
                        if (null != currentSource) {
                            if (false == expectedOrder.contains(currentSource.getInstanceID())) {
                                expectedOrder.add(currentSource.getInstanceID());
                            }
                            // The matched original is taken out of the list of original boot
                            // sources.
                            original.remove(originalSource);
                        } else if (originalSource.getBootSourceType().longValue() == 3L) {
                            Msvm_BootSourceSettingData setting = new Msvm_BootSourceSettingData();
                            for (Attribute.HypervAttributeDescriptor attribute : Attribute.SETTING_ATTRIBUTES) {
                                Attribute.replicateIfNeeded(attribute, originalSource, null, setting, ticket);
                            }
                            settings.add(setting);
                            expectedOrder.add(null);
                        }
                    }
                    ManagedReference[] addedSources = null;
                    String vmGeneration = snapshot.getVirtualSystemSubType();
                    if (false == settings.isEmpty()) {
                        try {
                            addedSources = vms.addBootSourceSettings(
                                    target.getInstanceId().getInstanceId(),
                                    settings.toArray(new Msvm_BootSourceSettingData[0])
                            );
                        } catch (HypervException ex) {
                            String hypervVersion = service.getHypervHostService().getHypervVersion().getVersionString();
                            PluginInfoService.getService().error(PluginInfoService.Component.HYPERV,
                                    "Add boot source setting method is not suppported for Hyperv server version: " + hypervVersion,
                                    ex);
                            warnIfFailedPatchBootOrder(ticket.getEventListener(), hypervVersion, vmGeneration);
                            throw new HypervException(ex);
                        }
                        // Created sources fill the null placeholders from left to right, as in
                        // restore.
                        for (int i = 0; i < addedSources.length; ++i) {
                            for (int j = 0; j < expectedOrder.size(); ++j) {
                                if (null == expectedOrder.get(j)) {
                                    expectedOrder.set(j, (String) addedSources[i].getSelectorValue("InstanceID"));
                                    break;
                                }
                            }
                        }
                    }
                    {
                        String[] activeBootOrder = target.getVirtualSystemSettingData().getBootSourceOrder();
                        String[] patchedBootOrder = new String[activeBootOrder.length];
                        int i = 0;
                        for (String expected : expectedOrder) {
                            for (int j = 0; j < activeBootOrder.length; ++j) {
                                if (StringUtils.extractReferenceId(activeBootOrder[j]).equals(expected)) {
                                    patchedBootOrder[i] = activeBootOrder[j];
                                    break;
                                }
                            }
                            // An expected ID not found in the target's boot order raises
                            // INTERNAL_ERROR, which this try does not catch.
                            if (null == patchedBootOrder[i]) {
                                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                            }
                            ++i;
                        }
                        modifyBootSourceOrderIfNeeded(target, vms, activeBootOrder, patchedBootOrder);
                    }
                }
            } catch (HypervException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, "Failed to patch boot source order", ex);
            }
            try {
                // Only connections created in this run are handled; existing setting objects on
                // the new connection are modified, missing ones added, and host errors are logged
                // without failing.
                ArrayList<CIM_SettingData> addedSettings = new ArrayList<>();
                ArrayList<CIM_SettingData> modifiedSettings = new ArrayList<>();
                for (int connectionIndex : sourceConnections.keySet()) {
                    CIM_ResourceAllocationSettingData sourceConnection = sourceConnections.get(connectionIndex);
                    // The new connection's ID comes from the first add result at its recorded
                    // position.
                    String connectionId = (String) addedTargetDevices[connectionIndex].getSelectorValue("InstanceID");
                    // VLAN settings are read from the source VM's additional settings of the
                    // source connection.
                    Msvm_EthernetSwitchPortVlanSettingData sourcePortVlan =
                            (Msvm_EthernetSwitchPortVlanSettingData) vm.getAdditionalSettingData(sourceConnection.getInstanceID()).stream()
                                    .filter(val -> val instanceof Msvm_EthernetSwitchPortVlanSettingData).findFirst().orElse(null);
                    Msvm_EthernetSwitchPortVlanSettingData targetPortVlan =
                            (Msvm_EthernetSwitchPortVlanSettingData) target.getAdditionalSettingData(connectionId).stream()
                                    .filter(val -> val instanceof Msvm_EthernetSwitchPortVlanSettingData).findFirst().orElse(null);
                    if (sourcePortVlan != null) {
                        if (targetPortVlan == null) {
                            targetPortVlan = new Msvm_EthernetSwitchPortVlanSettingData();
                            addedSettings.add(targetPortVlan);
                        } else {
                            modifiedSettings.add(targetPortVlan);
                        }
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.SETTING_ATTRIBUTES) {
                            Attribute.replicateIfNeeded(attribute, sourcePortVlan, null, targetPortVlan, ticket);
                        }
                    }
                    // Offload settings follow the same modify-or-add rule as VLAN settings.
                    Msvm_EthernetSwitchPortOffloadSettingData sourcePortOffload =
                            (Msvm_EthernetSwitchPortOffloadSettingData) vm.getAdditionalSettingData(sourceConnection.getInstanceID()).stream()
                                    .filter(val -> val instanceof Msvm_EthernetSwitchPortOffloadSettingData).findFirst().orElse(null);
                    Msvm_EthernetSwitchPortOffloadSettingData targetPortOffload =
                            (Msvm_EthernetSwitchPortOffloadSettingData) target.getAdditionalSettingData(connectionId).stream()
                                    .filter(val -> val instanceof Msvm_EthernetSwitchPortOffloadSettingData).findFirst().orElse(null);
                    if (sourcePortOffload != null) {
                        if (targetPortOffload == null) {
                            targetPortOffload = new Msvm_EthernetSwitchPortOffloadSettingData();
                            addedSettings.add(targetPortOffload);
                        } else {
                            modifiedSettings.add(targetPortOffload);
                        }
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.SETTING_ATTRIBUTES) {
                            Attribute.replicateIfNeeded(attribute, sourcePortOffload, null, targetPortOffload, ticket);
                        }
                    }
                    if (!modifiedSettings.isEmpty()) {
                        vms.modifyFeatureSettings(modifiedSettings.toArray(new CIM_SettingData[0]));
                    }
                    modifiedSettings.clear();
                    if (!addedSettings.isEmpty()) {
                        vms.addFeatureSettings(InstanceId.fromInstanceId(connectionId), addedSettings.toArray(new CIM_SettingData[0]));
                    }
                    addedSettings.clear();
                }
            } catch (HypervException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, "Failed to patch ethernet connection", ex);
            }
            return target.getInstanceId().getInstanceId();
        } catch (HypervException ex) {
            // A target defined in this run is deleted together with the new disks; for a target
            // handed in through the ticket only the newly created disk files are deleted.
            if (null != target && null == ticket.getVm()) {
                try {
                    delete(target.getInstanceId().getInstanceId(), disksCleanup, service);
                } catch (ActionException ignore) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore);
                }
            } else {
                for (String disk : disksCleanup) {
                    try {
                        Msvm_ImageManagementService.deleteVirtualHardDisk(service.getConnection(), disk);
                    } catch (HypervException ignore) {
                        PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ignore);
                    }
                }
            }
            throw HypervActionException.translateHypervException(ex);
        }
    }

    /**
     * Same reconciliation as replicate with a backup message as the source: the device tree comes
     * from the backup, replicateBaseFromBackup aligns base settings, child devices are matched
     * through backup parent IDs and disk tickets are keyed by the backup's disk UUID. A failure
     * deletes a newly created target with its new disks, or only the new disks when the target
     * came from the ticket. Returns the target's instance ID.
     */
    public static String replicateVmFromBackup(
            HypervBackup.Vm backup, OperationTicket ticket, HypervService service
    ) throws ActionException {
        boolean passed = true;
        Msvm_ComputerSystem target = null;
        ArrayList<String> disksCleanup = new ArrayList<>();
        try {
            Msvm_VirtualSystemManagementService vms = service.getVirtualSystemManagementService();

            // building device tree
            ticket.setDeviceTree(buildDeviceTreeFromBackup(backup.getDevicesList()));

            // replicating VM base
            target = replicateBaseFromBackup(vms, backup, ticket, service);

            // build topology tree for target vm
            List<? extends CIM_ResourceAllocationSettingData> targetDevices =
                    target.getAllResourceAllocationSettingData();
            Map<String, List<String>> targetTree = buildDeviceTree(targetDevices);

            // operations lists
            ArrayList<ManagedReference> removed = new ArrayList<>();
            ArrayList<CIM_ResourceAllocationSettingData> added = new ArrayList<>();
            ArrayList<CIM_ResourceAllocationSettingData> modified = new ArrayList<>();

            // map source controllers (initial set)
            int controllerTargetIndex = 3;
            // Same slot layout as in restore: IDE by address in slots 0 and 1, diskette in slot 2,
            // SCSI from slot 3 in backup order.
            String[] controllers = new String[backup.getDevicesCount()];
            ArrayList<String> nics = new ArrayList<>();

            // index of added target device -> source network connection
            HashMap<Integer, HypervBackup.Vm.Resource> sourceConnections = new HashMap<>();
            // Backup NIC IDs are collected in order so the n-th target NIC can be paired with the
            // n-th backup NIC.
            for (HypervBackup.Vm.Resource deviceBackup: backup.getDevicesList()) {
                // map controllers
                if (5 == deviceBackup.getResourceType()) {
                    Integer address = Integer.parseInt(deviceBackup.getAddress());
                    controllers[address] = deviceBackup.getInstanceId();
                } else if (1 == deviceBackup.getResourceType()
                        && "Microsoft:Hyper-V:Virtual Diskette Controller".equals(deviceBackup.getOtherResourceType())) {
                    controllers[2] = deviceBackup.getInstanceId();
                } else if (6 == deviceBackup.getResourceType()) {
                    controllers[controllerTargetIndex++] = deviceBackup.getInstanceId();
                } else if (10 == deviceBackup.getResourceType()) {
                    nics.add(deviceBackup.getInstanceId());
                }
            }

            // map controllers (target set) - find controllers mapping
            int nicTargetIndex = 0;
            controllerTargetIndex = 3;
            HashMap<String, Pair<String, String>> parentsMapping = new HashMap<>();
            // Target controllers and NICs are paired with the backup slots the same way as in
            // restore; an IDE controller at an address with no backup controller stays unmapped.
            for (CIM_ResourceAllocationSettingData dev : target.getAllResourceAllocationSettingData()) {
                if (5 == dev.getResourceType()) {
                    Integer address = Integer.parseInt(dev.getAddress());
                    if (null != controllers[address])
                        parentsMapping.put(controllers[address], Pair.of(dev.getInstanceID(), dev.getClass().getSimpleName()));
                } else if (6 == dev.getResourceType()) {
                    parentsMapping.put(controllers[controllerTargetIndex], Pair.of(dev.getInstanceID(), dev.getClass().getSimpleName()));
                    controllerTargetIndex++;
                } else if (1 == dev.getResourceType()
                        && "Microsoft:Hyper-V:Virtual Diskette Controller".equals(dev.getOtherResourceType())) {
                    if (null != controllers[2]) {
                        parentsMapping.put(controllers[2], Pair.of(dev.getInstanceID(), dev.getClass().getSimpleName()));
                    }
                } else if (10 == dev.getResourceType()) {
                    parentsMapping.put(nics.get(nicTargetIndex++), Pair.of(dev.getInstanceID(), dev.getClass().getSimpleName()));
                }
            }

            // add/remove devices (base)
            int nId = 0;
            // The counter nId counts objects appended to added, so sourceConnections keys line up
            // with the add result.
            for (HypervBackup.Vm.Resource deviceBackup : backup.getDevicesList()) {
                String parentInstanceId = deviceBackup.getParent();
                if (null == parentInstanceId || parentInstanceId.isEmpty()) {
                    continue;
                }

                HypervBackup.Vm.Resource deviceBackupParent = backup.getDevicesList().stream()
                        .filter(val -> parentInstanceId.equals(val.getInstanceId()))
                        .findFirst().orElse(null);
                if (null == deviceBackupParent) {
                    continue;
                }

                // The parent's ordinal among backup devices of its key picks the target parent at
                // the same ordinal in targetTree.
                String parentClass = Vm.deviceKey(deviceBackupParent);
                int parentId = ticket.findDevice(parentClass, parentInstanceId);
                // Supplies only the parent's class name for references; the target parent ID comes
                // from the ordinal lookup.
                Pair<String, String> parent = parentsMapping.get(deviceBackup.getParent());

                if (15 == deviceBackup.getResourceType()
                        || 16 == deviceBackup.getResourceType()) {
                    if (false == targetTree.containsKey(parentClass) || parentId >= targetTree.get(parentClass).size()) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing parent device");
                    }

                    String targetParent = targetTree.get(parentClass).get(parentId);
                    CIM_ResourceAllocationSettingData targetDrive = Vm.findByParent(targetParent, deviceBackup.getAddressOnParent(), targetDevices);
                    if (null != targetDrive && false == targetDrive.getResourceType().equals(deviceBackup.getResourceType())) {
                        removed.add(service.newReference(targetDrive.getClass().getSimpleName(), targetDrive.getInstanceID()));
                        targetDrive = null;
                    }

                    if (null == targetDrive) {
                        // A missing or replaced drive is re-created from the stored class name and
                        // filled from the backup.
                        targetDrive = (CIM_ResourceAllocationSettingData) Class.forName(deviceBackup.getType()).newInstance();
                        Vm.restore(deviceBackup, targetDrive, ticket);
                        targetDrive.setParent(service.parentReference("http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", parent.getRight(), targetParent));
                        added.add(targetDrive);
                        nId++;
                    }
                }
                else if (33 == deviceBackup.getResourceType()) {
                    // Network adapter connections
                    if (false == targetTree.containsKey(parentClass)
                            || parentId >= targetTree.get(parentClass).size()) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing parent device");
                    }

                    // findout connection and host resource
                    String mac = backup.getDevicesList().stream()
                            .filter(val -> deviceBackup.getParent().equals(val.getInstanceId()))
                            .map(HypervBackup.Vm.Resource::getAddress)
                            .findFirst().orElse(null);
                    // The connection's MAC is the parent NIC's address in the backup, normalized
                    // before the map lookup.
                    mac = StringUtils.macAddress(mac);

                    Msvm_VirtualEthernetSwitchSettingData targetNetworkSetting = null;
                    if (null != ticket.getNicsMap().get(mac)) {
                        try {
                            targetNetworkSetting =
                                    SerializationHelper.deserialize(Msvm_VirtualEthernetSwitchSettingData.class,
                                            service.newReference(Msvm_VirtualEthernetSwitchSettingData.class.getSimpleName(), ticket.getNicsMap().get(mac)).get(),
                                            DeserializeContext.create(service.getConnection()));
                        } catch (Exception e) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV,
                                    "Failed to get EthernetSwitch " + ticket.getNicsMap().get(mac), e);
                            continue;
                        }
                    }

                    String targetParent = targetTree.get(parentClass).get(parentId);
                    CIM_ResourceAllocationSettingData targetConnection = Vm.findByParent(targetParent, null, targetDevices);

                    if (null != targetConnection) {
                        // An existing connection is modified unless it already points at the
                        // chosen switch.
                        if (targetConnection.getHostResource() == null || targetNetworkSetting == null ||
                                !targetNetworkSetting.getVirtualSystemIdentifier().equals(StringUtils.extractParentName(targetConnection.getHostResource()[0]))) {
                            modified.add(targetConnection);
                        } else {
                            continue;
                        }
                    } else {
                        targetConnection = service.getEthernetPortAllocationTemplate();
                        targetConnection.setParent(service.parentReference("http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/",
                                parent.getRight(), targetParent));
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                            Attribute.replicateByBackupIfNeeded(attribute, deviceBackup, targetConnection, targetConnection, ticket);
                        }
                        added.add(targetConnection);
                        sourceConnections.put(nId++, deviceBackup);
                        if (targetConnection instanceof Msvm_EthernetPortAllocationSettingData) {
                            ((Msvm_EthernetPortAllocationSettingData)targetConnection).setEnabledState(2);
                        }
                    }

                    // This runs after targetConnection was placed in added or modified. Those lists hold
                    // the same object, so the host resource and state set here still reach the add
                    // or modify call.
                    if (targetNetworkSetting != null) {
                        targetConnection.setHostResource(service.parentReferenceByName(HypervTypes.HYPERV_TYPE.MSVM_VIRTUAL_ETHERNET_SWITCH,
                                targetNetworkSetting.getVirtualSystemIdentifier()));
                        ((Msvm_EthernetPortAllocationSettingData)targetConnection).setEnabledState(2);
                    }
                    else {
                        if (targetConnection.getHostResource() != null) {
                            targetConnection.clearHostResource();
                        }
                        ((Msvm_EthernetPortAllocationSettingData)targetConnection).setEnabledState(3);
                    }
                } else if (17 == deviceBackup.getResourceType()) {
                    if (false == targetTree.containsKey(parentClass)
                            || parentId >= targetTree.get(parentClass).size()) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing parent device");
                    }

                    String address = deviceBackup.getAddressOnParent();
                    CIM_ResourceAllocationSettingData targetDrive = null;
                    String targetParent = null;

                    if (null != targetTree.get(parentClass)) {
                        targetParent = targetTree.get(parentClass).get(parentId);
                        targetDrive = Vm.findByParent(targetParent, address, targetDevices);
                    }

                    // A drive whose label is not in the disk map must not exist on the target, so
                    // a present one is removed with its storage.
                    if (false == ticket.getDisksMap().containsKey(deviceBackup.getLabel())) {
                        // Disk shouldn't exist on destination
                        if (null == targetDrive)
                            continue;

                        Msvm_StorageAllocationSettingData resource = (Msvm_StorageAllocationSettingData)
                                Vm.findByParent(targetDrive.getInstanceID(), null, targetDevices);
                        if (null != resource) {
                            removed.add(service.newReference(resource.getClass().getSimpleName(), resource.getInstanceID()));
                        }

                        removed.add(service.newReference(targetDrive.getClass().getSimpleName(), targetDrive.getInstanceID()));
                    } else {
                        // Disk should exist on destination
                        if (null == targetDrive) {
                            targetDrive = service.getDiskResourceTemplate();
                            for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                                Attribute.replicateByBackupIfNeeded(attribute, deviceBackup, targetDrive, targetDrive, ticket);
                            }
                            targetDrive.setParent(service.parentReference("http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", parent.getRight(), targetParent));
                            added.add(targetDrive);
                            nId++;
                        } else {
                            // The backup storage under this drive supplies disk UUID and capacity;
                            // tickets in this path use the UUID as both key and base file name, so
                            // a different base name also forces a rebuild.
                            HypervBackup.Vm.Resource backing = backup.getDevicesList().stream()
                                    .filter(val -> 31 == val.getResourceType() && val.getParent().equals(deviceBackup.getInstanceId()))
                                    .findFirst().orElse(null);
                            DiskTicket disk = ticket.getDisksTickets().get(backing.getDiskUuid());
                            if (null != disk &&
                                    (disk.getCapacity() != backing.getDiskCapacity() || !disk.getBaseFileName().equals(backing.getDiskUuid()))) {
                                // force disk rebuild
                                Msvm_StorageAllocationSettingData resource = (Msvm_StorageAllocationSettingData)
                                        Vm.findByParent(targetDrive.getInstanceID(), null, targetDevices);
                                if (null != resource)
                                    removed.add(service.newReference(resource.getClass().getSimpleName(), resource.getInstanceID()));
                                disk.setTargetBaseFileName(null).setForceRebuild(true);
                            }
                        }
                    }
                }
            }

            // apply device changes
            boolean refresh = false;
            // Changes are sent in the same order as in replicate: removals, additions, then
            // modifications.
            ManagedReference[] addedTargetDevices = null;
            if (false == removed.isEmpty()) {
                vms.removeResourceSettings(removed.toArray(new ManagedReference[0]));
                removed.clear();
                refresh = true;
            }

            if (false == added.isEmpty()) {
                addedTargetDevices = vms.addResourceSettings(target.getInstanceId().getInstanceId(),
                                        added.toArray(new CIM_ResourceAllocationSettingData[0]));
                added.clear();
                refresh = true;
            }

            if (false == modified.isEmpty()) {
                vms.modifyResourceSettings(modified.toArray(new CIM_ResourceAllocationSettingData[0]));
                modified.clear();
                refresh = true;
            }

            if (refresh)
                targetDevices = target.getAllResourceAllocationSettingData();

            // Now map backup disks with target drives and create missing virtual disks
            Msvm_ImageManagementService ims = service.getImageManagementService();
            // Second pass over backup drives after the changes: each drive present on the target
            // gets a ticket and either reuses matching storage or receives a newly created disk.
            for (HypervBackup.Vm.Resource device: backup.getDevicesList()) {
                if (17 == device.getResourceType()) {
                    String parentInstanceId = device.getParent();
                    if (null == parentInstanceId || parentInstanceId.isEmpty()) {
                        continue;
                    }

                    HypervBackup.Vm.Resource parentDevice = backup.getDevicesList().stream()
                            .filter(val -> parentInstanceId.equals(val.getInstanceId()))
                            .findFirst().orElse(null);
                    if (null == parentDevice) {
                        continue;
                    }

                    String parentClass = Vm.deviceKey(parentDevice);
                    int parentId = ticket.findDevice(parentClass, parentInstanceId);

                    if (false == targetTree.containsKey(parentClass) || parentId >= targetTree.get(parentClass).size()) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Missing parent device");
                    }

                    String address = device.getAddressOnParent();
                    String targetParent = targetTree.get(parentClass).get(parentId);
                    CIM_ResourceAllocationSettingData targetDrive = Vm.findByParent(targetParent, address, targetDevices);

                    if (null == targetDrive) {
                        // no drive at this address on target
                        continue;
                    }

                    // reference data to true virtual disk
                    Msvm_StorageAllocationSettingData resource = (Msvm_StorageAllocationSettingData)
                            Vm.findByParent(targetDrive.getInstanceID(), null, targetDevices);

                    HypervBackup.Vm.Resource dd = backup.getDevicesList().stream()
                            .filter(val -> 31 == val.getResourceType() && val.getParent().equals(device.getInstanceId()))
                            .findFirst().orElse(null);

                    DiskTicket disk = ticket.getDisksTickets().get(dd.getDiskUuid());
                    // With no ticket under the UUID, exactly one ticket with the same base file
                    // UUID is re-keyed: removed under its base file name, then stored with base
                    // name and UUID both set to the backup disk UUID.
                    if (null == disk && null != dd.getDiskUuid()) {
                        // remap disk ticket found by its base file uuid
                        List<DiskTicket> find1 = ticket.getDisksTickets().values().stream()
                                .filter(val -> dd.getDiskUuid().equals(val.getBaseFileUuid()))
                                .collect(Collectors.toList());
                        if (find1.size() == 1) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "{0}: Remapping disk {0} -> {1}", find1.get(0).getBaseFileName(), dd.getDiskUuid());
                            disk = find1.get(0);

                            ticket.getDisksTickets().remove(disk.getBaseFileName());
                            disk.setBaseFileName(dd.getDiskUuid());
                            disk.setUuid(dd.getDiskUuid());
                            ticket.getDisksTickets().put(dd.getDiskUuid(), disk);
                        }
                    }

                    if (null == disk) {
                        // A new ticket uses the disk UUID as its ID and its base file name.
                        disk = new DiskTicket().setUuid(dd.getDiskUuid()).setBaseFileName(dd.getDiskUuid());
                        ticket.getDisksTickets().put(dd.getDiskUuid(), disk);
                    }
                    disk.setCapacity(dd.getDiskCapacity());

                    if (null != resource) {
                        Msvm_VirtualHardDiskSettingData root = Vm.extractBaseDisk(target, resource);
                        long size = Vm.extractDiskSize(target, resource);
                        // A size mismatch drops the storage and forces a rebuild; otherwise the
                        // target base file is reused.
                        if (size != disk.getCapacity()) {
                            // size differs: drop the storage and rebuild the disk
                            removed.add(service.newReference(resource.getClass().getSimpleName(), resource.getInstanceID()));
                            resource = null;
                            disk.setTargetBaseFileName(null).setForceRebuild(true);
                        } else {
                            disk.setTargetBaseFileName(root.getPath());
                        }
                    }

                    if (null == resource) {
                        // The folder comes from the disk map by drive label.
                        String diskDestination = ticket.getDisksMap().get(device.getLabel());

                        Msvm_VirtualHardDiskSettingData vhd = new Msvm_VirtualHardDiskSettingData();
                        vhd.setElementName(StringUtils.buildDiskName(UUID.randomUUID().toString(), 2 == dd.getDiskFormat()))
                                .setPath(diskDestination + "\\" + vhd.getElementName())
                                .setFormat(dd.getDiskFormat())
                                .setType(dd.getDiskType())
                                .setMaxInternalSize(BigInteger.valueOf(dd.getDiskCapacity()));

                        if (dd.hasLogicalSectorSize()) {
                            vhd.setLogicalSectorSize(dd.getLogicalSectorSize());
                        }
                        if (dd.hasPhysicalSectorSize()) {
                            vhd.setPhysicalSectorSize(dd.getPhysicalSectorSize());
                        }

                        if (ticket.forceThinDisks()) {
                            vhd.setType(3);
                        }

                        ims.createVirtualHardDisk(vhd, ticket.getStopToken() == null ? null : ticket.getStopToken()::getStopFlag);
                        disksCleanup.add(vhd.getPath());

                        resource = service.getDiskStorageTemplate();
                        resource.setHostResource(vhd.getPath())
                                .setParent(service.parentReference(
                                        HypervTypes.HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA, targetDrive.getInstanceID()));

                        added.add(resource);
                        disk.setTargetBaseFileName(vhd.getPath());
                    }

                    disk.setLatestFileName(resource.getHostResource()[0]).setParent(targetParent).setAddressOnParent(address)
                            .setBaseFileUuid(dd.getDiskUuid());
                    disk.setTargetLatestFileName(resource.getHostResource()[0]);
                }
            }

            if (false == removed.isEmpty()) {
                vms.removeResourceSettings(removed.toArray(new ManagedReference[0]));
            }

            if (false == added.isEmpty()) {
                vms.addResourceSettings(target.getInstanceId().getInstanceId(),
                                        added.toArray(new CIM_ResourceAllocationSettingData[0]));
            }
            added.clear(); removed.clear();

            try {
                // patch boot order
                if (backup.getConfig().getBootSourceOrderCount() > 0) {
                    // Working copy of the backup order used to find each entry's own counterpart;
                    // an entry is removed from it once matched on the target.
                    List<HypervBackup.Vm.Setting> nBootSequence = new ArrayList<>(backup.getConfig().getBootSourceOrderList());
                    List<Msvm_BootSourceSettingData> boss = target.getBootSourceSettingData();

                    ArrayList<String> order = new ArrayList<>(nBootSequence.size());
                    ArrayList<Msvm_BootSourceSettingData> nBootSet = new ArrayList<>();
                    for (HypervBackup.Vm.Setting boot : backup.getConfig().getBootSourceOrderList()) {
                        String[] pp = boot.getFirmwareDevicePath().split("/|\\\\");
                        HypervBackup.Vm.Setting local = nBootSequence.stream()
                                .filter(val -> val.getBootSourceType() == boot.getBootSourceType() &&
                                        val.getFirmwareDevicePath().endsWith(pp[pp.length - 1]))
                                .findFirst().orElse(null);
                        Msvm_BootSourceSettingData remote = boss.stream()
                                .filter(val -> val.getBootSourceType().equals(boot.getBootSourceType()) &&
                                        val.getFirmwareDevicePath().endsWith(pp[pp.length - 1]))
                                .findFirst().orElse(null);
                        if (null != remote) {
                            if (false == order.contains(remote.getInstanceID())) {
                                order.add(remote.getInstanceID());
                            }
                            nBootSequence.remove(local);
                        } else if (3 == local.getBootSourceType()) {
                            Msvm_BootSourceSettingData setting = new Msvm_BootSourceSettingData();
                            for (Attribute.HypervAttributeDescriptor attribute: Attribute.SETTING_ATTRIBUTES) {
                                Attribute.replicateByBackupIfNeeded(attribute, local, setting, setting, ticket);
                            }
                            nBootSet.add(setting);
                            order.add(null);
                        }
                    }

                    ManagedReference[] addedSources = null;
                    String vmGeneration = backup.getConfig().getVirtualSystemSubType();
                    if (false == nBootSet.isEmpty()) {
                        try {
                            addedSources = vms.addBootSourceSettings(target.getInstanceId().getInstanceId(),
                                    nBootSet.toArray(new Msvm_BootSourceSettingData[0]));
                        } catch (intel.management.wsman.core.exception.HypervException e) {
                            String hyperVersion = service.getHypervHostService().getHypervVersion().getVersionString();
                            PluginInfoService.getService().error(PluginInfoService.Component.HYPERV,
                                    "Add boot source setting method is not suppported for Hyperv server version : " + hyperVersion, e);
                            warnIfFailedPatchBootOrder(ticket.getEventListener(), hyperVersion, vmGeneration);
                            throw new intel.management.wsman.core.exception.HypervException(e);
                        }
                        for (int i = 0; i < addedSources.length; i++) {
                            for (int j = 0; j < order.size(); j++) {
                                if (null == order.get(j)) {
                                    order.set(j, (String) addedSources[i].getSelectorValue("InstanceID"));
                                    break;
                                }
                            }
                        }
                    }

                    // The patched order is built from the target's current boot order as in
                    // replicate; an unknown expected ID raises INTERNAL_ERROR.
                    String[] sequence = target.getVirtualSystemSettingData().getBootSourceOrder();

                    String[] nSequence = new String[sequence.length];
                    int index = 0;
                    for (String id : order) {
                        for (int i = 0; i < sequence.length; i++) {
                            if (StringUtils.extractReferenceId(sequence[i]).equals(id)) {
                                nSequence[index] = sequence[i];
                                break;
                            }
                        }
                        if (null == nSequence[index]) {
                            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                        }
                        index++;
                    }

                    modifyBootSourceOrderIfNeeded(target, vms, sequence, nSequence);
                }
            } catch (HypervException e) {
                PluginInfoService.getService().error(PluginInfoService.Component.HYPERV,
                        "Failed to patch boot source order", e);
            }

            try {
                ArrayList<CIM_SettingData> nSettingDatas = new ArrayList<>();
                ArrayList<CIM_SettingData> mSettingDatas = new ArrayList<>();

                // For each connection added in this run, backup settings update the existing
                // object of the same class or create a new one.
                for (int id : sourceConnections.keySet()) {
                    HypervBackup.Vm.Resource connection = sourceConnections.get(id);
                    String allocationData = (String) addedTargetDevices[id].getSelectorValue("InstanceID");

                    List<? extends CIM_SettingData> settings = target.getAdditionalSettingData(allocationData);
                    for (int i = 0; i < connection.getSettingsCount(); i++) {
                        HypervBackup.Vm.Setting setting = connection.getSettings(i);
                        CIM_SettingData local = settings.stream()
                                .filter(val -> val.getClass().getName().equals(setting.getType()))
                                .findFirst().orElse(null);
                        if (null != local)
                            mSettingDatas.add(local);
                        else {
                            local = (CIM_SettingData) Class.forName(setting.getType()).newInstance();
                            nSettingDatas.add(local);
                        }
                        for (Attribute.HypervAttributeDescriptor attribute: Attribute.SETTING_ATTRIBUTES) {
                            Attribute.replicateByBackupIfNeeded(attribute, setting, local, local, ticket);
                        }
                    }
                    if (false == mSettingDatas.isEmpty())
                        vms.modifyFeatureSettings(mSettingDatas.toArray(new CIM_SettingData[0]));
                    mSettingDatas.clear();

                    if (false == nSettingDatas.isEmpty())
                        vms.addFeatureSettings(InstanceId.fromInstanceId(allocationData),
                                nSettingDatas.toArray(new CIM_SettingData[0]));
                    nSettingDatas.clear();
                }
            } catch (HypervException e) {
                PluginInfoService.getService().error(PluginInfoService.Component.HYPERV,
                        "Failed to patch ethernet settings", e);
            }

            return target.getInstanceId().getInstanceId();
        } catch (intel.management.wsman.core.exception.HypervException e) {
            passed = false;
            throw HypervActionException.translateHypervException(e);
        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
            passed = false;
            throw HypervActionException.translateHypervException(e);
        } finally {
            // Cleanup runs only when a host or reflection exception cleared passed; a normal
            // return leaves passed true.
            if (false == passed) {
                if (null != target && null == ticket.getVm()) {
                    try {
                        delete(target.getInstanceId().getInstanceId(), disksCleanup, service);
                    } catch (ActionException ignore) { PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore); }
                } else {
                    for (String path : disksCleanup) {
                        try {
                            Msvm_ImageManagementService.deleteVirtualHardDisk(service.getConnection(), path);
                        } catch (intel.management.wsman.core.exception.HypervException ignore) {PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ignore); }
                    }
                }
            }
        }
    }

    /**
     * Backup-driven counterpart of replicateBase: defines a new VM or upgrades and updates an
     * existing one from the backup config, then aligns memory, CPUs, top-level devices, disk
     * controllers and NICs with the backup's devices. Unlike replicateBase, top-level additions
     * are sent right after their pass, while removals are sent at the end.
     */
    private static Msvm_ComputerSystem replicateBaseFromBackup(Msvm_VirtualSystemManagementService vms,
            HypervBackup.Vm backup, OperationTicket ticket, HypervService service)
            throws HypervException, ActionException {

        Msvm_ComputerSystem target = ticket.getVm();
        Msvm_VirtualSystemSettingData config = new Msvm_VirtualSystemSettingData();
        // Version string of the backed-up VM, compared with the target's version before any
        // settings are copied.
        String vmxVersion = backup.getConfig().getVersion();

        if (ticket.getName().length() >= 100) {
            throw new HypervActionException(HypervActionException.HypervFailureReason.NAME_TOO_LONG);
        }

        ticket.setApiVersion(service.extractVersion());

        try {
            // A new VM gets the backup's attributes with both the source and destination arguments
            // set to the new config.
            if (null == target) {
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_ONLY_ATTRIBUTES) {
                     Attribute.replicateByBackupIfNeeded(attribute, backup.getConfig(), config, config, ticket);
                }
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_SNAPSHOT_ATTRIBUTES) {
                     Attribute.replicateByBackupIfNeeded(attribute, backup.getConfig(), config, config, ticket);
                }

                config.setElementName(ticket.getName())
                        .setConfigurationDataRoot(ticket.getConfigPath());

                if (null == config.getVirtualSystemSubType()
                        || "Microsoft:Hyper-V:SubType:1".equals(
                        config.getVirtualSystemSubType())) {
                    config.setNetworkBootPreferredProtocol(null);
                }
                if (isDynamicMemoryEnabled(backup)) {
                    config.setVirtualNumaEnabled(false);
                }

                // A fresh management service is fetched before the VM is defined.
                vms = service.getVirtualSystemManagementService();
                target = vms.defineSystem(config, null);

            } else {

                Msvm_VirtualSystemSettingData targetConfig = target.getVirtualSystemSettingData();
                // The versions are compared part by part as numbers. The target is upgraded first
                // when its version is lower.
                if (VersionComparator.compare(targetConfig.getVersion(), vmxVersion) < 0) {
                    // The upgraded settings object is then used as the reference for the attribute
                    // comparison below.
                    targetConfig = upgradeVm(vms, service, vmxVersion, targetConfig);
                }

                // The name counts as a difference too, so a renamed target always receives the
                // settings update.
                boolean isSame = ticket.getName().equals(target.getElementName());
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_ONLY_ATTRIBUTES) {
                    isSame = Attribute.replicateByBackupIfNeeded(attribute, backup.getConfig(), targetConfig, config, ticket)
                            && isSame;
                }
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.VM_SNAPSHOT_ATTRIBUTES) {
                    isSame = Attribute.replicateByBackupIfNeeded(attribute, backup.getConfig(), targetConfig, config, ticket)
                            && isSame;
                }

                if (null == config.getVirtualSystemSubType()
                        || "Microsoft:Hyper-V:SubType:1".equals(
                        config.getVirtualSystemSubType())) {
                    config.setNetworkBootPreferredProtocol(null);
                }

                // Same NUMA rule as replicateBase, with the backup's memory resource as the
                // source.
                final boolean isVirtualNumaEnabled = config.getVirtualNumaEnabled() != null && config.getVirtualNumaEnabled();
                if (isVirtualNumaEnabled && isDynamicMemoryEnabled(backup)) {
                    config.setVirtualNumaEnabled(false);
                    isSame = false;
                } else if (isVirtualNumaEnabled
                        && isDynamicMemoryEnabled(target.getAllResourceAllocationSettingData())) {
                    disableVirtualMemoryOnTargetVm(target, vms);
                }

                if (false == isSame) {
                    vms.modifySystemSettings(config.setInstanceID(target.getInstanceId().getInstanceId())
                        .setElementName(ticket.getName()));
                }
            }

            ArrayList<CIM_ResourceAllocationSettingData> added = new ArrayList<>();
            ArrayList<CIM_ResourceAllocationSettingData> modified = new ArrayList<>();
            ArrayList<ManagedReference> removed = new ArrayList<>();
            List<? extends CIM_ResourceAllocationSettingData> targetDevices = target.getAllResourceAllocationSettingData();
            Map<String, List<String>> targetTree = buildDeviceTree(targetDevices);
            CIM_ResourceAllocationSettingData settings;
            List<? extends CIM_ResourceAllocationSettingData> details;


            settings = targetDevices.stream()
                    .filter(device -> 4 ==
                            device.getResourceType().intValue())
                    .findFirst()
                    .orElse(null);
            // The backup's memory attributes are compared against the target's memory object and
            // applied in place when they differ.
            if (null != settings) {
                boolean isSame = true;
                HypervBackup.Vm.Resource memory = backup.getDevicesList().stream()
                        .filter(device -> 4 == device.getResourceType())
                        .findFirst()
                        .orElse(null);
                for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                    isSame = Attribute.replicateByBackupIfNeeded(attribute, memory, settings, settings, ticket) && isSame;
                }
                if (false == isSame) {
                    modified.add(settings);
                }
            }


            details = targetDevices.stream()
                    .filter(device -> 3 == device.getResourceType().intValue())
                    .collect(Collectors.toList());
            List<HypervBackup.Vm.Resource> cpus = backup.getDevicesList().stream()
                                .filter(device -> 3 == device.getResourceType())
                                .collect(Collectors.toList());
            ArrayList<CIM_ResourceAllocationSettingData> desiredCpus = new ArrayList<>();

            // Surplus target processors are trimmed from the end of the list, as in replicateBase.
            while (details.size() > cpus.size()) {
                settings = details.get(details.size() - 1);
                removed.add(service.newReference(settings.getClass().getSimpleName(), settings.getInstanceID()));
                details.remove(details.size() - 1);
            }

            int index = 0;
            for (HypervBackup.Vm.Resource cpu : cpus) {
                boolean isSame = true;
                if (index < details.size()) {
                    settings = details.get(index++);
                } else {
                    settings = service.getProcessorTemplate();
                    added.add(settings);
                }

                for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                    isSame = Attribute.replicateByBackupIfNeeded(attribute, cpu, settings, settings, ticket) && isSame;
                }

                if (false == isSame && false == added.contains(settings)) {
                    desiredCpus.add(settings);
                }
            }

            if (false == added.isEmpty()) {
                vms.addResourceSettings(target.getInstanceId().getInstanceId(), added.toArray(new CIM_ResourceAllocationSettingData[0]));
                added.clear();
            }
            if (false == modified.isEmpty()) {
                vms.modifyResourceSettings(modified.toArray(new CIM_ResourceAllocationSettingData[0]));
                modified.clear();
            }
            if (false == desiredCpus.isEmpty()) {
                assignDesiredCPUs(vms, ticket.getEventListener(), desiredCpus);
            }


            // Devices handled separately or always kept are not removed here
            for (CIM_ResourceAllocationSettingData device : targetDevices) {
                // Same kept types as in replicateBase; any other target device without a backup
                // device of the same key at the same ordinal is removed.
                if (4 == device.getResourceType().intValue()
                        || 3 == device.getResourceType().intValue()
                        || 5 == device.getResourceType().intValue()
                        || 6 == device.getResourceType().intValue()
                        || 15 == device.getResourceType().intValue()
                        || 16 == device.getResourceType().intValue()
                        || 18 == device.getResourceType().intValue()
                        || 17 == device.getResourceType().intValue()
                        || 31 == device.getResourceType().intValue()
                        || 10 == device.getResourceType().intValue()
                        || 33 == device.getResourceType().intValue()
                        || 13 == device.getResourceType().intValue()
                                && ( StringUtils.isKeyboard(device.getResourceSubType())
                                || StringUtils.isMouse(device.getResourceSubType()))
                        || 1 == device.getResourceType().intValue()
                                && ("Microsoft:Hyper-V:Guest Service Interface Component".equals(device.getOtherResourceType())
                                || "Microsoft:Hyper-V:Heartbeat Component".equals(device.getOtherResourceType())
                                || "Microsoft:Hyper-V:Key-Value Pair Exchange Component".equals(device.getOtherResourceType())
                                || "Microsoft:Hyper-V:Shutdown Component".equals(device.getOtherResourceType())
                                || "Microsoft:Hyper-V:Time Synchronization Component".equals(device.getOtherResourceType())
                                || "Microsoft:Hyper-V:VSS Component".equals(device.getOtherResourceType())
                                || "Microsoft:Hyper-V:Rdv Component".equals(device.getOtherResourceType()))) {
                    continue;
                }

                String deviceKey = deviceKey(device);
                if (null == ticket.getDevice(deviceKey,
                        targetTree.get(deviceKey).indexOf(device.getInstanceID()))) {
                    removed.add(service.newReference(device.getClass().getSimpleName(), device.getInstanceID()));
                }
            }


            for (HypervBackup.Vm.Resource device : backup.getDevicesList()) {
                // Children, memory, CPUs and NICs have their own passes; the synthetic keyboard is
                // skipped below the V2016 API level.
                if      (null != device.getParent() && false == device.getParent().isEmpty()
                        ||      4 == device.getResourceType()
                        ||      3 == device.getResourceType()
                        ||      10 == device.getResourceType()
                        || HypervJavaConstants.HYPERV_VERSION.V2016.ordinal() > service.extractVersion().ordinal()
                                && 13 == device.getResourceType()
                                && "Microsoft:Hyper-V:Synthetic Keyboard".equals(device.getResourceSubType())) {
                    continue;
                }

                if ("Microsoft:Hyper-V:Virtual Pci Express Port".equals(device.getResourceSubType())) {
                    PluginInfoService.getService().info(PluginInfoService.Component.HYPERV,
                        "Skipping Virtual PCI Express port..."
                    );
                    continue;
                }

                try {
                    String deviceKey = deviceKey(device);
                    index = ticket.findDevice(deviceKey, device.getInstanceId());
                    // A backup device at ordinal i is created from its stored class name only when
                    // the target has i or fewer devices of that key.
                    if (false == targetTree.containsKey(deviceKey) || index >= targetTree.get(deviceKey).size()) {
                        settings = (CIM_ResourceAllocationSettingData)Class.forName(
                                device.getType()).newInstance();
                        for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                            Attribute.replicateByBackupIfNeeded(attribute, device, settings, settings, ticket);
                        }
                        added.add(settings);
                    }
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
                    throw HypervActionException.translateHypervException(ex);
                }
            }

            // Top-level additions are sent now, before the controller and NIC removals.
            if (false == added.isEmpty()) {
                vms.addResourceSettings(target.getInstanceId().getInstanceId(),
                    added.toArray(new CIM_ResourceAllocationSettingData[0])
                );
            }
            added.clear();


            for (int i = 0; i < DISK_CONTROLLERS.length; i++) {
                int controllerType = DISK_CONTROLLERS[i];

                details = targetDevices.stream()
                            .filter(device -> controllerType == device.getResourceType().intValue())
                            .collect(Collectors.toList());
                for (index = 0; index < details.size(); index++) {
                    CIM_ResourceAllocationSettingData targetController = details.get(index);
                    String targetControllerId = targetController.getInstanceID();
                    List<? extends CIM_ResourceAllocationSettingData> targetDrives = targetDevices.stream()
                            .filter(val -> targetControllerId.equals(
                                    StringUtils.extractParentId(val.getParent())
                            ))
                            .collect(Collectors.toList());
                    String controllerId = ticket.getDevice(deviceKey(targetController), index);


                    // No backup controller at this ordinal: drives, their storage and the
                    // controller are removed, and affected disk tickets marked to skip.
                    if (null == controllerId) {
                        for (CIM_ResourceAllocationSettingData targetDrive : targetDrives) {
                            CIM_ResourceAllocationSettingData targetBacking = findByParent(
                                    targetDrive.getInstanceID(), null, targetDevices);
                            if (null != targetBacking) {
                                try {
                                    String targetBase = extractBaseDisk(target,
                                        (Msvm_StorageAllocationSettingData) targetBacking
                                    ).getPath();
                                    ticket.getDisksTickets()
                                            .values().stream()
                                            .filter(val -> targetBase.equals(val.getTargetBaseFileName()))
                                            .forEach(val -> val.setShouldSkip(true));
                                } catch (HypervException ignore) {
                                    // No action
                                }
                                removed.add(service.newReference(targetBacking.getClass().getSimpleName(),
                                        targetBacking.getInstanceID()));
                            }
                            removed.add(service.newReference(targetDrive.getClass().getSimpleName(),
                                    targetDrive.getInstanceID()));
                        }

                        removed.add(service.newReference(targetController.getClass().getSimpleName(),
                                targetControllerId));

                    } else {
                        for (CIM_ResourceAllocationSettingData targetDrive : targetDrives) {
                            // Looks for a backup device at the same address under the paired
                            // backup controller.
                            if (null == findByParentFromBackup(controllerId, targetDrive.getAddressOnParent(),
                                                         backup.getDevicesList())) {
                                CIM_ResourceAllocationSettingData targetBacking = findByParent(
                                        targetDrive.getInstanceID(), null, targetDevices);
                                if (null != targetBacking) {
                                    String targetBase = extractBaseDisk(target,
                                            (Msvm_StorageAllocationSettingData) targetBacking
                                    ).getPath();
                                    ticket.getDisksTickets()
                                            .values().stream()
                                            .filter(val -> targetBase.equals(val.getTargetBaseFileName()))
                                            .forEach(val -> val.setShouldSkip(true));
                                    removed.add(service.newReference(targetBacking.getClass().getSimpleName(),
                                            targetBacking.getInstanceID()));
                                }

                                removed.add(service.newReference(targetDrive.getClass().getSimpleName(),
                                        targetDrive.getInstanceID()));
                            }
                        }
                    }
                }
            }


            details = targetDevices.stream()
                        .filter(device -> 10
                                                == device.getResourceType().intValue())
                        .collect(Collectors.toList());
            // Target NICs with no backup NIC at the same ordinal are removed together with their
            // connection.
            for (index = 0; index < details.size(); index++) {
                CIM_ResourceAllocationSettingData targetNic = details.get(index);
                final String key = deviceKey(targetNic);
                if (null == ticket.getDevice(key, index)) {
                    CIM_ResourceAllocationSettingData targetConnection = findByParent(
                            targetNic.getInstanceID(), null, targetDevices);
                    if (null != targetConnection) {
                        removed.add(service.newReference(targetConnection.getClass().getSimpleName(),
                                targetConnection.getInstanceID()));
                    }
                    removed.add(service.newReference(targetNic.getClass().getSimpleName(),
                            targetNic.getInstanceID()));
                }
            }


            // Backup NICs are first turned into host objects so their class and key can be
            // compared with the target NICs.
            List<CIM_EthernetPortAllocationSettingData> restoredNics = new ArrayList<>();

            List<HypervBackup.Vm.Resource> ethernetDevices = backup.getDevicesList().stream()
                    .filter(device -> 10 == device.getResourceType())
                    .collect(Collectors.toList());

            for (HypervBackup.Vm.Resource ethernetDevice : ethernetDevices) {
                CIM_EthernetPortAllocationSettingData device = null;
                if (StringUtils.isSyntheticNic(ethernetDevice.getResourceSubType())) {
                    device = service.getSyntheticEthernetPortTemplate();
                } else {
                    device = service.getEmulatedEthernetPortTemplate();
                }

                restore(ethernetDevice, device, ticket);

                restoredNics.add(device);
            }

            details = restoredNics;
            for (index = 0; index < details.size(); index++) {
                CIM_ResourceAllocationSettingData backupDevice = details.get(index);

                String key = deviceKey(backupDevice);
                // A missing target NIC at this ordinal, or one of another class, is replaced.
                boolean replace = false == targetTree.containsKey(key) || index >= targetTree.get(key).size();

                if (false == replace) {
                    String targetDeviceId = targetTree.get(key).get(index);
                    String targetDeviceClassName = targetDevices.stream()
                            .filter(val -> targetDeviceId.equals(val.getInstanceID()))
                            .map(val -> val.getClass().getSimpleName())
                            .findFirst()
                            .orElse(null);

                    if (false == backupDevice.getClass().getSimpleName()
                            .equals(targetDeviceClassName)) {

                        CIM_ResourceAllocationSettingData targetConnection = findByParent(
                                targetDeviceId, null, targetDevices);
                        if (null != targetConnection) {
                            removed.add(service.newReference(targetConnection.getClass().getSimpleName(),
                                    targetConnection.getInstanceID()));
                        }
                        removed.add(service.newReference(targetDeviceClassName, targetDeviceId));
                        replace = true;
                    }
                }

                // A replacement is built from a fresh template and filled from the restored
                // object, not directly from the backup resource.
                if (replace) {
                    CIM_EthernetPortAllocationSettingData device = null;
                    if (StringUtils.isSyntheticNic(backupDevice.getResourceSubType())) {
                        device = service.getSyntheticEthernetPortTemplate();
                    } else {
                        device = service.getEmulatedEthernetPortTemplate();
                    }

                    for (Attribute.HypervAttributeDescriptor attribute : Attribute.RESOURCE_ATTRIBUTES) {
                        Attribute.replicateIfNeeded(attribute, backupDevice, device, device, ticket);
                    }
                    boolean forceStaticMac = true;
                    // A requested new MAC or an all-zero address means no fixed MAC. The address
                    // is cleared and the static MAC flag set false; otherwise the address is forced
                    // static.
                    if (ticket.shouldGenerateMac() || UNASSIGNED_MAC.equals(device.getAddress())) {
                        device.setAddress(null);
                        forceStaticMac = false;
                    }
                    if (device instanceof Msvm_SyntheticEthernetPortSettingData) {
                        ((Msvm_SyntheticEthernetPortSettingData) device).setStaticMacAddress(forceStaticMac);
                    } else {
                        ((Msvm_EmulatedEthernetPortSettingData) device).setStaticMacAddress(forceStaticMac);
                    }
                    added.add(device);
                }
            }

            if (false == removed.isEmpty()) {
                vms.removeResourceSettings(removed.toArray(new ManagedReference[0]));
            }
            if (false == added.isEmpty()) {
                vms.addResourceSettings(target.getInstanceId().getInstanceId(),
                        added.toArray(new CIM_ResourceAllocationSettingData[0]));
            }

            return target;

        } catch (ActionException | HypervException ex) {
            // Only a VM defined in this call is deleted on failure.
            if (null != target && null == ticket.getVm()) {
                try {
                    delete(target.getInstanceId().getInstanceId(), null, service);
                } catch (ActionException ignore) {
                    PluginInfoService.getService()
                            .warn(PluginInfoService.Component.HYPERV, ignore);
                }
            }
            throw ex;
        }
    }

    /**
     * Updates an existing VM in place: renames it when the ticket's name differs, optionally drops
     * static MACs, and points ports of NICs listed in the NIC map at their mapped switches. All
     * resource changes go out in one modify call.
     */
    public static void reconfig(final String vmId, final OperationTicket ticket, HypervService service)
            throws ActionException {
        try {
            final Msvm_VirtualSystemManagementService vms
                    = service.getVirtualSystemManagementService();
            final Msvm_ComputerSystem vm = service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));

            final Msvm_VirtualSystemSettingData config = vm.getVirtualSystemSettingData();
            if (false == config.getElementName().equals(ticket.getName())) {
                vms.modifySystemSettings(
                        new Msvm_VirtualSystemSettingData().setInstanceID(vmId).setElementName(ticket.getName()));
            }

            final HashMap<String, String> nics = new HashMap<>();
            ArrayList<CIM_ResourceAllocationSettingData> modified = new ArrayList<>();
            List<? extends CIM_ResourceAllocationSettingData> devices = vm.getAllResourceAllocationSettingData();
            for (CIM_ResourceAllocationSettingData device : devices) {
                // ethernet adapter
                if (10 == device.getResourceType().intValue()) {
                    String macAddress = device.getAddress();
                    // Recorded by NIC instance ID so the ports below can find their NIC through
                    // the parent reference.
                    if (ticket.getNicsMap().keySet().contains(macAddress)) {
                        nics.put(device.getInstanceID(), macAddress);
                    }

                    // With MAC generation requested every NIC loses its address and static MAC,
                    // whether or not it is in the NIC map.
                    if (ticket.shouldGenerateMac()) {
                        device.setAddress(null);
                        if (device instanceof Msvm_SyntheticEthernetPortSettingData) {
                            ((Msvm_SyntheticEthernetPortSettingData) device).setStaticMacAddress(false);
                        } else {
                            ((Msvm_EmulatedEthernetPortSettingData) device).setStaticMacAddress(false);
                        }
                        modified.add(device);
                    }
                }
            }

            for (CIM_ResourceAllocationSettingData device : devices) {
                // ethernet switch port
                if (33 == device.getResourceType().intValue()) {
                    String nic = StringUtils.extractParentId(device.getParent());
                    if (false == nics.containsKey(nic)) {
                        continue;
                    }

                    String network = ticket.getNicsMap().get(nics.get(nic));
                    final ManagedReference ref = service.newReference(
                            Msvm_VirtualEthernetSwitchSettingData.class.getSimpleName(), network);
                    final Msvm_VirtualEthernetSwitchSettingData settings = SerializationHelper.deserialize(
                            Msvm_VirtualEthernetSwitchSettingData.class, ref.get(),
                            DeserializeContext.create(service.getConnection()));

                    final String parentRef = service.parentReferenceByName(HypervTypes.HYPERV_TYPE.MSVM_VIRTUAL_ETHERNET_SWITCH,
                            settings.getVirtualSystemIdentifier());
                    // Only ports whose host resource differs from the mapped switch are modified.
                    if (false == parentRef.equals(device.getHostResource()[0])) {
                        device.setHostResource(parentRef);
                        modified.add(device);
                    }
                }
            }

            if (false == modified.isEmpty()) {
                vms.modifyResourceSettings(modified.toArray(new CIM_ResourceAllocationSettingData[0]));
            }
        } catch (InstanceConstructionException | WsmanException | InterruptedException | HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    /**
     * Hot-adds each given virtual disk file to the VM: a new disk drive at the first free slot of
     * a SCSI controller, then a storage extent under it pointing at the file. Returns each file
     * path mapped to the device name from DiskAttachIterator. On failure every drive and extent
     * added by this call is removed again.
     */
    public static HashMap<String, String> attach(
            final String vmId, final List<String> disks, HypervService service) throws ActionException {
        boolean success = true;
        // Two references per disk: the drive and its storage extent.
        ArrayList<ManagedReference> cleanup = new ArrayList<>(disks.size() * 2);
        Msvm_VirtualSystemManagementService vms = null;
        try {
            final Msvm_ComputerSystem vm = service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
            List<Msvm_ResourceAllocationSettingData> devices = vm.getResourceAllocationSettingData();
            // Insertion order keeps controllers in the order the VM lists them, so earlier
            // controllers fill first; ScsiController does not override equals, so each object is
            // kept.
            LinkedHashSet<ScsiController> controllers = new LinkedHashSet<>();
            devices.stream()
                    .filter(device -> 6 == device.getResourceType().intValue())
                    .forEach(device -> {
                        controllers.add(new ScsiController(device.getInstanceID()));
                    });

            if (controllers.size() == 0) {
                PluginInfoService.getService().error(PluginInfoService.Component.HYPERV,
                        "Trasnporter without SCSI Controllers");
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }

            // Counts every disk drive of the VM, on any controller, and shifts the first device
            // letter by that number.
            int disksCount = 0;
            for (Msvm_ResourceAllocationSettingData device : devices) {
                // disk drive
                if (17 != device.getResourceType().intValue()) {
                    continue;
                }

                final String parent = StringUtils.extractParentId(device.getParent());
                controllers.stream()
                        .filter(ctrl -> ctrl.getInstanceId().equals(parent))
                        .forEach(ctrl -> {
                            // Only drives under one of the SCSI controllers have their address
                            // parsed and marked; a non-numeric address throws
                            // NumberFormatException, reported as INTERNAL_ERROR.
                            ctrl.markAddress(Integer.parseInt(device.getAddressOnParent()));
                        });
                disksCount++;
            }

            // One-element array reused for each add call.
            Msvm_ResourceAllocationSettingData[] add = new Msvm_ResourceAllocationSettingData[1];

            vms = service.getVirtualSystemManagementService();
            HashMap<String, String> mapped = new HashMap<>();
            DiskAttachIterator attach = new DiskAttachIterator(controllers, disksCount);
            for (final String disk : disks) {
                // hasNext must run before next: it also moves to the next controller with a free
                // slot.
                if (false == attach.hasNext()) {
                    throw new HypervActionException(
                            HypervActionException.HypervFailureReason.TRANSPORTER_DEVICES_LIMIT);
                }

                DiskAttachToken token = attach.next();
                add[0] = service.getDiskResourceTemplate();
                add[0].setAddressOnParent(token.getControllerAddress().toString())
                        .setParent(service.parentReference(HypervTypes.HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA,
                                token.getController()));

                // The drive is added first so its new ID can be the parent of the storage extent.
                ManagedReference[] drive = vms.addResourceSettings(vmId, add);
                if (null == drive || 0 == drive.length) {
                    throw new HypervActionException(HypervActionException.HypervFailureReason.GENERIC);
                }
                // Recorded immediately so a failure on the extent still removes the drive.
                cleanup.add(drive[0]);
                final String driveId = (String) drive[0].getSelectorValue("InstanceID");

                add[0] = service.getDiskStorageTemplate();
                add[0].setHostResource(disk)
                        .setParent(service.parentReference(HypervTypes.HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA,
                                driveId));
                ManagedReference[] storage = vms.addResourceSettings(vmId, add);
                if (null == storage || 0 == storage.length) {
                    throw new HypervActionException(HypervActionException.HypervFailureReason.GENERIC);
                }
                cleanup.add(storage[0]);
                mapped.put(disk, token.getDevice());
            }

            return mapped;
        } catch (NumberFormatException ex) {
            success = false;
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        } catch (HypervException ex) {
            success = false;
            throw HypervActionException.translateHypervException(ex);
        } catch (ActionException ex) {
            success = false;
            throw ex;
        } finally {
            // Cleanup is attempted only after a failure, when something was added and the service
            // was obtained.
            if (false == success && false == cleanup.isEmpty() && null != vms) {
                try {
                    vms.removeResourceSettings(cleanup.toArray(new ManagedReference[0]));
                } catch (HypervException ignore) {
                    PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ignore);
                }
            }
        }
    }

    public static void detach(final String vmId, final List<String> disks, HypervService service) throws ActionException {
        try {
            // Both the storage extent and its parent drive are removed for each matching file.
            final Msvm_ComputerSystem vm = service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
            ArrayList<ManagedReference> remove = new ArrayList<>(disks.size() * 2);

            // Matches on the first host resource path, exactly as given in the list.
            for (Msvm_ResourceAllocationSettingData device: vm.getStorageAllocationSettingData()) {
                // virtual hard disk
                if (31 != device.getResourceType().intValue()
                        || null == device.getHostResource()
                        || 0 == device.getHostResource().length
                        || false == disks.contains(device.getHostResource()[0])) {
                    continue;
                }

                ManagedReference ref = service.getConnection()
                        .newReference(HypervTypes.HYPERV_TYPE.MSVM_STORAGE_ALLOCATION_SETTING_DATA);
                ref.addSelector("InstanceID", device.getInstanceID());
                remove.add(ref);
                ref = service.getConnection().newReference(HypervTypes.HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA);
                ref.addSelector("InstanceID", StringUtils.extractParentId(device.getParent()));
                remove.add(ref);
            }

            if (false == remove.isEmpty()) {
                service.getVirtualSystemManagementService().removeResourceSettings(
                        remove.toArray(new ManagedReference[0]));
            }
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    /**
     * Mounts each disk file on the host itself rather than in a VM and returns the file mapped to
     * the mounted PnP device path. On a host error the disks mounted so far are detached and the
     * error is translated.
     */
    public static HashMap<String, String> attach(
            final List<String> disks, final boolean readOnly, HypervService service) throws ActionException {
        final HashMap<String, String> mapped = new HashMap<>(disks.size());
        final ArrayList<Msvm_MountedStorageImage> cleanup = new ArrayList<>(disks.size());
        try {
            final Msvm_ImageManagementService ims = service.getImageManagementService();
            for (final String disk : disks) {
                ims.attachVirtualHardDisk(disk, false, readOnly);
                Msvm_MountedStorageImage mount = service.getMountedStorageImage(disk);
                mapped.put(disk, mount.getPnpDevicePath());
                cleanup.add(mount);
            }
        } catch (HypervException ex) {
            for(Msvm_MountedStorageImage mount: cleanup) {
                try {
                    mount.detachVirtualHardDisk();
                } catch (HypervException ignore) {
                    PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ignore);
                }
            }
            throw HypervActionException.translateHypervException(ex);
        }
        return mapped;
    }

    /**
     * Dismounts each file independently; failures are logged and the loop goes on.
     */
    public static void detach(final List<String> disks, HypervService service) throws ActionException {
        for (final String disk : disks) {
            try {
                service.getMountedStorageImage(disk).detachVirtualHardDisk();
            } catch (HypervException ignore) {
                PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ignore);
            }
        }
    }

    /**
     * Destroys the VM, then deletes the given disk files plus the base files of all its virtual
     * hard disks. When a list is passed, paths are appended to it. Errors reading disks or
     * deleting files are logged or ignored; only reading or destroying the VM raises GENERIC.
     */
    public static void delete(final String vmId, List<String> disks, HypervService service)
            throws ActionException {
        if (null == disks) {
            disks = new ArrayList<>();
        }
        try {
            final Msvm_ComputerSystem vm = service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
            try {
                for (Msvm_ResourceAllocationSettingData device: vm.getStorageAllocationSettingData()) {
                    if (31 == device.getResourceType().intValue()
                            && "Microsoft:Hyper-V:Virtual Hard Disk".equals(device.getResourceSubType())
                            && null != device.getHostResource() && device.getHostResource().length > 0) {
                        // The base (root) file is collected, not the attached file.
                        String path = extractBaseDisk(vm, (Msvm_StorageAllocationSettingData) device).getPath();
                        if(false == disks.contains(path)) {
                            disks.add(path);
                        }
                    }
                }
            } catch (HypervException ex) {
                PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ex);
            }
            // Files are deleted only after the VM is destroyed.
            service.getVirtualSystemManagementService().destroySystem(vm.getInstanceId());

            for(String disk: disks) {
                try {
                    Msvm_ImageManagementService.deleteVirtualHardDisk(service.getConnection(), disk);
                } catch (HypervException ignore) {
                }
            }
        } catch (HypervException ex) {
            throw new HypervActionException(HypervActionException.HypervFailureReason.GENERIC, ex);
        }
    }

    /**
     * True when the VM has no disk drives or any drive has the physical disk subtype; a read
     * failure also gives true.
     */
    public static boolean isFlashBooted(final String vmId, HypervService service) {
        try {
            final Msvm_ComputerSystem vm = service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
            List<? extends CIM_ResourceAllocationSettingData> devices = (List<? extends CIM_ResourceAllocationSettingData>)
                    vm.getAllResourceAllocationSettingData().stream()
                    .filter(val -> 17 == val.getResourceType().intValue())
                    .collect(Collectors.toList());
            return devices.isEmpty() || devices.stream()
                        .anyMatch(val -> "Microsoft:Hyper-V:Physical Disk Drive".equals(val.getResourceSubType()));
        } catch (HypervException ex) {
            // treat the VM as flash-booted when it cannot be read
            PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ex);
            return true;
        }
    }

    /**
     * Result of probeVmPresence.
     */
    public enum VmPresence {
        PRESENT,
        ABSENT,
        // existence could not be determined
        UNKNOWN
    }

    /**
     * Distinguish "the VM no longer exists" from "its existence could not be checked".
     */
    public static VmPresence probeVmPresence(final String vmId, HypervService service) throws StoppedActionException {
        // A stop request is rethrown as StoppedActionException; only a translated
        // RESOURCE_NOT_FOUND counts as absent; other errors give UNKNOWN after a warning.
        try {
            service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
            return VmPresence.PRESENT;
        } catch (HypervException ex) {
            ActionException translated = HypervActionException.translateHypervException(ex);
            if (translated instanceof StoppedActionException) {
                throw (StoppedActionException) translated;
            }
            if ((translated instanceof HypervActionException)
                    && HypervActionException.HypervFailureReason.RESOURCE_NOT_FOUND == ((HypervActionException) translated).getHypervReason()) {
                return VmPresence.ABSENT;
            }
            PluginInfoService.getService().warn(
                    PluginInfoService.Component.HYPERV,
                    "Could not determine whether VM \"" + vmId + "\" still exists",
                    ex);
            return VmPresence.UNKNOWN;
        }
    }

    /**
     * Returns null when the host is in no cluster or the VM is not a cluster resource; otherwise
     * resolves the owner node against the first cluster's FQDN. The VM's name part is upper-cased
     * to build the lookup ID.
     */
    public static String findClusterOwnerHost(String vmId, HypervService service) throws HypervException {
        HypervClusterService clusterService = new HypervClusterService(service.getConnection());
        List<MSCluster_Cluster> clusters = clusterService.listClusters();
        if (clusters.isEmpty()) {
            return null;
        }

        final String name = InstanceId.fromInstanceId(vmId).getName();
        MSCluster_Resource resource = clusterService.getClusterVmResource(
                InstanceId.fromName(name.toUpperCase()).getInstanceId());
        if (null == resource) {
            return null;
        }
        return StringUtils.resolveHostName(clusters.get(0).getFqdn(), resource.getOwnerNode());
    }

    /**
     * One planned attachment: the device name, the SCSI controller instance ID and the slot
     * address on it.
     */
    public static class DiskAttachToken {
        private String device;
        private String controller;
        private int address;

        public DiskAttachToken(String device, String controller, int address) {
            this.device = device;
            this.controller = controller;
            this.address = address;
        }

        public String getDevice() {
            return device;
        }
        public String getController() {
            return controller;
        }
        public Integer getControllerAddress() {
            return address;
        }
    }

    /**
     * Hands out free SCSI slots across controllers in set order, each paired with a device name
     * made of /dev/sd and a letter. The letter starts after the disks already present and
     * iteration stops before z. Example: with two existing disks the first token is /dev/sdc.
     */
    public static class DiskAttachIterator implements Iterator<DiskAttachToken> {
        private static final String devicePrefix = "/dev/sd";
        private LinkedHashSet<ScsiController> controllers;
        private ScsiController current;
        private char position = 'a';

        /**
         * Shifts the letter by the slots already taken on the SCSI controllers.
         */
        public DiskAttachIterator(LinkedHashSet<ScsiController> scsi) {
            controllers = scsi;
            controllers.stream().forEach(controller -> {
                if (null == current && false == controller.isFull()) {
                    current = controller;
                }
                position += controller.getCount();
            });
        }

        /**
         * Shifts the letter by a given disk count, which attach takes from all disk drives of the
         * VM.
         */
        public DiskAttachIterator(LinkedHashSet<ScsiController> scsi, int disksCount) {
            controllers = scsi;
            controllers.stream().forEach(controller -> {
                    if (null == current && false == controller.isFull()) {
                        current = controller;
                    }
                });
            position += disksCount;
        }

        @Override
        public boolean hasNext() {
            // Letters up to y are handed out; z ends the iteration even if slots remain. Example:
            // starting at 'a' with no disks allows 25 tokens.
            if (position >= 'z') {
                return false;
            }

            if (null != current && false == current.isFull()) {
                return true;
            }

            // Falls back to the first controller in set order that still has a free slot.
            current = controllers.stream()
                    .filter(controller -> false == controller.isFull())
                    .findFirst()
                    .orElse(null);
            return (null != current);
        }

        @Override
        public DiskAttachToken next() {
            // Returns null instead of throwing when nothing is free; callers check hasNext first.
            if (null == current || current.isFull()) {
                return null;
            } else {
                int address = 0;
                try {
                    address = current.markFree();
                } catch (ActionException ex) {
                    return null;
                }
                return new DiskAttachToken(
                        new StringBuilder(devicePrefix).append(position++).toString(),
                        current.getInstanceId(),
                        address);
            }
        }

        @Override
        public void remove() {
            return;
        }
    }

    /**
     * Tracks which of the 16 slot addresses of one SCSI controller are taken, one bit per address
     * in busMap.
     */
    private static class ScsiController {
        private final int CONTROLLER_SLOTS = 16;
        private final int CONTROLLER_FULL_MAP = 0xffff;
        private String instanceId;
        private int busMap;

        public ScsiController(String instanceId) {
            this.instanceId = instanceId;
            this.busMap = 0;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public boolean isFull() {
            return (busMap == CONTROLLER_FULL_MAP);
        }

        /**
         * Addresses 16 and above are ignored. Example: marking 0 and 2 gives busMap 0b101.
         */
        public int markAddress(int address) {
            if (address < CONTROLLER_SLOTS) {
                busMap |= 1 << address;
            }
            return busMap;
        }

        /**
         * Claims the lowest free address. Example: busMap 0b101 returns 1 and becomes 0b111; a
         * full map throws INTERNAL_ERROR.
         */
        public int markFree() throws ActionException {
            int mask = 1;

            for (int i = 0; i < CONTROLLER_SLOTS; i++) {
                if (0 == (busMap & mask)) {
                    busMap |= mask;
                    return i;
                }
                mask <<= 1;
            }

            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }

        /**
         * Counts set bits among the 16 slots; busMap 0b101 gives 2.
         */
        public int getCount() {
            int mask = 1;
            int count = 0;

            for (int i = 0; i < CONTROLLER_SLOTS; i++) {
                if (0 != (busMap & mask)) {
                    count++;
                }
                mask <<= 1;
            }
            return count;
        }
    }

    /**
     * True only when StringUtils.extractGeneration yields the string "2".
     */
    public static boolean isGen2(String vmGeneration) {
        String generation = StringUtils.extractGeneration(vmGeneration);

        if ("2".equals(generation)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Prefix match against 6.2, 6.3 and 10.0; hostVersion must not be null.
     */
    public static boolean isHostSupportedGen2(String hostVersion) {
        List<String> supportedGen2HypervVersions = Arrays.asList("6.2", "6.3", "10.0");

        boolean supported = supportedGen2HypervVersions.stream()
                .anyMatch(supportedGen2 -> hostVersion.startsWith(supportedGen2));

        return supported;
    }

    /**
     * Any version not starting with 10.0 counts as earlier.
     */
    public static boolean isPriorHyperv2016(String hostVersion) {
        if(!hostVersion.startsWith("10.0")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prefix match on 6.2.
     */
    public static boolean isHyperv2012Version(String hostVersion) {
        if(hostVersion.startsWith("6.2")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prefix match on 6.3.
     */
    public static boolean isHyperv2012R2Version(String hostVersion) {
        if(hostVersion.startsWith("6.3")) {
            return true;
        } else {
            return false;
        }
    }
}
