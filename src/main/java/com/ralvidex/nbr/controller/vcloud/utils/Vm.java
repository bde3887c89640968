/*
 * Static helpers that back up, restore, reconfigure and inspect virtual machines through the vim25
 * managed-object API. backup turns a snapshot's configuration and devices into a protobuf
 * VcloudBackup.Vm message, and along the way fills an OperationTicket with disk tickets, NIC
 * tickets and the serialized config. resolveDisks, resolveLabeledDisks and resolveRelatedFiles
 * collect disk chains, change ids and side files such as nvram for a snapshot. restore runs the
 * other way: it rebuilds a VirtualMachineConfigSpec from a backup message, picks a datastore
 * through storage-policy queries, creates the VM with one CPU, then raises the CPU count, uploads
 * side files and records the target disk file names. The remaining methods wrap single server
 * operations (power, destroy, revert, network reconfiguration, hot-add cleanup) in Task objects
 * that run only when execute is called.
 */
package com.ralvidex.nbr.controller.vcloud.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.vcloud.backup.remote.protocol.VcloudBackup;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException;
import com.ralvidex.nbr.controller.vcloud.state.DiskState;
import com.vmware.pbm.PbmCapabilityProfile;
import com.vmware.pbm.PbmDefaultProfileInfo;
import com.vmware.pbm.PbmPlacementCompatibilityResult;
import com.vmware.pbm.PbmPlacementHub;
import com.vmware.pbm.PbmProfile;
import com.vmware.pbm.PbmProfileId;
import com.vmware.service.SPBMService;
import com.vmware.vim25.ApplyStorageRecommendationResult;
import com.vmware.vim25.CryptoKeyId;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyLun;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.InvalidArgument;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NumVirtualCpusExceedsLimit;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.PodDiskLocator;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.SnapshotLocked;
import com.vmware.vim25.StorageDrsPodSelectionSpec;
import com.vmware.vim25.StoragePlacementResult;
import com.vmware.vim25.StoragePlacementSpec;
import com.vmware.vim25.StoragePlacementSpecPlacementType;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualCdromRemotePassthroughBackingInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualEthernetCardOpaqueNetworkBackingInfo;
import com.vmware.vim25.VirtualFloppy;
import com.vmware.vim25.VirtualFloppyRemoteDeviceBackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineDefinedProfileSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualMachineVideoCard;
import com.vmware.vim25.VirtualPCIPassthrough;
import com.vmware.vim25.VirtualPrecisionClockSystemClockBackingInfo;
import com.vmware.vim25.VirtualSCSIPassthrough;
import com.vmware.vim25.VirtualSerialPort;
import com.vmware.vim25.VirtualSerialPortDeviceBackingInfo;
import com.vmware.vim25.VirtualSoundCard;
import com.vmware.vim25.VmPodConfigForPlacement;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.VsanHostConfigInfo;
import com.vmware.vim25.VsanHostDiskMapInfo;
import com.vmware.vim25.VvolDatastoreInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.HostVsanSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.StorageResourceManager;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.builder.RecursiveToStringStyle;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class Vm {

    private static final String MEMORY_RESERVATION_LOCK_OPTION = "sched.mem.pin";

    /**
     * Managed object type names used when references are built by hand; uploadFiles and
     * resolveRelatedFiles climb parent links until they reach an entity of the Datacenter type,
     * whose name the file transfer calls need.
     */
    private static final String DATACENTER_MOREF_TYPE = "Datacenter";
    private static final String FOLDER_MOREF_TYPE = "Folder";
    private static final String VIRTUAL_MACHINE_MOREF_TYPE = "VirtualMachine";

    /**
     * Extra-config keys. The nvram and BIOS filename keys mark side files that resolveRelatedFiles
     * downloads and restore re-labels. The swap, passthrough, encryption-bundle and uuid.action
     * keys, plus CBT keys on non-full restores, are dropped from restored extra config. The per-VM
     * UUID tag key is skipped in backup and given a fresh random value on restore.
     */
    private static final String NVRAM_EXTRA_OPTION = "nvram";
    private static final String SCHED_SWAP_DERIVED_NAME_EXTRA_OPTION = "sched.swap.derivedName";
    private static final String SCHED_SWAP_DIR_EXTRA_OPTION = "sched.swap.dir";
    private static final String SCHED_SWAP_VMX_SWAP_DIR_EXTRA_OPTION = "sched.swap.vmxSwapDir";
    private static final String RALVIDEX_UUID_EXTRA_OPTION = "ralvidex.uuid";
    private static final String SCSI_PASSTHRU_EXTRA_OPTION_PREFIX = "scsiPassthru";
    private static final String PCI_PASSTHRU_EXTRA_OPTION_PREFIX = "pciPassthru";
    private static final String ETHERNET_PASSTHRU_EXTRA_OPTION_SUFFIX = ".uptCompatibility";
    private static final String UUID_ACTION_EXTRA_OPTION = "uuid.action";
    /**
     * injectNoCheckOption joins this suffix with "ethernet" and the device key modulo 100, so key
     * 4001 yields "ethernet1.checkMACAddress".
     */
    private static final String ETHERNET_MAC_CHECK_EXTRA_OPTION_SUFFIX = "checkMACAddress";
    private static final String ETHERNET_MAC_CHECK_EXTRA_OPTION_TEST_SUFFIX = ".checkMACAddress";
    private static final String BIOS440_FILENAME_EXTRA_OPTION = "bios440.filename";
    private static final String BIOS_FILENAME_EXTRA_OPTION_SUFFIX = "bios.filename";
    private static final String ENCRYPTION_BUNDLE_EXTRA_OPTION = "encryption.bundle";

    /**
     * restoreDiskBacking sets restored disks to the "persistent" mode; any disk whose mode begins
     * with "independent" is skipped by resolveDisks and resolveLabeledDisks.
     */
    private static final String PERSISTENT_DISK_ATTRIBUTE = "persistent";
    private static final String INDEPENDENT_DISK_PREFIX = "independent";

    /**
     * Virtual hardware version strings in the form the server reports in
     * VirtualMachineConfigInfo.getVersion; upgradeVm compares the upgraded VM's version to such a
     * string exactly.
     */
    public static final String VM_VERSION_7 = "vmx-07";
    public static final String VM_VERSION_8 = "vmx-08";
    public static final String VM_VERSION_9 = "vmx-09";
    public static final String VM_VERSION_10 = "vmx-10";
    public static final String VM_VERSION_11 = "vmx-11";
    public static final String VM_VERSION_13 = "vmx-13";
    public static final String VM_VERSION_14 = "vmx-14";
    public static final String VM_VERSION_17 = "vmx-17";

    /**
     * Device name that reconfig gives a NIC whose mapping value is null; it is an opaque constant
     * and no other code here compares against it.
     */
    private static final String STUB_NETWORK_LABEL = "4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5";
    /**
     * Device name put on every standard-network backing that restoreNicBacking builds, including
     * the case where no distributed or opaque network was mapped for the NIC.
     */
    private static final String NETWORK_NONE_LABEL = "none";
    /**
     * Passing this value as the storage profile to createDatastoreHolder selects the first default
     * storage profile the policy service returns instead of a named one.
     */
    private static final String STORAGE_PROFILE_ANY = "*";

    /**
     * Per-disk record shared by backup, resolveDisks, restoreDiskBacking and remapTargetDisks:
     * source base and latest files, target file names after restore, change id, capacity in bytes
     * and device key. Every setter returns this so values can be chained, as resolveDisks does.
     */
    public static class DiskTicket {

        /**
         * Random UUID given when the ticket is first created; backupDevice writes it into the
         * backup backing as diskUuid, which is how restoreDiskBacking later finds this ticket
         * again.
         */
        private String uuid;
        /**
         * Base is the root file of the snapshot parent chain; latest is the file the device points
         * at right now, usually a delta file when a snapshot exists.
         */
        private String baseFileName;
        private String latestFileName;

        /**
         * Filled by remapTargetDisks from the created VM, but only while still null. A non-null
         * target latest name makes restoreDiskBacking build a raw disk mapping that points at that
         * file instead of creating a new disk.
         */
        private String targetBaseFileName;
        private String targetLatestFileName;

        /**
         * Fallback match key: when a disk's base file name changed between runs, backupDevice and
         * resolveDisks find the old ticket by this UUID and rename its base file.
         */
        private String baseFileUuid;

        /**
         * Set from the backup's device key during restore; remapTargetDisks fills target names
         * only for the ticket whose key equals a device key on the created VM.
         */
        private int deviceKey;
        private String changeId;
        /**
         * Capacity in bytes; callers convert KB values by multiplying by 1024, e.g. 16777216 KB
         * becomes 17179869184 bytes.
         */
        private long capacity;
        private String label;
        private int controllerKey;
        private int unitNumber;

        private String diskType;
        private String adapterType;
        private boolean shouldSkip;
        /**
         * Set by resolveDisks when the disk's datastore is NFS; shouldSkip is not set anywhere in
         * this class.
         */
        private boolean shouldSkipInitialCbt;


        public String getUuid() {
            return uuid;
        }

        public DiskTicket setUuid(final String uuid) {
            this.uuid = uuid;
            return this;
        }

        public String getBaseFileName() {
            return baseFileName;
        }

        public DiskTicket setBaseFileName(final String baseFileName) {
            this.baseFileName = baseFileName;
            return this;
        }

        public String getLatestFileName() {
            return latestFileName;
        }

        public DiskTicket setLatestFileName(final String latestFileName) {
            this.latestFileName = latestFileName;
            return this;
        }

        /**
         * Returns the text between the first '[' and the first ']', e.g. "[ds1] web/web.vmdk"
         * gives "ds1". Returns null before a target name is known; the name must carry a bracketed
         * datastore prefix for the substring bounds to be valid.
         */
        public String extractTargetDatastoreName() {
            if (null == targetBaseFileName) {
                return null;
            }
            return targetBaseFileName.substring(targetBaseFileName.indexOf('[') + 1, targetBaseFileName.indexOf(']'));
        }

        public String getTargetBaseFileName() {
            return targetBaseFileName;
        }

        public DiskTicket setTargetBaseFileName(final String targetBaseFileName) {
            this.targetBaseFileName = targetBaseFileName;
            return this;
        }

        public String getTargetLatestFileName() {
            return targetLatestFileName;
        }

        public DiskTicket setTargetLatestFileName(final String targetLatestFileName) {
            this.targetLatestFileName = targetLatestFileName;
            return this;
        }

        public String getBaseFileUuid() {
            return baseFileUuid;
        }

        public DiskTicket setBaseFileUuid(final String baseFileUuid) {
            this.baseFileUuid = baseFileUuid;
            return this;
        }

        public int getDeviceKey() {
            return deviceKey;
        }

        public DiskTicket setDeviceKey(final int key) {
            this.deviceKey = key;
            return this;
        }

        public String getChangeId() {
            return changeId;
        }

        public DiskTicket setChangeId(final String changeId) {
            this.changeId = changeId;
            return this;
        }

        public long getCapacity() {
            return capacity;
        }

        public DiskTicket setCapacity(final long capacity) {
            this.capacity = capacity;
            return this;
        }

        public String getLabel() {
            return label;
        }

        public DiskTicket setLabel(final String label) {
            this.label = label;
            return this;
        }

        public boolean shouldSkipInitialCbt() {
            return shouldSkipInitialCbt;
        }

        public DiskTicket setShouldSkipInitialCbt(boolean shouldSkipInitialCbt) {
            this.shouldSkipInitialCbt = shouldSkipInitialCbt;
            return this;
        }

        public int getControllerKey() {
            return controllerKey;
        }

        public DiskTicket setControllerKey(final int controllerKey) {
            this.controllerKey = controllerKey;
            return this;
        }

        public int getUnitNumber() {
            return unitNumber;
        }

        public DiskTicket setUnitNumber(final int unitNumber) {
            this.unitNumber = unitNumber;
            return this;
        }

        public String getDiskType() {
            return diskType;
        }

        public DiskTicket setDiskType(final String diskType) {
            this.diskType = diskType;
            return this;
        }

        public String getAdapterType() {
            return adapterType;
        }

        public DiskTicket setAdapterType(final String adapterType) {
            this.adapterType = adapterType;
            return this;
        }

        public boolean shouldSkip() {
            return shouldSkip;
        }

        public DiskTicket setShouldSkip(boolean shouldSkip) {
            this.shouldSkip = shouldSkip;
            return this;
        }

    }

    /**
     * Label and MAC address of one network card, appended to the ticket by backup and by enumNics.
     */
    public static class NicTicket {

        private String label;
        private String mac;

        public NicTicket(final String label, final String mac) {
            this.label = label;
            this.mac = mac;
        }

        public String getLabel() {
            return label;
        }

        public NicTicket setLabel(final String label) {
            this.label = label;
            return this;
        }

        public String getMac() {
            return mac;
        }

        public NicTicket setMac(final String mac) {
            this.mac = mac;
            return this;
        }
    }

    /**
     * Side file of a VM keyed by its extra-config key (for example "nvram"). label holds the file
     * name taken from the option value, hash the previously known hash, hashNew the hash of the
     * content just read.
     */
    public static class FileTicket {

        private String key;

        private String label;
        private byte[] hash;
        private byte[] hashNew;

        /**
         * Set only when the bytes must be transferred; uploadFiles skips tickets whose content is
         * null, so an unchanged file is kept out of the upload.
         */
        private ByteString content;

        public FileTicket(final String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public FileTicket setKey(final String key) {
            this.key = key;
            return this;
        }

        public String getLabel() {
            return label;
        }

        public FileTicket setLabel(final String label) {
            this.label = label;
            return this;
        }

        public byte[] getHash() {
            return hash;
        }

        public FileTicket setHash(final byte[] hash) {
            this.hash = hash;
            return this;
        }

        public byte[] getHashNew() {
            return hashNew;
        }

        public FileTicket setHashNew(final byte[] hash) {
            this.hashNew = hash;
            return this;
        }

        public ByteString getContent() {
            return content;
        }

        public FileTicket setContent(final ByteString content) {
            this.content = content;
            return this;
        }
    }

    /**
     * Mutable state for one backup or restore run, passed through nearly every method here. The
     * apiVersion and fullRestore fields come from the parent ticket type; backup and restore set
     * apiVersion before any attribute copying reads it.
     */
    public static class OperationTicket extends com.ralvidex.nbr.controller.utils.Attribute.OperationTicket {

        private String name;
        /**
         * nicsMap goes from MAC address to a network MOR id and drives restoreNicBacking. disksMap
         * is looked up by normalized disk label in restoreDevice but by device key string in
         * resolveDisks; only the presence of a value is tested in either place.
         */
        private Map<String, String> nicsMap;
        private Map<String, String> disksMap;

        /**
         * Keyed by base file name during backup and resolveDisks, but restoreDiskBacking looks
         * tickets up by the backup's disk UUID, so a restore needs this map keyed by UUID and
         * holding every disk it restores.
         */
        private Map<String, Vm.DiskTicket> disksTickets = new HashMap();
        private List<Vm.NicTicket> nicsTickets = new ArrayList();

        private VirtualMachine vm;
        /**
         * Keyed by extra-config key; resolveRelatedFiles and restore each replace the whole map,
         * so entries not found in that run are dropped.
         */
        private Map<String, Vm.FileTicket> files = new HashMap();

        private boolean versionChanged;
        private boolean forceReconfig;
        private boolean generateMac;

        /**
         * datastore holds a datastore name for getTask, while restore passes it to
         * createDatastoreHolder as a storage-profile name or "*"; cluster, resourcePool and host
         * hold MOR ids used to place a new VM.
         */
        private String datastore;
        private String datacenter;
        private String vmFolder;
        private String host;
        private String cluster;
        private String resourcePool;
        private boolean forceThinDisks;

        /**
         * Serialized VcloudBackup.Vm message produced at the end of backup.
         */
        private ByteString vmConfig;
        private String fsVmName;

        /**
         * Handed to Task.execute so long-running server tasks can be stopped; some helpers pass
         * null instead.
         */
        private IStopToken stopToken;

        private PluginEventListener eventListener;


        public OperationTicket() {
            setForceReconfig(false);
        }

        public String getName() {
            return name;
        }

        public OperationTicket setName(String name) {
            this.name = name;
            return this;
        }

        public Map<String, String> getNicsMap() {
            return nicsMap;
        }

        public OperationTicket setNicsMap(final Map<String, String> nicsMap) {
            this.nicsMap = nicsMap;
            return this;
        }

        public Map<String, String> getDisksMap() {
            return disksMap;
        }

        public OperationTicket setDisksMap(final Map<String, String> disksMap) {
            this.disksMap = disksMap;
            return this;
        }

        public Map<String, Vm.FileTicket> getFiles() {
            return files;
        }

        public OperationTicket setFiles(final Map<String, Vm.FileTicket> files) {
            this.files = files;
            return this;
        }

        public VirtualMachine getVm() {
            return vm;
        }

        public OperationTicket setVm(final VirtualMachine vm) {
            this.vm = vm;
            return this;
        }

        public String getDatastore() {
            return datastore;
        }

        public OperationTicket setDatastore(final String datastore) {
            this.datastore = datastore;
            return this;
        }

        public String getDatacenter() {
            return datacenter;
        }

        public OperationTicket setDatacenter(final String datacenter) {
            this.datacenter = datacenter;
            return this;
        }

        public String getVmFolder() {
            return vmFolder;
        }

        public OperationTicket setVmFolder(String vmFolder) {
            this.vmFolder = vmFolder;
            return this;
        }

        public String getHost() {
            return host;
        }

        public OperationTicket setHost(final String host) {
            this.host = host;
            return this;
        }

        public String getCluster() {
            return cluster;
        }

        public OperationTicket setCluster(final String cluster) {
            this.cluster = cluster;
            return this;
        }

        public String getResourcePool() {
            return resourcePool;
        }

        public OperationTicket setResourcePool(final String resourcePool) {
            this.resourcePool = resourcePool;
            return this;
        }

        public boolean isForceThinDisks() {
            return forceThinDisks;
        }

        public OperationTicket setForceThinDisks(final boolean forceThinDisks) {
            this.forceThinDisks = forceThinDisks;
            return this;
        }

        public boolean shouldGenerateMac() {
            return generateMac;
        }

        public OperationTicket setGenerateMac(final boolean generateMac) {
            this.generateMac = generateMac;
            return this;
        }

        @Override
        public boolean isFullRestore() {
            return fullRestore;
        }

        @Override
        public OperationTicket setFullRestore(final boolean fullRestore) {
            this.fullRestore = fullRestore;
            return this;
        }

        /**
         * The key is a base file name or a disk UUID depending on the phase; see disksTickets.
         */
        public Vm.DiskTicket getDiskTicket(final String fileName) {
            return disksTickets.get(fileName);
        }

        public void setDiskTicket(final String fileName, final Vm.DiskTicket ticket) {
            disksTickets.put(fileName, ticket);
        }

        public Map<String, Vm.DiskTicket> getDisksTickets() {
            return disksTickets;
        }

        /**
         * Stores the caller's map itself, so later puts through setDiskTicket or backupDevice show
         * up in that map.
         */
        public OperationTicket setDisksTickets(final Map<String, Vm.DiskTicket> disksTickets) {
            this.disksTickets = disksTickets;
            return this;
        }

        public IStopToken getStopToken() {
            return stopToken;
        }

        public OperationTicket setStopToken(final IStopToken stopToken) {
            this.stopToken = stopToken;
            return this;
        }

        public boolean isVersionChanged() {
            return versionChanged;
        }

        public OperationTicket setVersionChanged(final boolean versionChanged) {
            this.versionChanged = versionChanged;
            return this;
        }

        public boolean getForceReconfig() {
            return forceReconfig;
        }

        public OperationTicket setForceReconfig(final boolean forceReconfig) {
            this.forceReconfig = forceReconfig;
            return this;
        }

        public ByteString getVmConfig() {
            return vmConfig;
        }

        public OperationTicket setVmConfig(final ByteString vmConfig) {
            this.vmConfig = vmConfig;
            return this;
        }

        public List<NicTicket> getNicsTickets() {
            return nicsTickets;
        }

        /**
         * Appends without checking, so running both backup and enumNics on one ticket lists each
         * NIC twice.
         */
        public void addNic(final NicTicket nic) {
            nicsTickets.add(nic);
        }

        public String getFsVmName() {
            return fsVmName;
        }

        public OperationTicket setFsVmName(final String fsVmName) {
            this.fsVmName = fsVmName;
            return this;
        }

        public PluginEventListener getEventListener() {
            return eventListener;
        }

        public OperationTicket setEventListener(PluginEventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }
    }

    /**
     * Copies each device attribute from source onto target and returns true only if every
     * replicateIfNeeded call returned true. The call sits to the left of && so it runs for every
     * attribute even after a false; swapping the operands would short-circuit and leave later
     * attributes uncopied.
     */
    private static <T extends VirtualDevice> boolean updateVirtualDevice(T source,
                                                                         T target,
                                                                         OperationTicket ticket)
            throws ActionException {
        boolean isSame = true;

        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
            isSame = Attribute.replicateIfNeeded(attribute, source, target, target, ticket) && isSame;
        }

        return isSame;
    }

    /**
     * Same loop as updateVirtualDevice, but reads attribute values from a protobuf backup message
     * instead of a live device; the call again comes before && so every attribute is processed.
     */
    private static <M extends MessageLite, T extends VirtualDevice> boolean updateDeviceByBackup(M source,
                                                                                                T target,
                                                                                                OperationTicket ticket)
            throws ActionException {
        boolean isSame = true;

        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
            boolean neededRestore = Attribute.replicateByBackupIfNeeded(attribute, source, target, target, ticket);
            isSame = neededRestore && isSame;
        }

        return isSame;
    }

    /**
     * Creates an empty device of the source's runtime class through its no-argument constructor,
     * then copies every device attribute; the per-attribute results are ignored. Reflection
     * failures become DEVICE_OPERATION errors.
     */
    private static <T extends VirtualDevice> T cloneVirtualDevice(T source, OperationTicket ticket)
            throws ActionException {
        T target = null;
        try {
            target = (T) source.getClass().newInstance();
        } catch (InstantiationException ex) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.DEVICE_OPERATION, ex);
        } catch (IllegalAccessException ex) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.DEVICE_OPERATION, ex);
        }
        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
            Attribute.replicateIfNeeded(attribute, source, target, target, ticket);
        }

        return target;
    }

    /**
     * The device class is loaded from the fully qualified class name that backupDevice stored with
     * getClass().getName(); an unknown or non-instantiable name becomes a DEVICE_OPERATION error.
     */
    private static <M extends VcloudBackup.Vm.Device, T extends VirtualDevice>
    T restoreDeviceByBackup(M source, OperationTicket ticket)
            throws ActionException {
        T target = null;
        try {
            target = (T) Class.forName(source.getType()).newInstance();
        } catch (InstantiationException ex) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.DEVICE_OPERATION, ex);
        } catch (IllegalAccessException ex) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.DEVICE_OPERATION, ex);
        } catch (ClassNotFoundException ex) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.DEVICE_OPERATION, ex);
        }
        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
            Attribute.replicateByBackupIfNeeded(attribute, source, target, target, ticket);
        }

        return target;
    }

    /**
     * Adds "ethernetN.checkMACAddress" = "false" unless an option with that key is already
     * present, so a second call for the same card adds nothing. Because of the modulo 100, N is at
     * most two digits and MessageFormat inserts no grouping separator; key 4000 gives "ethernet0".
     */
    private static void injectNoCheckOption(final int deviceKey, final ArrayList<OptionValue> extraOptions) {
        final String key = MessageFormat
                .format("ethernet{0}.{1}", deviceKey % 100, ETHERNET_MAC_CHECK_EXTRA_OPTION_SUFFIX);
        if (false == extraOptions.stream().filter(val -> val.getKey().equals(key)).findFirst().isPresent()) {
            final OptionValue check = new OptionValue();
            check.setKey(key);
            check.setValue("false");
            extraOptions.add(check);
        }
    }

    /**
     * A null fileOperation leaves the spec's file operation unset; the server then applies the
     * operation to the device only.
     */
    private static VirtualDeviceConfigSpec initDeviceConfigSpec(final VirtualDevice removedDevice,
                                                                final VirtualDeviceConfigSpecOperation operation,
                                                                final VirtualDeviceConfigSpecFileOperation fileOperation) {
        final VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
        spec.setDevice(removedDevice);
        spec.setOperation(operation);
        if (null != fileOperation) {
            spec.setFileOperation(fileOperation);
        }
        return spec;
    }

    /**
     * Builds a network card from a backup entry: reflective instance, device attributes restored,
     * then a backing chosen by restoreNicBacking from the ticket's MAC mapping. Any non-Ethernet
     * class name is refused as unsupported.
     */
    private static VirtualDevice restoreNic(final VcloudBackup.Vm.Device backup,
                                            final OperationTicket ticket,
                                            final VcloudService service)
            throws ActionException {
        try {
            final VirtualDevice device = (VirtualDevice) Class.forName(backup.getType()).newInstance();
            if (false == device instanceof VirtualEthernetCard) {
                throw new VcloudActionException(VcloudActionException.VcloudFailureReason.DEVICE_OPERATION,
                        "Unsupported device");
            }
            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
                Attribute.restore(attribute, backup, device, ticket);
            }
            if (backup.hasBacking()) {
                // Loading the backup's backing class first means an unknown backing class name
                // fails with DEVICE_OPERATION before any mapping is attempted.
                final Class type = Class.forName(backup.getBacking().getType());
                final VirtualDeviceBackingInfo backing = restoreNicBacking(type, backup, ticket, service);
                if (null != backing) {
                    device.setBacking(backing);
                }
            }

            return device;
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.DEVICE_OPERATION, ex);
        }
    }

    /**
     * True when a Flat, Sparse, SeSparse or raw-mapping backing has a disk mode beginning with
     * "independent", e.g. "independent_persistent"; any other backing type counts as not
     * independent.
     */
    private static boolean isIndependentDisk(final VirtualDeviceBackingInfo backing) {
        if ((backing instanceof VirtualDiskFlatVer1BackingInfo
                && ((VirtualDiskFlatVer1BackingInfo) backing).getDiskMode().startsWith(INDEPENDENT_DISK_PREFIX))
                || (backing instanceof VirtualDiskFlatVer2BackingInfo
                && ((VirtualDiskFlatVer2BackingInfo) backing).getDiskMode().startsWith(INDEPENDENT_DISK_PREFIX))
                || (backing instanceof VirtualDiskSparseVer1BackingInfo
                && ((VirtualDiskSparseVer1BackingInfo) backing).getDiskMode().startsWith(INDEPENDENT_DISK_PREFIX))
                || (backing instanceof VirtualDiskSparseVer2BackingInfo
                && ((VirtualDiskSparseVer2BackingInfo) backing).getDiskMode().startsWith(INDEPENDENT_DISK_PREFIX))
                || (backing instanceof VirtualDiskSeSparseBackingInfo
                && ((VirtualDiskSeSparseBackingInfo) backing).getDiskMode().startsWith(INDEPENDENT_DISK_PREFIX))
                || (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo
                && ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).getDiskMode().startsWith(
                INDEPENDENT_DISK_PREFIX))) {
            return true;
        }

        return false;
    }

    /**
     * Only Flat ver2, Sparse ver2, SeSparse and raw-mapping backings carry a change id here; Flat
     * ver1, Sparse ver1 and other types give null.
     */
    private static String extractChangeId(final VirtualDeviceBackingInfo backing) {
        if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
            return ((VirtualDiskFlatVer2BackingInfo) backing).getChangeId();
        } else if (backing instanceof VirtualDiskSparseVer2BackingInfo) {
            return ((VirtualDiskSparseVer2BackingInfo) backing).getChangeId();
        } else if (backing instanceof VirtualDiskSeSparseBackingInfo) {
            return ((VirtualDiskSeSparseBackingInfo) backing).getChangeId();
        } else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
            return ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).getChangeId();
        }

        return null;
    }

    /**
     * Reads the "Uuid" backing attribute through the attribute table for the given API version; an
     * ActionException is swallowed and null returned, which turns off the UUID fallback match in
     * backupDevice and resolveDisks.
     */
    protected static String extractBaseFileUuid(final VirtualDeviceBackingInfo backing, final String apiVersion) {
        try {
            return (String) Attribute.extractAttribute(Attribute.BACKING_ATTRIBUTES, "Uuid", backing, apiVersion);
        } catch (ActionException ignore) {
        }
        return null;
    }

    /**
     * Follows parent links from the current backing until one has no parent and returns that file
     * name. For a chain vm-000002.vmdk → vm-000001.vmdk → vm.vmdk the result is "[ds] vm/vm.vmdk".
     * Each step re-checks the type, so mixed backing types in one chain are handled.
     */
    protected static String extractBaseFileName(final VirtualDeviceBackingInfo backing) {
        VirtualDeviceBackingInfo current = backing;
        do {
            if (current instanceof VirtualDiskFlatVer1BackingInfo) {
                if (null == ((VirtualDiskFlatVer1BackingInfo) current).getParent()) {
                    return ((VirtualDiskFlatVer1BackingInfo) current).getFileName();
                }
                current = ((VirtualDiskFlatVer1BackingInfo) current).getParent();
            } else if (current instanceof VirtualDiskFlatVer2BackingInfo) {
                if (null == ((VirtualDiskFlatVer2BackingInfo) current).getParent()) {
                    return ((VirtualDiskFlatVer2BackingInfo) current).getFileName();
                }
                current = ((VirtualDiskFlatVer2BackingInfo) current).getParent();
            } else if (current instanceof VirtualDiskSparseVer1BackingInfo) {
                if (null == ((VirtualDiskSparseVer1BackingInfo) current).getParent()) {
                    return ((VirtualDiskSparseVer1BackingInfo) current).getFileName();
                }
                current = ((VirtualDiskSparseVer1BackingInfo) current).getParent();
            } else if (current instanceof VirtualDiskSparseVer2BackingInfo) {
                if (null == ((VirtualDiskSparseVer2BackingInfo) current).getParent()) {
                    return ((VirtualDiskSparseVer2BackingInfo) current).getFileName();
                }
                current = ((VirtualDiskSparseVer2BackingInfo) current).getParent();
            } else if (current instanceof VirtualDiskSeSparseBackingInfo) {
                if (null == ((VirtualDiskSeSparseBackingInfo) current).getParent()) {
                    return ((VirtualDiskSeSparseBackingInfo) current).getFileName();
                }
                current = ((VirtualDiskSeSparseBackingInfo) current).getParent();
            } else if (current instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                if (null == ((VirtualDiskRawDiskMappingVer1BackingInfo) current).getParent()) {
                    return ((VirtualDiskRawDiskMappingVer1BackingInfo) current).getFileName();
                }
                current = ((VirtualDiskRawDiskMappingVer1BackingInfo) current).getParent();
            } else {
                // A backing type outside the six disk types ends the walk and the method returns
                // null; backupDevice treats that as an error.
                break;
            }
        } while (null != current);

        return null;
    }

    /**
     * Rebuilds a non-NIC device from a backup entry. Sound cards and SCSI or PCI passthrough
     * devices yield null and are not recreated. CD-ROM and floppy backings are replaced by remote
     * backings with an empty device name, so no host device or image file has to exist on the
     * target.
     */
    private static VirtualDevice restoreOthersDevice(final VcloudBackup.Vm.Device backup, final OperationTicket ticket)
            throws ActionException {
        try {
            final VirtualDevice device = (VirtualDevice) Class.forName(backup.getType()).newInstance();
            if (device instanceof VirtualSoundCard || device instanceof VirtualSCSIPassthrough
                    || device instanceof VirtualPCIPassthrough) {
                return null;
            }
            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
                Attribute.restore(attribute, backup, device, ticket);
            }
            if (backup.hasBacking()) {
                VirtualDeviceBackingInfo backing = null;
                final Class type = Class.forName(backup.getBacking().getType());
                if (device instanceof VirtualCdrom) {
                    backing = new VirtualCdromRemotePassthroughBackingInfo();
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setDeviceName("");
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setExclusive(backup.getBacking()
                            .getExclusive());
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setUseAutoDetect(backup.getBacking()
                            .getUseAutoDetect());
                } else if (device instanceof VirtualFloppy) {
                    backing = new VirtualFloppyRemoteDeviceBackingInfo();
                    ((VirtualFloppyRemoteDeviceBackingInfo) backing).setDeviceName("");
                    ((VirtualFloppyRemoteDeviceBackingInfo) backing)
                            .setUseAutoDetect(backup.getBacking().getUseAutoDetect());
                } else if (type.equals(VirtualPrecisionClockSystemClockBackingInfo.class)) {
                    // The clock backing is rebuilt with a null protocol rather than the backed-up
                    // value.
                    backing = new VirtualPrecisionClockSystemClockBackingInfo();
                    ((VirtualPrecisionClockSystemClockBackingInfo) backing).setProtocol(null);
                } else {
                    // Any other backing is created reflectively and every backing attribute copied
                    // from the backup.
                    backing = (VirtualDeviceBackingInfo) type.newInstance();
                    for (Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                        Attribute.restore(attribute, backup.getBacking(), backing, ticket);
                    }
                }
                device.setBacking(backing);
            }

            return device;
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.DEVICE_OPERATION, ex);
        }
    }

    /**
     * Builds a VirtualMachine reference locally from a MOR value; no server call is made here.
     */
    public static ManagedObjectReference newMor(final String vmMor) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(VIRTUAL_MACHINE_MOREF_TYPE);
        mor.setValue(vmMor);
        return mor;
    }

    /**
     * Wraps the reference in a VirtualMachine bound to the service's connection; every VM-by-id
     * helper in this class starts here.
     */
    public static VirtualMachine newObject(final String vmMor, final VcloudService service)
            throws ActionException {
        return new VirtualMachine(service.getServerConnection(), newMor(vmMor));
    }

    /**
     * Writes each file ticket that has content into the VM's folder. The datacenter name comes
     * from climbing parent links. For a path "[ds1] web/web.vmx" the datastore is "ds1" and the
     * folder "web/" (indexOf(']') + 2 skips "] "); a path without '/' uses an empty folder, and a
     * path without brackets is taken whole as the datastore with the VM name plus "/" as folder.
     */
    public static void uploadFiles(final VirtualMachine vm,
                                   final Map<String, Vm.FileTicket> files,
                                   final VcloudService service)
            throws ActionException {
        ManagedEntity entity = vm.getParent();
        while (null != entity && false == entity.getMOR().getType().equals(DATACENTER_MOREF_TYPE)) {
            entity = entity.getParent();
        }
        String folder = null;
        String datastore = null;
        final String vmPath = vm.getConfig().getFiles().getVmPathName();
        if (false == vmPath.startsWith("[")) {
            datastore = vmPath;
            folder = vm.getName() + "/";
        } else {
            datastore = vmPath.substring(1, vmPath.indexOf(']'));
            folder = -1 == vmPath.lastIndexOf('/') ? ""
                    : vmPath.substring(vmPath.indexOf(']') + 2, vmPath.lastIndexOf('/') + 1);
        }
        for (Vm.FileTicket file : files.values()) {
            if (null != file.getContent()) {
                service.putFile(entity.getName(), datastore, folder + file.getLabel(), file.getContent());
            }
        }
    }

    /**
     * Raises the CPU count of a freshly created VM; restore creates VMs with one CPU, so 0 and 1
     * need no change. Failures are logged and not rethrown, so the VM keeps one CPU. The task runs
     * with a null stop token.
     */
    private static void assignDesiredCPUs(final String vmMor,
                                          final VcloudService service,
                                          final PluginEventListener eventListener,
                                          final int desiredCPUs) {
        if (desiredCPUs == 0 || desiredCPUs == 1) {
            return;
        }

        try {
            final VirtualMachine targetReplica = newObject(vmMor, service);
            PluginInfoService.getService().info(
                    PluginInfoService.Component.WSDK,
                    "Assign {0} CPUs to {1}",
                    desiredCPUs,
                    vmMor);
            final VirtualMachineConfigSpec cpuConfigSpec = new VirtualMachineConfigSpec();
            cpuConfigSpec.setNumCPUs(desiredCPUs);
            Task task = new Task("ReconfigureVm") {
                @Override
                protected com.vmware.vim25.mo.Task action() throws RemoteException {
                    return targetReplica.reconfigVM_Task(cpuConfigSpec);
                }
                @Override
                protected ActionException translateException(Throwable th, String message) {
                    // Both faults are mapped to VCPUS_EXCEED_LIMIT so the catch block below can
                    // tell a limit problem from other failures.
                    if (th instanceof InvalidArgument || th instanceof NumVirtualCpusExceedsLimit) {
                        return new VcloudActionException(VcloudActionException.
                                VcloudFailureReason.VCPUS_EXCEED_LIMIT, th);
                    }
                    return super.translateException(th, message);
                }
            };
            task.execute(service, null);
        } catch (ActionException e) {
            if (e instanceof VcloudActionException
                    && ((VcloudActionException)e).getVcloudReason() ==
                    VcloudActionException.VcloudFailureReason.VCPUS_EXCEED_LIMIT) {
                // A limit failure also posts the joex129 notification through the ticket's
                // listener, which must then be non-null.
                eventListener.create(NotificationService.ID.joex129, null).post();
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, e);
            }
            PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, e);
        }
    }

    /**
     * Chooses the server task for creating or reconfiguring a VM. A null targetConfig means
     * create: a storage pod or disks needing placement go through Storage DRS, else the VM path is
     * just "[datastore]" and the container is picked by cluster, pool or host. Otherwise it
     * reconfigures, using Storage DRS when disks need placement and first moving the VM when its
     * folder differs.
     */
    private static Task getTask(final OperationTicket ticket,
                                final VcloudService service,
                                final VirtualMachineConfigInfo targetConfig,
                                final VirtualMachineConfigSpec config,
                                final HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate)
        throws ActionException, RemoteException {
        // The target folder is the VM folder of the datacenter above the ticket's resource pool.
        final Folder folder = Vm.getVmFolder(ticket.getResourcePool(), service);
        Task task;

        // Create VM task
        if (null == targetConfig) {
            // A bracketed datastore name with no file part lets the server choose the folder and
            // file names.
            config.setFiles(new VirtualMachineFileInfo());
            final DatastoreHolder datastore = new DatastoreHolder(ticket.getDatastore(), service.getServerConnection());
            if (datastore.isStoragePod() || !disksToAllocate.isEmpty()) {
                task = createStorageDrsTask(ticket, service, config, disksToAllocate, folder, datastore);
            } else {
                config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
                task = createContainerTask(ticket, service, config, folder);
            }
        } else {
            //  Reconfigure VM task
            if (!disksToAllocate.isEmpty()) {
                task = initReconfigureVmSdrsTask(ticket, service, config, disksToAllocate);
            } else {
                Folder currentVmFolder = null;
                if (ticket.getVm() != null && ticket.getVm().getParent() instanceof Folder) {
                    currentVmFolder = (Folder) ticket.getVm().getParent();
                }
                // A move happens only when the VM's current parent is a Folder whose MOR value
                // differs from the target; otherwise the VM stays where it is.
                boolean targetVmFolderChanged = isTargetVmFolderChanged(folder, currentVmFolder);
                if(targetVmFolderChanged) {
                    final ManagedEntity[] managedEntities = new ManagedEntity[] {ticket.getVm()};
                    try {
                        folder.moveIntoFolder_Task(managedEntities);
                    } catch (RemoteException ex) {
                        throw new VcloudActionException(VcloudActionException.VcloudFailureReason.UPDATE_VM_FOLDER, ex);
                    }
                }

                task = initReconfigVmTask(ticket, config);
            }
        }
        return task;
    }

    /**
     * Compares MOR values, not object identity; a null current folder is reported as unchanged.
     */
    private static boolean isTargetVmFolderChanged(Folder folder, Folder currentVmFolder) {
        return currentVmFolder != null &&
                !currentVmFolder.getMOR().getValue().equals(folder.getMOR().getValue());
    }

    /**
     * Wraps a disk-removal reconfigure in a Task; nothing is sent to the server until execute is
     * called.
     */
    private static Task removeVmDiskTask(final OperationTicket ticket,
                                         final VirtualMachineConfigSpec removeDisksConfig) throws RemoteException {
        final VirtualMachine replica = ticket.getVm();
        final VirtualMachineConfigSpec finalConfig = removeDisksConfig;
        Task task = new Task("RemoveVMDisks") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return replica.reconfigVM_Task(finalConfig);
            }
        };
        return task;
    }

    /**
     * Asks Storage DRS where to put disks added to an existing VM. One VmPodConfigForPlacement is
     * built per storage pod key with that pod's disk locators, and a RECONFIGURE recommendation is
     * requested. The returned Task applies the first recommendation key and turns the result into
     * the VM reference.
     */
    private static Task initReconfigureVmSdrsTask(final OperationTicket ticket,
                                         final VcloudService service,
                                         final VirtualMachineConfigSpec config,
                                         final HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate)
            throws ActionException, RemoteException {
        final VmPodConfigForPlacement[] placement = new VmPodConfigForPlacement[disksToAllocate.keySet().size()];
        int index = 0;
        for (String storagePod : disksToAllocate.keySet()) {
            final DatastoreHolder holder = new DatastoreHolder(storagePod, service.getServerConnection());
            placement[index] = new VmPodConfigForPlacement();
            placement[index].setStoragePod(holder.getMor());
            placement[index].setDisk(disksToAllocate.get(storagePod).toArray(new PodDiskLocator[0]));
            index++;
        }
        final StorageDrsPodSelectionSpec selectionSpec = new StorageDrsPodSelectionSpec();
        selectionSpec.setInitialVmConfig(placement);
        final StoragePlacementSpec placementSpec = new StoragePlacementSpec();
        placementSpec.setType(StoragePlacementSpecPlacementType.RECONFIGURE.value());
        placementSpec.setPodSelectionSpec(selectionSpec);
        placementSpec.setVm(ticket.getVm().getMOR());
        placementSpec.setConfigSpec(config);
        final StorageResourceManager manager = new StorageResourceManager(service.getServerConnection(),
                service.getServiceInstance().getServiceContent().getStorageResourceManager());
        StoragePlacementResult placementResult = null;
        try {
            placementResult = manager.recommendDatastores(placementSpec);
        } catch (RuntimeFault ex) {
            throw Task.translateVcloudException(ex, "ReconfigureVm[sdrs]");
        } catch (RemoteException ex) {
            throw Task.translateVcloudException(ex, "ReconfigureVm[sdrs]");
        }
        if (null != placementResult.getDrsFault()) {
            try {
                // Throwing inside the try lets a missing fault array or message fall back to an
                // SDRS_FAILURE without a message instead of escaping as a NullPointerException.
                throw new VcloudActionException(
                        VcloudActionException.VcloudFailureReason.SDRS_FAILURE,
                        placementResult.getDrsFault().getFaultsByVm()[0].getFault()[0].getLocalizedMessage());
            } catch (NullPointerException ignore) {
                throw new VcloudActionException(VcloudActionException.VcloudFailureReason.SDRS_FAILURE);
            }
        }
        if (null == placementResult.getRecommendations() || placementResult.getRecommendations().length < 1) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.SDRS_FAILURE);
        }
        // A one-element final array so the anonymous Task can capture the chosen recommendation
        // key.
        final String[] recommendation = new String[1];
        recommendation[0] = placementResult.getRecommendations()[0].getKey();
        Task task = new Task("ReconfigureVm[sdrs]") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return manager.applyStorageDrsRecommendation_Task(recommendation);
            }

            @Override
            protected Object translateResult(final Object result) {
                // The apply task's result is an ApplyStorageRecommendationResult; only its VM
                // reference is passed on, and any other result type yields null.
                if (result instanceof ApplyStorageRecommendationResult) {
                    return ((ApplyStorageRecommendationResult) result).getVm();
                }
                return null;
            }
        };
        return task;
    }

    /**
     * Runs the removal reconfigure with the ticket's stop token and turns an unsuccessful task
     * into INTERNAL_ERROR, so callers can rely on the disks being gone when it returns.
     */
    private static void removedVmDisk(final OperationTicket ticket,
                                      final VcloudService service,
                                      final ArrayList<VirtualDeviceConfigSpec> disksToRemove)
            throws RemoteException, ActionException {
        final VirtualMachineConfigSpec removeDisksConfig = new VirtualMachineConfigSpec();
        removeDisksConfig.setDeviceChange(disksToRemove.toArray(new VirtualDeviceConfigSpec[0]));
        final Task task = removeVmDiskTask(ticket, removeDisksConfig);
        task.execute(service, ticket.getStopToken());
        if (false == task.isSuccess()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
    }

    /**
     * Asks Storage DRS for a CREATE placement. With a storage pod the VM path is "[]" and the pod
     * goes into the selection spec; with a plain datastore the path names it and only the listed
     * disks get pod placement. The resource pool comes from the cluster first, then the ticket's
     * pool, then the host's compute resource together with the host itself.
     */
    private static Task createStorageDrsTask(final OperationTicket ticket,
                                             final VcloudService service,
                                             final VirtualMachineConfigSpec config,
                                             final HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate,
                                             final Folder folder,
                                             final DatastoreHolder datastore)
            throws ActionException, RemoteException {
        final StorageDrsPodSelectionSpec selectionSpec = new StorageDrsPodSelectionSpec();
        if (datastore.isStoragePod()) {
            config.getFiles().setVmPathName("[]");
            selectionSpec.setStoragePod(datastore.getMor());
        } else {
            config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
        }
        if (false == disksToAllocate.isEmpty())  {
            final VmPodConfigForPlacement[] placement = new VmPodConfigForPlacement[disksToAllocate.keySet().size()];
            int index = 0;
            for (String storagePod : disksToAllocate.keySet()) {
                final DatastoreHolder holder = new DatastoreHolder(storagePod, service.getServerConnection());
                placement[index] = new VmPodConfigForPlacement();
                placement[index].setStoragePod(holder.getMor());
                placement[index].setDisk(disksToAllocate.get(storagePod).toArray(new PodDiskLocator[0]));
                index++;
            }
            selectionSpec.setInitialVmConfig(placement);
        }
        final StoragePlacementSpec placementSpec = new StoragePlacementSpec();
        placementSpec.setType(StoragePlacementSpecPlacementType.CREATE.value());
        placementSpec.setFolder(folder.getMOR());
        placementSpec.setPodSelectionSpec(selectionSpec);
        placementSpec.setConfigSpec(config);
        if (null == ticket.getCluster()) {
            if (null == ticket.getResourcePool()) {
                final HostSystem container = service.newHostObject(ticket.getHost());
                placementSpec.setHost(container.getMOR());
                placementSpec.setResourcePool(((ComputeResource)container.getParent()).getResourcePool().getMOR());
            } else {
                placementSpec.setResourcePool(VcloudService.newResourcePoolMor(ticket.getResourcePool()));
            }
        } else {
            final ClusterComputeResource container = service.newClusterObject(ticket.getCluster());
            placementSpec.setResourcePool(container.getResourcePool().getMOR());
        }
        final StorageResourceManager manager = new StorageResourceManager(service.getServerConnection(),
                service.getServiceInstance().getServiceContent().getStorageResourceManager());
        StoragePlacementResult placementResult = null;
        try {
            placementResult = manager.recommendDatastores(placementSpec);
        } catch (RuntimeFault ex) {
            throw Task.translateVcloudException(ex, "CreateVm[sdrs]");
        } catch (RemoteException ex) {
            throw Task.translateVcloudException(ex, "CreateVm[sdrs]");
        }
        // Same fault handling as initReconfigureVmSdrsTask: the first fault's message if
        // reachable, else a bare SDRS_FAILURE.
        if (null != placementResult.getDrsFault()) {
            try {
                throw new VcloudActionException(
                        VcloudActionException.VcloudFailureReason.SDRS_FAILURE,
                        placementResult.getDrsFault().getFaultsByVm()[0].getFault()[0].getLocalizedMessage());
            } catch (NullPointerException ignore) {
                throw new VcloudActionException(VcloudActionException.VcloudFailureReason.SDRS_FAILURE);
            }
        }
        if (null == placementResult.getRecommendations() || placementResult.getRecommendations().length < 1) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.SDRS_FAILURE);
        }
        final String[] recommendation = new String[1];
        recommendation[0] = placementResult.getRecommendations()[0].getKey();
        Task task = new Task("CreateVm[sdrs]") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return manager.applyStorageDrsRecommendation_Task(recommendation);
            }

            @Override
            protected Object translateResult(final Object result) {
                if (result instanceof ApplyStorageRecommendationResult) {
                    return ((ApplyStorageRecommendationResult) result).getVm();
                }
                return null;
            }
        };
        return task;
    }

    /**
     * Creates the VM in the cluster's root resource pool with no host, so the server chooses one.
     */
    private static Task createClusterTask(final OperationTicket ticket, final VcloudService service, final VirtualMachineConfigSpec config, final Folder folder) throws ActionException, RemoteException {
        final ClusterComputeResource container = service.newClusterObject(ticket.getCluster());
        final Task task = new Task("CreateVm[cluster]") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return folder.createVM_Task(config, container.getResourcePool(), null);
            }
        };
        return task;
    }

    /**
     * Creates the VM on the given host, in the root resource pool of the host's parent compute
     * resource.
     */
    private static Task createHostTask(final OperationTicket ticket, final VcloudService service, final VirtualMachineConfigSpec config, final Folder folder) throws ActionException, RemoteException {
        final HostSystem container = service.newHostObject(ticket.getHost());
        final Task task = new Task("CreateVm[host]") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return folder.createVM_Task(config, ((ComputeResource) container.getParent()).getResourcePool(),
                        container);
            }
        };
        return task;
    }

    private static Task initReconfigVmTask(final OperationTicket ticket, final VirtualMachineConfigSpec config)
            throws RemoteException {
        final VirtualMachine replica = ticket.getVm();
        final VirtualMachineConfigSpec finalConfig = config;
        final Task task = new Task("ReconfigureVm") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return replica.reconfigVM_Task(finalConfig);
            }
        };
        return task;
    }

    /**
     * Upgrades the VM's virtual hardware to vmxVersion; an InvalidState fault becomes
     * VERSION_UPGRADE. Success of the task alone is not trusted: the config is re-read and must
     * report exactly vmxVersion, and that refreshed config is returned.
     */
    private static VirtualMachineConfigInfo upgradeVm(final String vmxVersion,
                                                      final OperationTicket ticket,
                                                      final VcloudService service)
            throws ActionException {
        final VirtualMachine relica = ticket.getVm();
        final Task task = new Task("UpgradeVm") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return relica.upgradeVM_Task(vmxVersion);
            }

            @Override
            protected ActionException translateException(final Throwable th, final String message) {
                if (th instanceof InvalidState) {
                    return new VcloudActionException(VcloudActionException.VcloudFailureReason.VERSION_UPGRADE, th);
                }
                return super.translateException(th, message);
            }
        };
        task.execute(service, ticket.getStopToken());
        if (false == task.isSuccess()) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.VERSION_UPGRADE);
        }
        final VirtualMachineConfigInfo targetConfig = relica.getConfig();
        if (false == targetConfig.getVersion().equals(vmxVersion)) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.VERSION_UPGRADE);
        }

        return targetConfig;
    }

    /**
     * Destroys the VM with the given MOR value and waits through Task.execute; a stop token may
     * interrupt the wait.
     */
    public static void destroy(final String vmMor, final VcloudService service, final IStopToken stopToken)
            throws ActionException {
        final VirtualMachine vm = new VirtualMachine(service.getServerConnection(), newMor(vmMor));
        new Task("DeleteVm") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.destroy_Task();
            }
        }.execute(service, stopToken);
    }

    /**
     * Breadth-first name search: every node of one level is checked before any child, so the
     * shallowest match wins and, at equal depth, the first in array order. Children of all nodes
     * are merged into one array for the next level; an empty level returns null.
     */
    private static VirtualMachineSnapshotTree find(final VirtualMachineSnapshotTree[] snapshotsTree,
                                                   final String snapshotName) {
        for (VirtualMachineSnapshotTree branch : snapshotsTree) {
            if (branch.name.equals(snapshotName)) {
                return branch;
            }
        }
        final ArrayList<VirtualMachineSnapshotTree> children = new ArrayList<>();
        for (VirtualMachineSnapshotTree branch : snapshotsTree) {
            if (null != branch.getChildSnapshotList()) {
                children.addAll(List.of(branch.getChildSnapshotList()));
            }
        }
        return children.isEmpty() ? null : find(children.toArray(new VirtualMachineSnapshotTree[0]), snapshotName);
    }

    /**
     * Returns null when the VM has no snapshots, no snapshot has that name, or building the VM
     * object fails; the failure is only logged at debug level.
     */
    public static VirtualMachineSnapshotTree findSnapshot(final String vmMor,
                                                          final String snapshotName,
                                                          final VcloudService service) {
        try {
            final VirtualMachine vm = newObject(vmMor, service);
            if (null == vm.getSnapshot() || null == vm.getSnapshot().getRootSnapshotList()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                        "Snapshot is null or snapshots list is empty");
                return null;
            }
            return find(vm.getSnapshot().getRootSnapshotList(), snapshotName);
        } catch (ActionException ignore) {
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                    "Unable to find snapshot with name: \"{0}\" with exception: \"{1}\"",
                    snapshotName, ignore.getReason());
        }
        return null;
    }

    /**
     * Checks every node at the current level by snapshot MOR value, then searches each child list
     * depth-first, returning the first hit or null.
     */
    public static VirtualMachineSnapshotTree findByMor(final VirtualMachineSnapshotTree[] snapshotsTree,
                                                       final String snapshotMor) {
        for (VirtualMachineSnapshotTree branch : snapshotsTree) {
            if (branch.snapshot.getValue().equals(snapshotMor)) {
                return branch;
            }
        }
        VirtualMachineSnapshotTree result = null;
        for (VirtualMachineSnapshotTree branch : snapshotsTree) {
            final VirtualMachineSnapshotTree[] childTree = branch.getChildSnapshotList();
            if (null != childTree && childTree.length > 0) {
                result = findByMor(childTree, snapshotMor);
                if (null != result) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Finds the snapshot by name with find and reverts to it; a VM without snapshots, or a name
     * with no match or no snapshot reference, raises SNAPSHOT_MISSING with the name as hint.
     */
    public static void revert(final String vmMor,
                              final String snapshotName,
                              final VcloudService service,
                              final IStopToken stopToken)
            throws ActionException {
        final VirtualMachine vm = new VirtualMachine(service.getServerConnection(), newMor(vmMor));
        if (null == vm.getSnapshot() || null == vm.getSnapshot().getRootSnapshotList()) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.SNAPSHOT_MISSING)
                    .setHint(snapshotName);
        }
        final VirtualMachineSnapshotTree found = find(vm.getSnapshot().getRootSnapshotList(), snapshotName);
        if (null == found || null == found.snapshot) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.SNAPSHOT_MISSING)
                    .setHint(snapshotName);
        }
        final VirtualMachineSnapshot snapshot = new VirtualMachineSnapshot(service.getServerConnection(),
                found.snapshot);
        new Task("RevertVm") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return snapshot.revertToSnapshot_Task(null);
            }

            @Override
            protected boolean checkException(final Throwable th) {
                // SnapshotLocked is added to the faults that checkException accepts, on top of
                // those the base Task accepts.
                return th instanceof SnapshotLocked || super.checkException(th);
            }
        }.execute(service, stopToken);
    }

    /**
     * Reports whether any of the named datastores sits on a LUN reached through a Fibre Channel or
     * iSCSI adapter of the VM's host. vSAN and vVol datastores give false, or INVALID_ARGUMENT
     * with hint "vsan" or "vvol" when sanOnly is set. Other ActionExceptions, RemoteException and
     * NullPointerException are logged and give false.
     */
    public static boolean requiresSan(final String vmMor,
                                      final Collection<String> datastores,
                                      final boolean sanOnly,
                                      final VcloudService service)
            throws ActionException {
        try {
            final VirtualMachine vm = newObject(vmMor, service);
            final ManagedObjectReference hostMor = vm.getRuntime().getHost();
            final HostSystem host = new HostSystem(service.getServerConnection(), hostMor);
            final HostStorageDeviceInfo storage = host.getHostStorageSystem().getStorageDeviceInfo();
            if (null == storage || null == storage.getHostBusAdapter()) {
                return false;
            }
            String vsanId = null;
            final ArrayList<String> vsanLuns = new ArrayList();
            // Check for VSAN
            final HostVsanSystem vsanSystem = host.getHostVsanSystem();
            final VsanHostConfigInfo vsan = null != vsanSystem ? vsanSystem.getConfig() : null;
            if (null != vsan && vsan.isEnabled()) {
                if (null != vsan.getClusterInfo()) {
                    // Builds a vSAN datastore URL suffix from the cluster UUID's five
                    // dash-separated parts, joining the first three and the last two:
                    // "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee" gives
                    // "/vsan:aaaaaaaabbbbcccc-ddddeeeeeeeeeeee/".
                    final String[] parts = vsan.getClusterInfo().getUuid().split("-");
                    final StringBuilder id = new StringBuilder("/vsan:");
                    id.append(parts[0]);
                    id.append(parts[1]);
                    id.append(parts[2]);
                    id.append("-");
                    id.append(parts[3]);
                    id.append(parts[4]);
                    id.append("/");
                    vsanId = id.toString();
                }
                // Canonical names of the cache and capacity disks in mounted vSAN disk groups; a
                // VMFS extent on any of them marks the datastore as vSAN.
                if (null != vsan.getStorageInfo() && null != vsan.getStorageInfo().getDiskMapInfo()) {
                    for (VsanHostDiskMapInfo info : vsan.getStorageInfo().getDiskMapInfo()) {
                        if (false != info.isMounted()) {
                            if (null != info.getMapping().getSsd()) {
                                final HostScsiDisk disk = info.getMapping().getSsd();
                                vsanLuns.add(disk.getCanonicalName());
                            }
                            if (null != info.getMapping().getNonSsd()) {
                                for (HostScsiDisk disk : info.getMapping().getNonSsd()) {
                                    vsanLuns.add(disk.getCanonicalName());
                                }
                            }
                        }
                    }
                }
            }
            // Device names of SAN adapters only; without any, or without SCSI LUNs, the answer is
            // false.
            final ArrayList<String> sanAdapters = new ArrayList();
            for (HostHostBusAdapter adapter : storage.getHostBusAdapter()) {
                if (adapter instanceof HostFibreChannelHba || adapter instanceof HostInternetScsiHba) {
                    sanAdapters.add(adapter.getDevice());
                }
            }
            if (sanAdapters.isEmpty() || null == storage.getScsiLun()) {
                return false;
            }
            final ArrayList<String> extents = new ArrayList();
            // Only host datastores named in the caller's collection are checked; their VMFS extent
            // disk names are gathered for the LUN match below.
            for (Datastore datastore : host.getDatastores()) {
                if (false == datastores.contains(datastore.getName())) {
                    continue;
                }
                final DatastoreInfo ds = datastore.getInfo();
                if (ds instanceof VmfsDatastoreInfo) {
                    final VmfsDatastoreInfo info = (VmfsDatastoreInfo) ds;
                    for (HostScsiDiskPartition extent : info.getVmfs().getExtent()) {
                        if (vsanLuns.contains(extent.getDiskName())) {
                            if (sanOnly) {
                                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT)
                                        .setHint("vsan");
                            }
                            return false;
                        }
                        extents.add(extent.getDiskName());
                    }
                } else if (ds instanceof VvolDatastoreInfo) {
                    if (sanOnly) {
                        throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT)
                                .setHint("vvol");
                    }
                    return false;
                } else if (null != vsanId && ds instanceof DatastoreInfo && ds.getUrl().endsWith(vsanId)) {
                    if (sanOnly) {
                        throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT)
                                .setHint("vsan");
                    }
                    return false;
                }
            }
            // Turns extent canonical names into SCSI LUN keys, the identifiers the topology data
            // below uses.
            final ArrayList<String> luns = new ArrayList();
            for (ScsiLun lun : storage.getScsiLun()) {
                if (extents.contains(lun.getCanonicalName())) {
                    luns.add(lun.getKey());
                }
            }
            // Topology adapter keys end with the adapter device name. The first SAN adapter
            // matching a topology entry is checked for a LUN of the selected datastores, and the
            // break stops checking other adapters for that entry.
            final HostScsiTopologyInterface[] topologies = storage.getScsiTopology().getAdapter();
            for (HostScsiTopologyInterface topology : topologies) {
                for (String adapter : sanAdapters) {
                    if (!topology.getKey().endsWith(adapter)) {
                        continue;
                    }
                    if (null != topology.getTarget()) {
                        for (HostScsiTopologyTarget target : topology.getTarget()) {
                            for (HostScsiTopologyLun lun : target.getLun()) {
                                if (luns.contains(lun.getScsiLun())) {
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
            }
        } catch (ActionException ex) {
            // INVALID_ARGUMENT is the sanOnly refusal thrown above and must reach the caller;
            // every other failure means "not SAN".
            if (ex.getReason() == ActionException.FailureReason.INVALID_ARGUMENT) {
                throw ex;
            }
            PluginInfoService.getService().error(PluginInfoService.Component.WSDK,
                    "Failed to check SAN support availability", ex);
            return false;
        } catch (RemoteException|NullPointerException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.WSDK,
                    "Failed to check SAN support availability", ex);
            return false;
        }

        return false;
    }

    /**
     * With hotAddOnly, every requested datastore must be visible from the VM's host, and an empty
     * collection gives true. Otherwise one shared datastore is enough. Any exception is logged and
     * gives false.
     */
    public static boolean requiresHotAdd(final String vmMor,
                                         final Collection<String> datastores,
                                         final boolean hotAddOnly,
                                         final VcloudService service) {
        try {
            final VirtualMachine vm = newObject(vmMor, service);
            final HostSystem host = new HostSystem(service.getServerConnection(), vm.getRuntime().getHost());
            final HashSet<String> reachable = new HashSet();
            for (Datastore datastore : host.getDatastores()) {
                reachable.add(datastore.getName());
            }
            if (hotAddOnly) {
                for (String datastore : datastores) {
                    if (false == reachable.contains(datastore)) {
                        return false;
                    }
                }
                return true;
            }
            for (String datastore : reachable) {
                if (datastores.contains(datastore)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.WSDK,
                    "Failed to check HotAdd support availability", ex);
            return false;
        }

        return false;
    }

    /**
     * Moves network cards to new networks by MAC address and renames the VM. The mapping value is
     * a network MOR id; an id that resolves to no network skips that card with an error. A card
     * already on its target network is left out unless MACs are regenerated. Each changed card
     * becomes an EDIT spec, and the task's success is returned.
     */
    public static boolean reconfig(final String vmMor,
                                   String name,
                                   final Map<String, String> vnicMapping,
                                   final boolean shouldGenerateMac,
                                   final VcloudService service,
                                   final IStopToken stopToken)
            throws ActionException {
        final VirtualMachine vm = newObject(vmMor, service);
        // The escaped name is what gets compared with the current name, so a name needing escaping
        // is compared in escaped form.
        name = StringUtils.escapeUrlChars(name);
        final VirtualMachineConfigInfo sourceConfig = vm.getConfig();
        final VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
        final ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList(sourceConfig.getHardware().getDevice().length);
        for (VirtualDevice device : sourceConfig.getHardware().getDevice()) {
            // Reconfigure backings for NICs
            if (device instanceof VirtualEthernetCard) {
                final VirtualEthernetCard nic = (VirtualEthernetCard) device;
                final String macAddress = nic.getMacAddress();
                if (false == vnicMapping.containsKey(macAddress)) {
                    continue;
                }
                // A holder is built even for a null mapping value; the check below only reports a
                // failure when a non-null id does not resolve.
                final NetworkHolder networkHolder = new NetworkHolder(vnicMapping.get(macAddress),
                        service.getServerConnection());
                if ((null != vnicMapping.get(macAddress)) && (null == networkHolder.getNetwork())) {
                    PluginInfoService.getService().error(PluginInfoService.Component.WSDK,
                            "Failed to get Network/DistributedVirtualPortgroup object for MOR \"{0}\"",
                            vnicMapping.get(macAddress));
                    continue;
                }

                // A null mapping moves the NIC to the placeholder network label. A standard network
                // backing is kept; any other backing is replaced by a new standard one.
                if (null == vnicMapping.get(macAddress)) {
                    final VirtualEthernetCardNetworkBackingInfo newBacking
                            = nic.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo
                            ? (VirtualEthernetCardNetworkBackingInfo) nic.getBacking()
                            : new VirtualEthernetCardNetworkBackingInfo();
                    newBacking.setDeviceName(STUB_NETWORK_LABEL);
                    newBacking.setUseAutoDetect(true);
                    nic.setBacking(newBacking);
                } else if (nic.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
                    final VirtualEthernetCardNetworkBackingInfo backing
                            = (VirtualEthernetCardNetworkBackingInfo) nic.getBacking();
                    // A standard-network card mapped to a distributed port group or an opaque
                    // network gets a brand-new backing of that kind.
                    if (networkHolder.isDistributedPortgroup()) {
                        final VirtualEthernetCardDistributedVirtualPortBackingInfo newBacking
                                = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
                        final DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
                        port.setPortgroupKey(networkHolder.getPortgroup().getKey());
                        port.setSwitchUuid(networkHolder.getDistributedSwitch().getUuid());
                        newBacking.setPort(port);
                        nic.setBacking(newBacking);
                    } else if (networkHolder.isOpaqueNetwork()) {
                        final VirtualEthernetCardOpaqueNetworkBackingInfo newBacking
                                = new VirtualEthernetCardOpaqueNetworkBackingInfo();
                        newBacking.setOpaqueNetworkId(networkHolder.getOpaqueNetworkId());
                        newBacking.setOpaqueNetworkType(networkHolder.getOpaqueNetworkType());
                        nic.setBacking(newBacking);
                    } else {
                        // For standard networks, "already there" means the device name equals the
                        // target network's name.
                        if (backing.getDeviceName().equals(networkHolder.getNetwork().getName())) {
                            if (false == shouldGenerateMac) {
                                continue;
                            }
                        } else {
                            //  Change the target network label
                            backing.setDeviceName(networkHolder.getNetwork().getName());
                            backing.setNetwork(networkHolder.getMor());
                        }
                    }
                } else if (nic.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
                    final VirtualEthernetCardDistributedVirtualPortBackingInfo backing
                            = (VirtualEthernetCardDistributedVirtualPortBackingInfo) nic.getBacking();
                    if (networkHolder.isDistributedPortgroup()) {
                        // For distributed port groups, the port group key decides whether the card
                        // already sits on the target.
                        if (backing.getPort().getPortgroupKey().equals(networkHolder.getPortgroup().getKey())) {
                            if (false == shouldGenerateMac) {
                                continue;
                            }
                        } else {
                            final DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
                            port.setPortgroupKey(networkHolder.getPortgroup().getKey());
                            port.setSwitchUuid(networkHolder.getDistributedSwitch().getUuid());
                            backing.setPort(port);
                        }
                    } else if (networkHolder.isOpaqueNetwork()) {
                        final VirtualEthernetCardOpaqueNetworkBackingInfo newBacking
                                = new VirtualEthernetCardOpaqueNetworkBackingInfo();
                        newBacking.setOpaqueNetworkId(networkHolder.getOpaqueNetworkId());
                        newBacking.setOpaqueNetworkType(networkHolder.getOpaqueNetworkType());
                        nic.setBacking(newBacking);
                    } else {
                        final VirtualEthernetCardNetworkBackingInfo newBacking
                                = new VirtualEthernetCardNetworkBackingInfo();
                        newBacking.setDeviceName(networkHolder.getNetwork().getName());
                        newBacking.setNetwork(networkHolder.getMor());
                        newBacking.setUseAutoDetect(true);
                        nic.setBacking(newBacking);
                    }
                } else if (nic.getBacking() instanceof VirtualEthernetCardOpaqueNetworkBackingInfo) {
                    final VirtualEthernetCardOpaqueNetworkBackingInfo backing
                            = (VirtualEthernetCardOpaqueNetworkBackingInfo) nic.getBacking();
                    if (networkHolder.isOpaqueNetwork()) {
                        // For opaque networks, both id and type must match; otherwise the existing
                        // backing is edited in place.
                        if (backing.getOpaqueNetworkId().equals(networkHolder.getOpaqueNetworkId())
                                && backing.getOpaqueNetworkType().equals(networkHolder.getOpaqueNetworkType())) {
                            if (false == shouldGenerateMac) {
                                continue;
                            }
                        } else {
                            backing.setOpaqueNetworkId(networkHolder.getOpaqueNetworkId());
                            backing.setOpaqueNetworkType(networkHolder.getOpaqueNetworkType());
                        }
                    } else if (networkHolder.isDistributedPortgroup()) {
                        final VirtualEthernetCardDistributedVirtualPortBackingInfo newBacking
                                = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
                        final DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
                        port.setPortgroupKey(networkHolder.getPortgroup().getKey());
                        port.setSwitchUuid(networkHolder.getDistributedSwitch().getUuid());
                        newBacking.setPort(port);
                        nic.setBacking(newBacking);
                    } else {
                        final VirtualEthernetCardNetworkBackingInfo newBacking
                                = new VirtualEthernetCardNetworkBackingInfo();
                        newBacking.setDeviceName(networkHolder.getNetwork().getName());
                        newBacking.setNetwork(networkHolder.getMor());
                        newBacking.setUseAutoDetect(true);
                        nic.setBacking(newBacking);
                    }
                } else {
                    // Cards with any other backing type are logged and left unchanged.
                    PluginInfoService.getService().warn(PluginInfoService.Component.WSDK,
                            "VM with unsupported nic type: {0}",
                            nic.getBacking().getClass().getName());
                    continue;
                }
                if (shouldGenerateMac) {
                    // An empty MAC with type "Generated" lets the server assign a new address.
                    nic.setAddressType("Generated");
                    nic.setMacAddress("");
                }
                final VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                spec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
                spec.setDevice(nic);
                devices.add(spec);
            }
        }
        // No card changes and an equal name mean nothing to send, so no task is run and the call
        // reports success.
        if (devices.isEmpty() && vm.getConfig().getName().equals(name)) {
            //  Skip empty reconfigure
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                    "Skipping VM reconfig since nothing is to be changed in VM");
            return true;
        }
        if (false == vm.getConfig().getName().equals(name)) {
            //  Replicate VM name
            config.setName(name);
        }
        if (false == devices.isEmpty()) {
            //  Apply changes for devices
            config.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
        }
        final VirtualMachineConfigSpec finalConfig = config;
        final Task task = new Task("ReconfigureVm") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.reconfigVM_Task(finalConfig);
            }
        };
        task.execute(service, stopToken);

        return task.isSuccess();
    }

    /**
     * Powers on the given VM with no host preference and returns whether the task succeeded.
     */
    public static boolean powerOn(final VirtualMachine vm, final VcloudService service, final IStopToken stopToken)
            throws ActionException {
        final Task task = new Task("PowerOnVm") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.powerOnVM_Task(null);
            }
        };
        task.execute(service, stopToken);
        return task.isSuccess();
    }

    public static boolean powerOff(final ManagedObjectReference vmMor,
                                   final boolean fast,
                                   final VcloudService service,
                                   final IStopToken stopToken)
            throws ActionException {
        final VirtualMachine vm = newObject(vmMor.getValue(), service);
        final Task task = new Task("PowerOffVm") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.powerOffVM_Task();
            }
        };
        // A fast power-off gets an idle timeout of 5 * 60 = 300 and a completion timeout of 15 *
        // 60 = 900, in the units Task uses; otherwise Task's defaults apply.
        if (fast) {
            task.setIdleTimeout(5 * 60).setCompletionTimeout(15 * 60);
        }
        task.execute(service, stopToken);

        return task.isSuccess();
    }

    /**
     * Serializes one device: its class name, every device attribute, and its backing with class
     * name and backing attributes. For disk backings the base file is linked to a disk ticket (by
     * base name, else by base UUID, else a new ticket with a random UUID), and that ticket's UUID
     * is stored as diskUuid so restore can find it.
     */
    private static VcloudBackup.Vm.Device.Builder backupDevice(final VirtualDevice device, final Vm.OperationTicket ticket)
            throws ActionException {
        final VcloudBackup.Vm.Device.Builder backup = VcloudBackup.Vm.Device.newBuilder();
        backup.setType(device.getClass().getName());
        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
            Attribute.backup(attribute, device, backup, ticket);
        }

        if (null != device.getBacking()) {
            final VirtualDeviceBackingInfo backing = device.getBacking();
            final VcloudBackup.Vm.Backing.Builder backupBacking = VcloudBackup.Vm.Backing.newBuilder();
            backupBacking.setType(backing.getClass().getName());
            if (backing instanceof VirtualDiskFlatVer1BackingInfo
                    || backing instanceof VirtualDiskFlatVer2BackingInfo
                    || backing instanceof VirtualDiskSparseVer1BackingInfo
                    || backing instanceof VirtualDiskSparseVer2BackingInfo
                    || backing instanceof VirtualDiskSeSparseBackingInfo
                    || backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                final String baseFile = extractBaseFileName((VirtualDeviceFileBackingInfo) backing);
                // A disk backing with an unsupported type somewhere in its parent chain has no
                // base file and stops the backup with INTERNAL_ERROR.
                if (null == baseFile) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                            "Failed to extract base file name...");
                }
                final String diskUuid = extractBaseFileUuid(backing, ticket.getApiVersion());
                Vm.DiskTicket disk = ticket.getDisksTickets().get(baseFile);
                if (null == disk && null != diskUuid) {
                    disk = ticket.getDisksTickets().values().stream()
                            .filter(val -> diskUuid.equals(val.getBaseFileUuid())).findFirst().orElse(null);
                    if (null != disk) {
                        PluginInfoService.getService().warn(PluginInfoService.Component.WSDK,
                                "Remapping disk {0} -> {1}", disk.getBaseFileName(), baseFile);
                        // Renaming the ticket's base file keeps the map key, so it stays stored
                        // under the old name even though its base file changed.
                        disk.setBaseFileName(baseFile);
                    }
                }
                if (null == disk) {
                    disk = (new Vm.DiskTicket())
                            .setUuid(UUID.randomUUID().toString())
                            .setBaseFileName(baseFile)
                            .setBaseFileUuid(diskUuid);
                    ticket.getDisksTickets().put(baseFile, disk);
                }
                backupBacking.setDiskUuid(disk.getUuid());
            }
            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                Attribute.backup(attribute, backing, backupBacking, ticket);
            }
            backup.setBacking(backupBacking);
        }

        return backup;
    }

    /**
     * Picks a backing for a restored card. A MAC mapping that resolves to a distributed port group
     * or opaque network gets that backing. Everything else falls to a standard backing named
     * "none": it copies the backup's attributes when the backup was a standard backing, else only
     * sets auto-detect. A mapping to a standard network also ends here.
     */
    private static VirtualDeviceBackingInfo restoreNicBacking(final Class type,
                                                              final VcloudBackup.Vm.Device backup,
                                                              final OperationTicket ticket,
                                                              final VcloudService service)
            throws ActionException, InstantiationException, IllegalAccessException {
        NetworkHolder networkHolder = null;
        if (ticket.getNicsMap().containsKey(backup.getMacAddress())) {
            networkHolder = new NetworkHolder(ticket.getNicsMap().get(backup.getMacAddress()),
                    service.getServerConnection());
            if (null == networkHolder.getNetwork()) {
                networkHolder = null;
            }
        }

        if (null != networkHolder) {
            if (networkHolder.isDistributedPortgroup()) {
                final VirtualEthernetCardDistributedVirtualPortBackingInfo backing
                        = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
                final DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
                port.setPortgroupKey(networkHolder.getPortgroup().getKey());
                port.setSwitchUuid(networkHolder.getDistributedSwitch().getUuid());
                backing.setPort(port);
                return backing;
            } else if (networkHolder.isOpaqueNetwork()) {
                final VirtualEthernetCardOpaqueNetworkBackingInfo backing
                        = new VirtualEthernetCardOpaqueNetworkBackingInfo();
                backing.setOpaqueNetworkId(networkHolder.getOpaqueNetworkId());
                backing.setOpaqueNetworkType(networkHolder.getOpaqueNetworkType());
                return backing;
            }
        }

        final VirtualEthernetCardNetworkBackingInfo backing = new VirtualEthernetCardNetworkBackingInfo();
        if (type.equals(VirtualEthernetCardNetworkBackingInfo.class)) {
            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                Attribute.restore(attribute, backup.getBacking(), backing, ticket);
            }
        } else {
            backing.setUseAutoDetect(true);
        }
        // Set after the attribute copy so the backed-up device name is always overwritten.
        backing.setDeviceName(NETWORK_NONE_LABEL);

        return backing;
    }

    /**
     * Builds a restored disk's backing and records capacity and device key in the disk ticket
     * stored under the backup's disk UUID. Capacity prefers the byte value and otherwise
     * multiplies KB by 1024. A known target file becomes a virtual-mode raw mapping to it; a
     * raw-mapped source becomes a thin Flat ver2 disk; other sources keep their type unless thin
     * is forced or they were sparse.
     */
    private static VirtualDeviceBackingInfo restoreDiskBacking(final Class type,
                                                               final VcloudBackup.Vm.Device backup,
                                                               final DatastoreHolder datastore,
                                                               final OperationTicket ticket,
                                                               final VcloudService service)
            throws ActionException, InstantiationException, IllegalAccessException {
        final Vm.DiskTicket disk = ticket.getDiskTicket(backup.getBacking().getDiskUuid());
        if (backup.hasCapacityInBytes() && backup.getCapacityInBytes() > 0) {
            disk.setCapacity(backup.getCapacityInBytes());
        } else {
            disk.setCapacity(backup.getCapacityInKb() * 1024L);
        }
        disk.setDeviceKey(backup.getKey());
        VirtualDeviceFileBackingInfo backing = null;
        if (null != disk.getTargetLatestFileName()) {
            backing = new VirtualDiskRawDiskMappingVer1BackingInfo();
            ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).setCompatibilityMode("virtualMode");
            ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).setDiskMode(PERSISTENT_DISK_ATTRIBUTE);
            ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).setDeviceName(disk.getTargetLatestFileName());
        } else if (type.equals(VirtualDiskRawDiskMappingVer1BackingInfo.class)) {
            backing = new VirtualDiskFlatVer2BackingInfo();
            ((VirtualDiskFlatVer2BackingInfo) backing).setDiskMode(PERSISTENT_DISK_ATTRIBUTE);
            ((VirtualDiskFlatVer2BackingInfo) backing).setThinProvisioned(true);
        } else {
            if (ticket.isForceThinDisks()
                    || type.equals(VirtualDiskSparseVer1BackingInfo.class)
                    || type.equals(VirtualDiskSparseVer2BackingInfo.class)) {
                backing = new VirtualDiskFlatVer2BackingInfo();
            } else {
                backing = (VirtualDeviceFileBackingInfo) type.newInstance();
            }
            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                Attribute.restore(attribute, backup.getBacking(), backing, ticket);
            }
            // forceThinDisks always led to a Flat ver2 backing in the branch above, so the cast
            // holds; thin provisioning is set after the attribute copy so it wins.
            if (ticket.isForceThinDisks()) {
                ((VirtualDiskFlatVer2BackingInfo) backing).setThinProvisioned(true);
                ((VirtualDiskFlatVer2BackingInfo) backing).setEagerlyScrub(false);
            }
        }
        // An empty file name inside a storage pod, or just "[datastore]", lets the server name the
        // new disk file.
        if (datastore.isStoragePod()) {
            backing.setFileName("");
        } else {
            backing.setFileName("[" + datastore.getDatastoreName() + "]");
        }

        return backing;
    }

    /**
     * Turns one backup device into an ADD spec, or returns null for devices that are skipped:
     * sound cards, SCSI or PCI passthrough, and disks whose normalized label is missing from
     * disksMap. Disks get a CREATE file operation so a new disk file is made. Backings are chosen
     * by device type as in restoreOthersDevice, with disks going through restoreDiskBacking.
     */
    private static VirtualDeviceConfigSpec restoreDevice(final VcloudBackup.Vm.Device backup,
                                                         final OperationTicket ticket,
                                                         final DatastoreHolder datastoreHolder,
                                                         final ArrayList<OptionValue> extraOptions,
                                                         final VcloudService service)
            throws ActionException {
        final VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
        spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
        try {
            final VirtualDevice device = (VirtualDevice) Class.forName(backup.getType()).newInstance();
            // NICs are built by restoreNic, which maps their networks. Sound cards and SCSI or PCI
            // passthrough devices are never recreated.
            if (device instanceof VirtualEthernetCard) {
                spec.setDevice(restoreNic(backup, ticket, service));
                return spec;
            }
            if (device instanceof VirtualSoundCard
                    || device instanceof VirtualSCSIPassthrough
                    || device instanceof VirtualPCIPassthrough) {
                return null;
            }
            if (device instanceof VirtualDisk) {
                final String uuid = ticket.getDisksMap()
                        .get(StringUtils.normalizeDiskLabel(backup.getDeviceInfo().getLabel()));
                if (null == uuid) {
                    //  Skip disks that are missing from the disks map
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping disk with label " +
                            "\"{0}\"", backup.getDeviceInfo().getLabel());
                    return null;
                }
                spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.CREATE);
            }
            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
                Attribute.restore(attribute, backup, device, ticket);
            }
            if (device instanceof VirtualMachineVideoCard) {
                final VirtualMachineVideoCard video = (VirtualMachineVideoCard) device;
                // An auto-detecting video card is given 4 * 1024 = 4096 KB of video memory and, if
                // the backup recorded displays, exactly one display.
                if (null != video.isUseAutoDetect() && video.isUseAutoDetect()) {
                    video.setVideoRamSizeInKB(4 * 1024l);
                    if (backup.hasDisplays()) {
                        video.setNumDisplays(1);
                    }
                }
            }
            if (backup.hasBacking()) {
                VirtualDeviceBackingInfo backing = null;
                final Class type = Class.forName(backup.getBacking().getType());
                if (device instanceof VirtualCdrom) {
                    backing = new VirtualCdromRemotePassthroughBackingInfo();
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setDeviceName("");
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setExclusive(backup.getBacking().getExclusive());
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setUseAutoDetect(backup.getBacking().getUseAutoDetect());
                } else if (device instanceof VirtualFloppy) {
                    backing = new VirtualFloppyRemoteDeviceBackingInfo();
                    ((VirtualFloppyRemoteDeviceBackingInfo) backing).setDeviceName("");
                    ((VirtualFloppyRemoteDeviceBackingInfo) backing).setUseAutoDetect(backup.getBacking()
                            .getUseAutoDetect());
                } else if (device instanceof VirtualSerialPort) {
                    backing = new VirtualSerialPortDeviceBackingInfo();
                    ((VirtualSerialPortDeviceBackingInfo) backing).setDeviceName("");
                    ((VirtualSerialPortDeviceBackingInfo) backing).setUseAutoDetect(true);
                } else if (device instanceof VirtualDisk
                        && VirtualDeviceFileBackingInfo.class.isAssignableFrom(type)) {
                    backing = restoreDiskBacking(type, backup, datastoreHolder, ticket, service);
                    // A disk restored onto a policy-selected datastore carries the same storage
                    // profile on its own spec.
                    if (null != datastoreHolder.getSpbmProfile()) {
                        spec.setProfile(new VirtualMachineDefinedProfileSpec[]{datastoreHolder.getSpbmProfile()});
                    }
                } else if (type.equals(VirtualPrecisionClockSystemClockBackingInfo.class)) {
                    backing = new VirtualPrecisionClockSystemClockBackingInfo();
                    ((VirtualPrecisionClockSystemClockBackingInfo) backing).setProtocol(null);
                } else {
                    backing = (VirtualDeviceBackingInfo) type.newInstance();
                    for (Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                        Attribute.restore(attribute, backup.getBacking(), backing, ticket);
                    }
                }
                device.setBacking(backing);
            }
            spec.setDevice(device);
            return spec;
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.DEVICE_OPERATION, ex);
        }
    }

    /**
     * Captures a snapshot's configuration into a protobuf message stored on the ticket as
     * vmConfig. CPU count, memory, version and the VM attribute table are recorded, then every
     * extra option except the UUID tag, then every device through backupDevice, adding NIC tickets
     * for network cards. It always returns true; failures surface as exceptions.
     */
    public static boolean backup(final VirtualMachineSnapshot snapshot,
                                 final Vm.OperationTicket ticket,
                                 final VcloudService service)
            throws ActionException {

        // The API version must be on the ticket before any attribute copy, since the attribute
        // code and the checks below read it.
        ticket.setApiVersion(service.getApiVersion());

        final VcloudBackup.Vm.Builder backup = VcloudBackup.Vm.newBuilder();
        final VirtualMachineConfigInfo sourceConfig = snapshot.getConfig();

        final VcloudBackup.Vm.Config.Builder config = VcloudBackup.Vm.Config.newBuilder();
        config.setVersion(sourceConfig.getVersion());
        config.setNumCpus(sourceConfig.getHardware().getNumCPU());
        config.setMemoryMb(sourceConfig.getHardware().getMemoryMB());
        config.setTemplate(sourceConfig.isTemplate());
        // A plain string comparison: "5.1" and "6.7" compare greater than "5.0", while "5.0"
        // itself does not, so these three fields are recorded only above it.
        if (ticket.getApiVersion().compareTo("5.0") > 0) {
            if (null != sourceConfig.getHardware().getNumCoresPerSocket()) {
                config.setNumCoresPerSocket(sourceConfig.getHardware().getNumCoresPerSocket());
            }
            if (null != sourceConfig.getHardware().isVirtualICH7MPresent()) {
                config.setVirtualIch7MPresent(sourceConfig.getHardware().isVirtualICH7MPresent());
            }
            if (null != sourceConfig.getHardware().isVirtualSMCPresent()) {
                config.setVirtualSmcPresent(sourceConfig.getHardware().isVirtualSMCPresent());
            }
        }
        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES) {
            Attribute.backup(attribute, sourceConfig, config, ticket);
        }
        //  Backup VAppConfig from the VM config if the snapshot config has none
        if (null == sourceConfig.getVAppConfig() && null != ticket.getVm()) {
            final VirtualMachineConfigInfo vmConfig = ticket.getVm().getConfig();
            if (null != vmConfig.getVAppConfig()) {
                Attribute.backup(Attribute.findAttribute(Attribute.VM_ATTRIBUTES, "VAppConfig"), vmConfig, config,
                        ticket);
            }
        }
        backup.setConfig(config);

        final VcloudBackup.Vm.ExtraOption.Builder extra = VcloudBackup.Vm.ExtraOption.newBuilder();
        for (OptionValue option : sourceConfig.getExtraConfig()) {
            final String key = option.getKey();
            if (key.equals(RALVIDEX_UUID_EXTRA_OPTION)) {
                continue;
            }
            // One builder is reused for every option; addExtraOption takes the built value and
            // clear() resets it, so a missing value does not carry over from the previous option.
            // Non-string values are stored with a name only.
            extra.setName(key);
            if (null != option.getValue() && option.getValue() instanceof String) {
                extra.setValue((String) option.getValue());
            }
            backup.addExtraOption(extra);
            extra.clear();
        }

        for (VirtualDevice device : sourceConfig.getHardware().getDevice()) {
            backup.addDevices(backupDevice(device, ticket));
            if (device instanceof VirtualEthernetCard) {
                ticket.addNic(new Vm.NicTicket(device.getDeviceInfo().getLabel(), ((VirtualEthernetCard)device).getMacAddress()));
            }
        }

        ticket.setVmConfig(backup.build().toByteString());

        return true;
    }

    /**
     * Downloads the nvram and BIOS side files named in the snapshot's extra config, but only
     * values without '/', which live in the VM's own folder. Content is kept when a full backup
     * runs, no hash is known, or the hash differs, so unchanged files carry no bytes. Files that
     * cannot be read are logged and left out.
     */
    public static void resolveRelatedFiles(final VirtualMachineSnapshot snapshot,
                                           final Vm.OperationTicket ticket,
                                           final VcloudService service,
                                           final boolean isRunFullBackup)
            throws ActionException {
        // Climbs to the datacenter, whose name getFile needs; without one the method returns
        // without touching the files map.
        ManagedEntity entity = ticket.getVm().getParent();
        while (null != entity && false == entity.getMOR().getType().equals(DATACENTER_MOREF_TYPE)) {
            entity = entity.getParent();
        }
        String folder = null;
        String datastore = null;
        final VirtualMachineConfigInfo config = snapshot.getConfig();
        final String vmPath = config.getFiles().getVmPathName();
        if (false == vmPath.startsWith("[")) {
            datastore = vmPath;
            folder = config.getName() + "/";
        } else {
            // Same path split as uploadFiles: "[ds1] web/web.vmx" gives datastore "ds1" and folder
            // "web/".
            datastore = vmPath.substring(1, vmPath.indexOf(']'));
            if (-1 == vmPath.lastIndexOf('/')) {
                //  Path without a folder, e.g. "[datastore] vm.vmx"
                folder = "";
            } else {
                folder = vmPath.substring(vmPath.indexOf(']') + 2, vmPath.lastIndexOf('/') + 1);
            }
        }
        if (null == entity || null == datastore || null == folder) {
            return;
        }
        final HashMap<String, Vm.FileTicket> updatedTickets = new HashMap();
        for (OptionValue option : config.getExtraConfig()) {
            final String key = option.getKey();
            if ((key.equals(NVRAM_EXTRA_OPTION) || key.equals(BIOS440_FILENAME_EXTRA_OPTION) || key.endsWith(BIOS_FILENAME_EXTRA_OPTION_SUFFIX))
                    && false == ((String) option.getValue()).contains("/")) {
                try {
                    final ByteString content = service.getFile(entity.getName(), datastore,
                            folder + (String) option.getValue());
                    if (null != content) {
                        Vm.FileTicket file = null;
                        if (ticket.getFiles().containsKey(key)) {
                            file = ticket.getFiles().get(key);
                        } else {
                            file = new Vm.FileTicket(key);
                        }
                        final byte[] hash = HashUtils.hash(content);
                        if (isRunFullBackup || null == file.getHash() || !HashUtils.test(hash, file.getHash())) {
                            file.setContent(content);
                        }
                        // hashNew is set every time while hash is left alone, so the caller can
                        // compare or store the fresh value later.
                        updatedTickets.put(key, file.setLabel((String) option.getValue()).setHashNew(hash));
                    }
                } catch (ActionException ex) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, ex);
                }
            }
        }

        // Replaces the whole map, so a file that was not read this time drops out of the ticket.
        ticket.setFiles(updatedTickets);
    }

    /**
     * Updates disk tickets for file-backed, non-independent disks whose device key, as a string
     * such as "2000", is in disksMap. Tickets are matched as in backupDevice (base name, then base
     * UUID), and new ones get a random UUID. Latest file, label, key, change id and base UUID are
     * refreshed, and capacity uses bytes when the API version is at least "5.5" and bytes are
     * reported.
     */
    public static void resolveDisks(final VirtualMachineSnapshot snapshot, final Vm.OperationTicket ticket) {
        final String apiVersion = snapshot.getServerConnection().getServiceInstance().getServiceContent()
                .getAbout().getApiVersion();
        for (VirtualDevice device : snapshot.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualDisk && ((VirtualDisk) device).getBacking() instanceof VirtualDeviceFileBackingInfo) {
                final VirtualDeviceFileBackingInfo backing
                        = (VirtualDeviceFileBackingInfo) ((VirtualDisk) device).getBacking();
                final String diskKey = Integer.toString(device.getKey());
                if (false == isIndependentDisk(backing) && ticket.getDisksMap().containsKey(diskKey)) {
                    final String baseFile = extractBaseFileName(backing);
                    final String diskUuid = extractBaseFileUuid(backing, apiVersion);
                    Vm.DiskTicket diskTicket = ticket.getDiskTicket(baseFile);
                    if (null == diskTicket && null != diskUuid) {
                        diskTicket = ticket.getDisksTickets().values().stream()
                                .filter(val -> diskUuid.equals(val.getBaseFileUuid())).findFirst().orElse(null);
                        if (null != diskTicket) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.WSDK,
                                    "Remapping disk {0} -> {1}", diskTicket.getBaseFileName(), baseFile);
                            diskTicket.setBaseFileName(baseFile);
                        }
                    }
                    if (null == diskTicket) {
                        diskTicket = (new Vm.DiskTicket())
                                .setUuid(UUID.randomUUID().toString())
                                .setBaseFileName(baseFile);
                        ticket.setDiskTicket(baseFile, diskTicket);
                    }
                    diskTicket.setLatestFileName(backing.getFileName())
                            .setLabel(device.getDeviceInfo().getLabel())
                            .setDeviceKey(((VirtualDisk) device).getKey())
                            .setChangeId(extractChangeId(backing))
                            .setBaseFileUuid(diskUuid);
                    // Disks on NFS datastores are flagged so the first changed-block pass can be
                    // skipped for them.
                    if (new DatastoreHolder(backing.getDatastore().getValue(), snapshot.getServerConnection()).isNfs()) {
                        diskTicket.setShouldSkipInitialCbt(true);
                    }
                    if (apiVersion.compareTo("5.5") >= 0 && null != ((VirtualDisk) device).getCapacityInBytes()) {
                        diskTicket.setCapacity(((VirtualDisk) device).getCapacityInBytes());
                    } else {
                        diskTicket.setCapacity(1024l * ((VirtualDisk) device).getCapacityInKB());
                    }
                } else {
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping disk \"{0}\"",
                            diskKey);
                }
            }
        }
    }

    /**
     * Like resolveDisks but fills DiskState entries keyed by device label and keeps every
     * non-independent disk whose base file can be found; a label seen for the first time gets a
     * new state with a random UUID.
     */
    public static void resolveLabeledDisks(final VirtualMachineSnapshot snapshot,
                                           final HashMap<String, DiskState> labeledDisks) {
        final String apiVersion = snapshot.getServerConnection().getServiceInstance().getServiceContent()
                .getAbout().getApiVersion();
        for (VirtualDevice device : snapshot.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualDisk && ((VirtualDisk) device).getBacking() instanceof VirtualDeviceFileBackingInfo) {
                final VirtualDisk disk = (VirtualDisk) device;
                final VirtualDeviceFileBackingInfo backing = (VirtualDeviceFileBackingInfo) disk.getBacking();
                final String baseFile = extractBaseFileName(backing);
                if (null != baseFile && false == isIndependentDisk(backing)) {
                    DiskState state = labeledDisks.get(disk.getDeviceInfo().getLabel());
                    if (null == state) {
                        state = new DiskState();
                        state.setUuid(UUID.randomUUID().toString());
                        labeledDisks.put(disk.getDeviceInfo().getLabel(), state);
                    }
                    state.setSourceCurrent(backing.getFileName())
                            .setSourceBase(baseFile)
                            .setLabel(disk.getDeviceInfo().getLabel());
                    state.setDeviceKey(disk.getKey())
                            .setChangeId(extractChangeId(backing))
                            .setSourceDiskUuid(extractBaseFileUuid(backing, apiVersion));
                    if (apiVersion.compareTo("5.5") >= 0 && null != disk.getCapacityInBytes()) {
                        state.setCapacity(disk.getCapacityInBytes());
                    } else {
                        state.setCapacity(1024L * disk.getCapacityInKB());
                    }
                } else {
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping disk \"{0}\"",
                            baseFile);
                }
            }
        }
    }

    /**
     * Appends one NIC ticket per network card of the snapshot, with label and MAC.
     */
    public static void enumNics(final VirtualMachineSnapshot snapshot, final Vm.OperationTicket ticket) {
        for (VirtualDevice device : snapshot.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualEthernetCard) {
                ticket.addNic(new Vm.NicTicket(device.getDeviceInfo().getLabel(), ((VirtualEthernetCard) device).getMacAddress()));
            }
        }
    }

    /**
     * Recreates a VM from a backup message and returns its new reference, or null when creation
     * yields none. The spec is built from the VM attributes, version (vmVersion when the backup
     * has none), a unique name, one CPU and memory. Filtered extra options get a new UUID tag,
     * devices come from restoreDevice, and the datastore from createDatastoreHolder. After
     * creation it sets the real CPU count, uploads side files and records target disk names.
     */
    public static ManagedObjectReference restore(final String vmVersion,
                                                 final VcloudBackup.Vm backup,
                                                 final Vm.OperationTicket ticket,
                                                 final VcloudService service)
            throws ActionException {

        ticket.setApiVersion(service.getApiVersion());

        final VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
        int desiredCPUs = backup.getConfig().getNumCpus();
        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES) {
            Attribute.restore(attribute, backup.getConfig(), config, ticket);
        }
        if ((null == backup.getConfig().getVersion()) || (backup.getConfig().getVersion().isEmpty())) {
            config.setVersion(vmVersion);
        } else {
            config.setVersion(backup.getConfig().getVersion());
        }
        // The name gets a random UUID suffix, so repeated restores of the same VM never collide.
        config.setName(createVmName(ticket.getName()));
        //  The desired CPU count is assigned after the VM is created
        config.setNumCPUs(1);
        config.setMemoryMB((long) backup.getConfig().getMemoryMb());
        if (ticket.getApiVersion().compareTo("5.0") >= 0) {
            if (backup.getConfig().hasNumCoresPerSocket()) {
                config.setNumCoresPerSocket(backup.getConfig().getNumCoresPerSocket());
            }
            if (backup.getConfig().hasVirtualIch7MPresent()) {
                config.setVirtualICH7MPresent(backup.getConfig().getVirtualIch7MPresent());
            }
            if (backup.getConfig().hasVirtualSmcPresent()) {
                config.setVirtualSMCPresent(backup.getConfig().getVirtualSmcPresent());
            }
        }
        final ArrayList<OptionValue> extra = new ArrayList();
        final HashMap<String, FileTicket> files = new HashMap();
        for (int i = 0; i < backup.getExtraOptionCount(); ++i) {
            final String key = backup.getExtraOption(i).getName();
            final OptionValue option = new OptionValue();
            option.setKey(key);
            option.setValue(backup.getExtraOption(i).getValue());
            if (key.equals(NVRAM_EXTRA_OPTION)) {
                // The nvram value is replaced by a name built for the new VM, and that name also
                // becomes the nvram file ticket's label below, so the uploaded file matches the
                // new setting.
                option.setValue(StringUtils.buildVmNvramName(ticket.getName(), ticket.getApiVersion(), service.getApiType()));
            } else {
                if (key.equals(SCHED_SWAP_DERIVED_NAME_EXTRA_OPTION) || key.startsWith(PCI_PASSTHRU_EXTRA_OPTION_PREFIX)
                        || key.startsWith(SCSI_PASSTHRU_EXTRA_OPTION_PREFIX)
                        || key.endsWith(ETHERNET_PASSTHRU_EXTRA_OPTION_SUFFIX)
                        || key.equals(ENCRYPTION_BUNDLE_EXTRA_OPTION)
                        || (Cbt.testExtraOption(option.getKey()) && false == ticket.isFullRestore())
                        || (ticket.isFullRestore() && key.equals(UUID_ACTION_EXTRA_OPTION))) {
                    //  Skip migration options
                    continue;
                }
            }
            if ((key.equals(NVRAM_EXTRA_OPTION) || key.equals(BIOS440_FILENAME_EXTRA_OPTION) || key.endsWith(BIOS_FILENAME_EXTRA_OPTION_SUFFIX))
                    && ticket.getFiles().containsKey(key)) {
                files.put(key, ticket.getFiles().get(key).setLabel((String) option.getValue()));
            }
            extra.add(option);
        }
        final OptionValue ralvidexUuid = new OptionValue();
        ralvidexUuid.setKey(RALVIDEX_UUID_EXTRA_OPTION);
        ralvidexUuid.setValue(UUID.randomUUID().toString());
        extra.add(ralvidexUuid);
        // A full restore drops any backed-up uuid.action and adds uuid.action=create, so exactly
        // one such option is sent.
        if (ticket.isFullRestore()) {
            //  Make the target create a new UUID
            final OptionValue uuidAction = new OptionValue();
            uuidAction.setKey(UUID_ACTION_EXTRA_OPTION);
            uuidAction.setValue("create");
            extra.add(uuidAction);
        }
        // Only side files whose keys survived the filter stay on the ticket; uploadFiles later
        // sends those that carry content.
        ticket.setFiles(files);
        final Folder folder = getVmFolder(ticket.getResourcePool(), service);
        final ResourcePool resourcePool = new ResourcePool(service.getServerConnection(),
                VcloudService.newResourcePoolMor(ticket.getResourcePool()));
        ClusterComputeResource clusterComputeResource = null;
        try {
            // The resource pool's owner is cast to a cluster, so the ticket's pool must belong to
            // a cluster; its datastores are the candidates for placement.
            clusterComputeResource = (ClusterComputeResource) resourcePool.getOwner();
        } catch (RemoteException re) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, re);
        }
        final DatastoreHolder datastoreHolder =
                createDatastoreHolder(ticket.getDatastore(), clusterComputeResource, service);

        final ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList(backup.getDevicesCount());
        StringBuffer drivesLog = new StringBuffer(MessageFormat.format("Restore \"{0}\" by backup devices:[",
                backup.getConfig().getName()));
        int count = 0;
        for (int i = 0; i < backup.getDevicesCount(); ++i) {
            final VirtualDeviceConfigSpec spec =
                    Vm.restoreDevice(backup.getDevices(i), ticket, datastoreHolder, extra, service);
            if (null != spec) {
                devices.add(spec);
                drivesLog.append("\n\t");
                drivesLog.append(MessageFormat.format("Index = {0}, {1}", count,
                        ReflectionToStringBuilder.toString(spec.getDevice(), new RecursiveToStringStyle() {
                            @Override
                            protected boolean accept(final Class<?> type) {
                                // Java 17 keeps the fields of java.lang.Enum closed: enums print by name.
                                return false == type.isEnum();
                            }
                        })));
                ++count;
            }
        }
        drivesLog.append("\n]");
        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, drivesLog.toString());

        config.setExtraConfig(extra.toArray(new OptionValue[0]));
        config.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
        config.setFiles(new VirtualMachineFileInfo());
        // Only the datastore is named; the server derives the VM folder and file names.
        config.getFiles().setVmPathName("[" + datastoreHolder.getDatastoreName() + "]");
        if (null != datastoreHolder.getSpbmProfile()) {
            config.setVmProfile(new VirtualMachineDefinedProfileSpec[]{datastoreHolder.getSpbmProfile()});
        }

        final VirtualMachineConfigSpec finalConfig = config;
        final Folder finalFolder = folder;
        final ResourcePool container = resourcePool;
        final Task task = new Task("CreateVm[pool]") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return finalFolder.createVM_Task(finalConfig, container, null);
            }
        };
        final ManagedObjectReference vmMor = (ManagedObjectReference) task.execute(service, ticket.getStopToken());
        if (null != vmMor) {
            //  Assign desired CPUs
            Vm.assignDesiredCPUs(vmMor.getValue(), service, ticket.getEventListener(), desiredCPUs);
            if (false == files.isEmpty()) {
                try {
                    // Upload failures are logged and do not fail the restore; the VM already
                    // exists at this point.
                    Vm.uploadFiles(Vm.newObject(vmMor.getValue(), service), ticket.getFiles(), service);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
                }
            }
            // Runs last so the target names are read from the VM as created.
            Vm.remapTargetDisks(vmMor.getValue(), ticket, service);
        }

        return vmMor;
    }

    /**
     * A cluster takes precedence over a resource pool, and a pool over a host.
     */
    private static Task createContainerTask(final OperationTicket ticket, final VcloudService service, final VirtualMachineConfigSpec finalConfig, final Folder finalFolder) throws ActionException, RemoteException {
        Task task;
        //TODO: check if we can create vm just using the vm folder
        if (null != ticket.getCluster()) {
            task = createClusterTask(ticket, service, finalConfig, finalFolder);
        } else if (null != ticket.getResourcePool()) {
            task = createResourcePoolTask(ticket, service, finalConfig, finalFolder);
        } else {
            task = createHostTask(ticket, service, finalConfig, finalFolder);
        }
        return task;
    }

    /**
     * Builds a Datacenter object from the ticket's datacenter MOR value without a server lookup.
     */
    private static Datacenter getDatacenterInstance(final OperationTicket ticket, final VcloudService service) throws ActionException {
        ManagedObjectReference datacenterMor = new ManagedObjectReference();
        datacenterMor.setType(DATACENTER_MOREF_TYPE);
        datacenterMor.setValue(ticket.getDatacenter());
        return new Datacenter(service.getServerConnection(), datacenterMor);
    }

    /**
     * Creates the VM in the ticket's resource pool with no host, so the server chooses one.
     */
    private static Task createResourcePoolTask(final OperationTicket ticket, final VcloudService service, final VirtualMachineConfigSpec finalConfig, final Folder finalFolder) throws ActionException, RemoteException {
        final ResourcePool container = service.newResourcePoolObject(ticket.getResourcePool());
        final Task task = new Task("CreateVm[pool]") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return finalFolder.createVM_Task(finalConfig, container, null);
            }
        };
        return task;
    }

    /**
     * Copies the created VM's disk file names into the disk tickets whose device key equals a
     * disk's key. Names already set are kept, so raw mappings to existing files are not
     * overwritten. A VM without a config is an INTERNAL_ERROR.
     */
    public static void remapTargetDisks(final String vmMor, final Vm.OperationTicket ticket, final VcloudService service)
            throws ActionException {
        final VirtualMachine vm = newObject(vmMor, service);
        if (null == vm.getConfig()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualDisk && ((VirtualDisk) device).getBacking() instanceof VirtualDeviceFileBackingInfo) {
                for (Vm.DiskTicket disk : ticket.getDisksTickets().values()) {
                    if (disk.getDeviceKey() == device.getKey()) {
                        if (null == disk.getTargetBaseFileName()) {
                            disk.setTargetBaseFileName(extractBaseFileName(
                                    (VirtualDeviceFileBackingInfo) ((VirtualDisk) device).getBacking()));
                        }
                        if (null == disk.getTargetLatestFileName()) {
                            disk.setTargetLatestFileName(
                                    ((VirtualDeviceFileBackingInfo)((VirtualDisk)device).getBacking()).getFileName());
                        }
                    }
                }
            }
        }
    }

    /**
     * True when any file-backed disk of the VM uses one of the given file names, i.e. that disk is
     * currently attached; errors are logged and give false.
     */
    public static boolean testHotAdd(final String vmMor, final Collection<String> disks, final VcloudService service) {
        try {
            final VirtualMachineConfigInfo config = newObject(vmMor, service).getConfig();
            if (null == config) {
                return false;
            }
            for (VirtualDevice device : config.getHardware().getDevice()) {
                if (device instanceof VirtualDisk && ((VirtualDisk) device).getBacking() instanceof
                        VirtualDeviceFileBackingInfo && disks.contains(
                                ((VirtualDeviceFileBackingInfo) ((VirtualDisk) device).getBacking()).getFileName())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
            return false;
        }

        return false;
    }

    /**
     * Detaches every file-backed disk whose file name is in the list with one reconfigure. No file
     * operation is set, so only the device is removed. Nothing to detach counts as success; a
     * failed task or any exception gives false.
     */
    public static boolean cleanupHotAdd(final String vmMor, final Collection<String> disks, final VcloudService service) {
        try {
            final VirtualMachine vm = newObject(vmMor, service);
            final VirtualMachineConfigInfo config = vm.getConfig();
            if (null == config) {
                return false;
            }
            final ArrayList<VirtualDeviceConfigSpec> toRemove = new ArrayList();
            for (VirtualDevice device : config.getHardware().getDevice()) {
                if (device instanceof VirtualDisk && ((VirtualDisk) device).getBacking() instanceof
                        VirtualDeviceFileBackingInfo && disks.contains(
                                ((VirtualDeviceFileBackingInfo) ((VirtualDisk) device).getBacking()).getFileName())) {
                    final VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                    spec.setDevice(device);
                    spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
                    toRemove.add(spec);
                }
            }
            if (toRemove.isEmpty()) {
                return true;
            }
            final Task task = new Task("CleanupHotAddDisks") {
                @Override
                protected com.vmware.vim25.mo.Task action() throws RemoteException {
                    final VirtualMachineConfigSpec cleanup = new VirtualMachineConfigSpec();
                    cleanup.setDeviceChange(toRemove.toArray(new VirtualDeviceConfigSpec[0]));
                    return vm.reconfigVM_Task(cleanup);
                }
            };
            task.execute(service, null);
            if (!task.isSuccess()) {
                return false;
            }
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
            return false;
        }

        return true;
    }

    /**
     * True when the VM has any disk with a raw-mapping backing, the kind restoreDiskBacking builds
     * when a target file already exists.
     */
    public static boolean isFlashBooted(final String vmMor, final VcloudService service)
            throws ActionException {
        final VirtualMachine vm = newObject(vmMor, service);
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualDisk && ((VirtualDisk) device).getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the VM config carries a key id, or any disk with a Flat ver2, SeSparse or Sparse
     * ver2 backing has a key whose id is set; other backing types are not examined.
     */
    public static boolean isEncrypted(final VirtualMachine vm)
            throws ActionException {
        if (null != vm.getConfig().getKeyId()) {
            return true;
        }
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualDisk) {
                CryptoKeyId key = null;
                if (((VirtualDisk) device).getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                    key = ((VirtualDiskFlatVer2BackingInfo) ((VirtualDisk) device).getBacking()).getKeyId();
                } else if (((VirtualDisk) device).getBacking() instanceof VirtualDiskSeSparseBackingInfo) {
                    key = ((VirtualDiskSeSparseBackingInfo) ((VirtualDisk) device).getBacking()).getKeyId();
                } else if (((VirtualDisk) device).getBacking() instanceof VirtualDiskSparseVer2BackingInfo) {
                    key = ((VirtualDiskSparseVer2BackingInfo) ((VirtualDisk) device).getBacking()).getKeyId();
                }
                if (null != key && null != key.getKeyId()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isEncrypted(final String vmMor, final VcloudService service)
            throws ActionException {
        return isEncrypted(newObject(vmMor, service));
    }

    /**
     * Climbs from the resource pool to its Datacenter and returns that datacenter's VM folder; any
     * failure, including reaching the top without a datacenter, is wrapped as INTERNAL_ERROR.
     */
    public static Folder getVmFolder(String resourcePoolMorId, VcloudService service) throws ActionException {
        try {
            ResourcePool resourcePool = new ResourcePool(service.getServerConnection(),
                    VcloudService.newResourcePoolMor(resourcePoolMorId));
            ManagedEntity parentEntity = resourcePool.getParent();
            while (null != parentEntity && false == parentEntity instanceof Datacenter) {
                parentEntity = parentEntity.getParent();
            }
            return ((Datacenter) parentEntity).getVmFolder();
        } catch (Exception ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * Picks the target datastore through the storage policy service for the cluster's datastores.
     * "*" takes the first default profile and its datastores; any other value must equal a profile
     * name and is checked for compatibility. In both cases the candidate with the most free space
     * wins. Every exception, including the ones thrown here, is rethrown as a new INTERNAL_ERROR
     * wrapping it.
     */
    public static DatastoreHolder createDatastoreHolder(final String storageProfile,
                                                         final ClusterComputeResource clusterComputeResource,
                                                         final VcloudService service) throws ActionException {
        Datastore datastore = null;
        VirtualMachineDefinedProfileSpec spbmProfile = null;
        DatastoreHolder datastoreHolder = null;
        try {
            // The policy service reuses the current session: the cookie is cut at the first ';'
            // and the part after '=' is kept, so "name=value; Path=/" gives "value".
            String[] tokens = service.getServerConnection().getVimService().getWsc().getCookie().split(";");
            tokens = tokens[0].split("=");
            String extractedCookie = tokens[1];
            // try-with-resources closes the policy service connection on every exit path,
            // including the errors thrown inside.
            try (SPBMService spbmService =
                         new SPBMService(service.getHost(), service.getPort(), extractedCookie)) {
                // Each cluster datastore becomes a placement hub with its MOR value and type; a
                // cluster with no datastores is refused.
                List<PbmPlacementHub> allowedHubs = new ArrayList<>();
                for (Datastore ds : clusterComputeResource.getDatastores()) {
                    ManagedObjectReference dsRef = ds.getMOR();
                    PbmPlacementHub hub = new PbmPlacementHub();
                    hub.setHubId(dsRef.getValue());
                    hub.setHubType(dsRef.getType());
                    allowedHubs.add(hub);
                }
                if (allowedHubs.size() == 0) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR
                        , "Error: There should be at least one datastore available on the current host to create VN.");
                }
                boolean isAny = false;
                if (storageProfile.equals(STORAGE_PROFILE_ANY)) {
                    isAny = true;
                }
                ManagedObjectReference mor = null;
                if (isAny) {
                    List<PbmDefaultProfileInfo> defaultProfiles = spbmService.getListDefaultProfile(allowedHubs);
                    if (defaultProfiles == null || defaultProfiles.size() <= 0) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR
                            , "Error: No default profiles found on the host");
                    }
                    PbmDefaultProfileInfo profileInfo = defaultProfiles.get(0);
                    // A default profile is optional; without one the holder carries no profile and
                    // no per-VM or per-disk profile is set.
                    if (profileInfo.getDefaultProfile() != null) {
                        spbmProfile = new VirtualMachineDefinedProfileSpec();
                        spbmProfile.setProfileId(profileInfo.getDefaultProfile().getProfileId().getUniqueId());
                    }
                    if (profileInfo.getDatastores() == null || profileInfo.getDatastores().size() <= 0) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR
                            , "Error: No datastores found on the host");
                    }
                    datastore = getDatastoreFromHubs(service, profileInfo.getDatastores());
                } else {
                    List<PbmProfileId> profileIdList = spbmService.getListProfileId();
                    if (!profileIdList.isEmpty()) {
                        List<PbmProfile> profiles = spbmService.getListProfile(profileIdList);
                        List<PbmPlacementCompatibilityResult> compatibilityResultList =null;
                        // The first profile whose name equals storageProfile is used and cast to a
                        // capability profile; with no match the compatibility list stays null and
                        // the error below is raised.
                        for (PbmProfile profile : profiles) {
                            if (storageProfile.equals(profile.getName())) {
                                PbmCapabilityProfile pbmProfile = (PbmCapabilityProfile) profile;
                                spbmProfile = new VirtualMachineDefinedProfileSpec();
                                spbmProfile.setProfileId(pbmProfile.getProfileId().getUniqueId());
                                compatibilityResultList = spbmService.checkCompatibility(pbmProfile, allowedHubs);
                                break;
                            }
                        }
                        if (compatibilityResultList == null || compatibilityResultList.size() <= 0) {
                            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR
                                , "Error: No datastores matching the storage profile found on the host");
                        }
                        List<PbmPlacementHub> hubs = new ArrayList<>();
                        for (PbmPlacementCompatibilityResult result : compatibilityResultList) {
                            if (result.getHub() != null) {
                                hubs.add(result.getHub());
                            }
                        }
                        // When the server lists no profiles at all, this branch is skipped and the
                        // holder is built with a null datastore and profile.
                        datastore = getDatastoreFromHubs(service, hubs);
                    }
                }
                datastoreHolder = new DatastoreHolder(datastore, spbmProfile);
            }
        } catch (Exception ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
        return datastoreHolder;
    }

    /**
     * Returns the hub datastore with the most free space; the strict < keeps the earlier one on
     * ties, and an empty list gives null.
     */
    private static Datastore getDatastoreFromHubs(VcloudService service,
            List<PbmPlacementHub> hubs) throws ActionException {
        ManagedObjectReference mor = null;
        Datastore datastore = null;
        Datastore newDatastore;
        for (PbmPlacementHub hub:hubs) {
            mor = new ManagedObjectReference();
            mor.setType(hub.getHubType());
            mor.setValue(hub.getHubId());
            newDatastore = new Datastore(service.getServerConnection(), mor);
            if (datastore == null || datastore.getSummary().getFreeSpace()
                    < newDatastore.getSummary().getFreeSpace()) {
                datastore = newDatastore;
            }
        }
        return datastore;
    }

    /**
     * Escapes the name and appends a random UUID in parentheses, e.g. "web01" becomes "web01 (" +
     * UUID + ")".
     */
    private static String createVmName(String name) {
        return StringUtils.escapeUrlChars(name) + " (" + java.util.UUID.randomUUID().toString() + ")";
    }
}
