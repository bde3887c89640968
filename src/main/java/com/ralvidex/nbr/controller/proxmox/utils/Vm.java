/*
 * Restores, replicates and manages Proxmox virtual machines from saved configurations by calling
 * ProxmoxService. OperationTicket, with its DiskTicket and NicTicket entries, carries the state of
 * one run between the methods. backup stores the serialized config and NIC list on the ticket. The
 * resolve*Disks methods fill disk tickets with device paths from buildDiskPath and with
 * capacities. createVm, replicate and replicateFromBackup read the ticket and its maps and build
 * one JSON config that creates or updates the VM; they take the transporter lock first and release
 * it in their catch blocks and on success. Separate helpers start power, freeze, lock and snapshot
 * tasks and poll their status every 3 seconds for up to 30 minutes.
 */
package com.ralvidex.nbr.controller.proxmox.utils;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.proxmox.job.common.ProxmoxNicVlanSpec;
import com.company.product.api.plugin.plugins.proxmox.transporter.model.ProxmoxTransporterHostInfo;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.CloudInitIpconfig;
import com.company.product.libs.proxmox.model.FirewallAlias;
import com.company.product.libs.proxmox.model.FirewallConfig;
import com.company.product.libs.proxmox.model.FirewallIpSet;
import com.company.product.libs.proxmox.model.FirewallIpSetDetail;
import com.company.product.libs.proxmox.model.FirewallOption;
import com.company.product.libs.proxmox.model.FirewallRule;
import com.company.product.libs.proxmox.model.GetMachineTypesRequest;
import com.company.product.libs.proxmox.model.GetPoolRequest;
import com.company.product.libs.proxmox.model.GetVirtualDiskContentRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.HostPCI;
import com.company.product.libs.proxmox.model.MachineType;
import com.company.product.libs.proxmox.model.NetworkRequest;
import com.company.product.libs.proxmox.model.SerialPort;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.StorageContent;
import com.company.product.libs.proxmox.model.TaskLogLine;
import com.company.product.libs.proxmox.model.TaskResponse;
import com.company.product.libs.proxmox.model.TaskStatus;
import com.company.product.libs.proxmox.model.USBDevice;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.model.VirtualDiskContent;
import com.company.product.libs.proxmox.model.VirtualDiskRequest;
import com.company.product.libs.proxmox.model.VirtualMachine;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.model.VmCpuInfo;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.company.product.libs.proxmox.util.JsonUtils;
import com.company.product.libs.proxmox.util.ProxmoxApiUtils;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.proxmox.backup.remote.protocol.ProxmoxBackup;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.utils.Attribute;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Static helpers that rebuild a Proxmox VM on a target node from a backed-up VM configuration.
 *
 * Static helpers that fill the DiskTicket entries of an OperationTicket from a VM config and map
 * each Proxmox volume to a device or file path.
 *
 * Static helpers for Proxmox VM tasks, reconfiguration and state checks. A task counts as
 * successful when it finishes OK or with a warning.
 */
public class Vm {

    private static final long STATUS_CHECK_WAITING = TimeUnit.SECONDS.toMillis(3);
    private static final int STATUS_CHECK_MAX_ATTEMPT = (int) TimeUnit.MINUTES.toSeconds(30) / 3;
    private static final int TASK_LOG_TAIL_LINES = 10;
    private static final int STATUS_ANOMALY_RETRIES = 3;

    private static final String STORPOOL_DEVICE_DIR = "/dev/storpool-byid/";
    // StorPool volume names end with a dot-separated global id; the /dev/storpool-byid
    // path of the volume is derived from it.
    private static final Pattern STORPOOL_GLOBAL_ID =
            Pattern.compile("-sp-([a-z0-9]+\\.[a-z0-9]+\\.[a-z0-9]+)\\.raw$");

    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes. resolveLabeledDisks compares parsed capacities against
     * this constant, and clampSmallDiskCapacity compares against the same number written as a
     * literal.
     */
    public static final long SMALL_DISK_THRESHOLD_BYTES = 4 * 1024 * 1024L; // 4 MiB

    /**
     * Pairs a NIC's config key, such as net0, with its MAC address. backup adds one ticket per NIC
     * of the source config, and the setters return this so calls can be chained.
     */
    public static class NicTicket {
        private String label;
        private String mac;

        public NicTicket(String label, String mac) {
            this.label = label;
            this.mac = mac;
        }

        public String getLabel() {
            return label;
        }

        public NicTicket setLabel(String label) {
            this.label = label;
            return this;
        }

        public String getMac() {
            return mac;
        }

        public NicTicket setMac(String mac) {
            this.mac = mac;
            return this;
        }
    }

    /**
     * Per-disk record filled by the resolve*Disks methods and read when VMs are built. The key it
     * is stored under depends on the caller: resolveDisks uses the source volume uuid,
     * resolveTargetDisks and createVm look tickets up by disk name, and resolveReplicaDisks stores
     * new tickets under the device path. Setters return this for chaining.
     */
    public static class DiskTicket {

        /**
         * Random UUID assigned when resolveDisks or resolveReplicaDisks creates the ticket. It is
         * separate from the Proxmox volume id, which is kept in baseFileUuid.
         */
        private String uuid;

        /**
         * Device or file path from buildDiskPath. It is set only when resolveDisks creates the
         * ticket, so later runs keep the first path while latestFileName is rewritten each time.
         */
        private String baseFileName;
        private String targetBaseFileName;
        /**
         * Proxmox volume id of the disk, taken from VirtualDisk.getUuid and refreshed by every
         * resolve*Disks call that finds or creates this ticket.
         */
        private String baseFileUuid;

        /**
         * Source-side path, rewritten by resolveDisks on every call.
         */
        private String latestFileName;
        /**
         * Path of the disk on the target node, written by resolveTargetDisks and
         * resolveReplicaDisks.
         */
        private String targetLatestFileName;

        /**
         * Disk config key such as scsi0 or efidisk0. createVm uses it as the JSON property name of
         * the disk, and resolveReplicaDisks and resolveEfiCopyCapacityBytes match tickets by it.
         */
        private String label;
        private String parent;
        private String addressOnParent;

        /**
         * Size in bytes. The resolve*Disks methods derive it from the config and pass it through
         * clampSmallDiskCapacity, which may raise a value under 4 MiB; resolveEfiCopyCapacityBytes
         * uses it only when it is positive.
         */
        private long capacity;
        private boolean shouldSkip;
        private boolean forceRebuild;
        /**
         * Copied from the VirtualDisk after buildDiskPath has set that flag from the storage type.
         */
        private boolean shouldMountNbd;
        private boolean supportCbt;

        /**
         * When set, createVm reads this storage's config instead of the one mapped in disksMap,
         * and in flash boot it lists this storage's contents to find the existing volume.
         */
        private String storage;

        public String getUuid() {
            return uuid;
        }

        public DiskTicket setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public String getBaseFileName() {
            return baseFileName;
        }

        public DiskTicket setBaseFileName(String baseFileName) {
            this.baseFileName = baseFileName;
            return this;
        }

        public String getLatestFileName() {
            return latestFileName;
        }

        public DiskTicket setLatestFileName(String latestFileName) {
            this.latestFileName = latestFileName;
            return this;
        }

        public String getTargetBaseFileName() {
            return targetBaseFileName;
        }

        public DiskTicket setTargetBaseFileName(String targetBaseFileName) {
            this.targetBaseFileName = targetBaseFileName;
            return this;
        }

        public String getTargetLatestFileName() {
            return targetLatestFileName;
        }

        public DiskTicket setTargetLatestFileName(String targetLatestFileName) {
            this.targetLatestFileName = targetLatestFileName;
            return this;
        }

        public long getCapacity() {
            return capacity;
        }

        public DiskTicket setCapacity(long capacity) {
            this.capacity = capacity;
            return this;
        }

        public String getLabel() {
            return label;
        }

        public DiskTicket setLabel(String label) {
            this.label = label;
            return this;
        }

        public boolean forceRebuild() {
            return forceRebuild;
        }

        public DiskTicket setForceRebuild(boolean forceFlag) {
            this.forceRebuild = forceFlag;
            return this;
        }

        public boolean shouldSkip() {
            return shouldSkip;
        }

        public DiskTicket setShouldSkip(boolean shouldSkip) {
            this.shouldSkip = shouldSkip;
            return this;
        }

        public boolean shouldMountNbd() {
            return shouldMountNbd;
        }

        public DiskTicket setShouldMountNbd(boolean shouldMountNbd) {
            this.shouldMountNbd = shouldMountNbd;
            return this;
        }

        public String getParent() {
            return parent;
        }

        public DiskTicket setParent(String parent) {
            this.parent = parent;
            return this;
        }

        public String getAddressOnParent() {
            return addressOnParent;
        }

        public DiskTicket setAddressOnParent(String addressOnParent) {
            this.addressOnParent = addressOnParent;
            return this;
        }

        public String getBaseFileUuid() {
            return baseFileUuid;
        }

        public DiskTicket setBaseFileUuid(String baseFileUuid) {
            this.baseFileUuid = baseFileUuid;
            return this;
        }

        public String getStorage() {
            return storage;
        }

        public DiskTicket setStorage(String storage) {
            this.storage = storage;
            return this;
        }

        public boolean isSupportCbt() {
            return supportCbt;
        }

        public DiskTicket setSupportCbt(boolean supportCbt) {
            this.supportCbt = supportCbt;
            return this;
        }

        /**
         * Lists the identity, path, label and capacity fields plus two flags; storage,
         * shouldMountNbd and supportCbt are not printed.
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
     * Carries the inputs and results of one run between the methods of this class: target node,
     * name, pool, disk and NIC maps, VLAN specs, the existing replica VM if any, disk and NIC
     * tickets and the serialized source config. Most setters return this for chaining; setVm,
     * setDeviceTree and setDiskTicket return nothing. The API version that createVm and the
     * replicate methods store and read back comes from Attribute.OperationTicket.
     */
    public static class OperationTicket extends Attribute.OperationTicket {

        private String name;
        private String host;
        /**
         * Proxmox node on which the VM is created or updated; every create, update, resize, detach
         * and firewall request in this class is addressed to it.
         */
        private String nodeId;
        /**
         * Added to the new VM's config as pool only after getPool succeeds for this id; a failed
         * lookup is logged and the pool is left out.
         */
        private String poolId;
        private boolean versionChanged;
        /**
         * When true, NIC config strings start from the NIC model alone instead of the stored NIC
         * value; createVm, the replicate methods and reconfig all follow this flag.
         */
        private boolean shouldGenerateMac;
        private boolean forceThinDisks;
        /**
         * Also written by setDisksTickets, which makes it true exactly when the new disk ticket
         * map is empty.
         */
        private boolean skipRemapping;
        /**
         * Set only through setFlashBoot, which has no way back to false. In createVm it makes
         * disks point at existing storage volumes instead of allocating new ones, leaves
         * cloud-init drives empty and skips restoring protection.
         */
        private boolean flashBoot = false;
        /**
         * backup writes freeze as 1 or 0 into the saved config from this flag, and replicate sends
         * the same value directly.
         */
        private boolean sourceIsFrozenByManually = false;
        /**
         * In replicate, true keeps target disks that are missing from the source or were skipped,
         * and keeps unused target disks.
         */
        private boolean failback = false;
        private IStopToken stopToken;

        /**
         * Starts as an empty map so setDiskTicket works before any setDisksTickets call;
         * setDisksTickets replaces the whole map.
         */
        private Map<String, DiskTicket> disksTickets = new HashMap<>();
        /**
         * Maps a disk to its target storage id. createVm and replicateFromBackup look it up by
         * disk name, while resolveDisks and replicate use the volume uuid as the key.
         */
        private Map<String, String> disksMap;
        /**
         * Source MAC to target bridge. A NIC whose MAC is missing is left out entirely by
         * createVm, gets no bridge option in the replicate methods, and is left untouched by
         * reconfig.
         */
        private Map<String, String> nicsMap;
        /**
         * Keyed by NIC MAC; may be null, which resolveVlanTag treats as no spec for any NIC.
         */
        private Map<String, ProxmoxNicVlanSpec> vlanSpecs;
        /**
         * Existing replica VM. When null, the replicate methods allocate a new id and create a VM;
         * otherwise they update this VM in place.
         */
        private VirtualMachine vm;
        /**
         * Serialized ProxmoxBackup.Vm message built by backup.
         */
        private ByteString vmConfig;
        /**
         * Final and created once in the constructor; backup appends to it and nothing here removes
         * entries.
         */
        private final List<NicTicket> nicsTickets;
        /**
         * Per-key lists of device ids, read by getDevice and findDevice; may be null.
         */
        private Map<String, List<String>> deviceTree;
        private PluginEventListener eventListener;
        private ByteString firewallAliases;
        private ByteString firewallIpset;
        private ByteString firewallRules;
        private ByteString firewallOptions;

        public OperationTicket() {
            nicsTickets = new ArrayList<>();
        }

        public String getName() {
            return name;
        }

        public OperationTicket setName(String name) {
            this.name = name;
            return this;
        }

        public String getHost() {
            return host;
        }

        public OperationTicket setHost(String host) {
            this.host = host;
            return this;
        }

        public String getNodeId() {
            return nodeId;
        }

        public OperationTicket setNodeId(String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public String getPoolId() {
            return poolId;
        }

        public OperationTicket setPoolId(String poolId) {
            this.poolId = poolId;
            return this;
        }

        public boolean isVersionChanged() {
            return versionChanged;
        }

        public OperationTicket setVersionChanged(boolean versionChanged) {
            this.versionChanged = versionChanged;
            return this;
        }

        public boolean shouldGenerateMac() {
            return shouldGenerateMac;
        }

        public OperationTicket setGenerateMac(boolean shouldGenerateMac) {
            this.shouldGenerateMac = shouldGenerateMac;
            return this;
        }

        public boolean forceThinDisks() {
            return forceThinDisks;
        }

        public OperationTicket setForceThinDisks(boolean forceThinDisks) {
            this.forceThinDisks = forceThinDisks;
            return this;
        }

        public boolean skipRemapping() {
            return skipRemapping;
        }

        public OperationTicket setSkipRemapping(boolean skipRemapping) {
            this.skipRemapping = skipRemapping;
            return this;
        }

        public boolean isFlashBoot() {
            return flashBoot;
        }

        public OperationTicket setFlashBoot() {
            this.flashBoot = true;
            return this;
        }

        public boolean sourceIsFrozenByManually() {
            return sourceIsFrozenByManually;
        }

        public OperationTicket setSourceIsFrozenByManually(boolean sourceIsFrozenByManually) {
            this.sourceIsFrozenByManually = sourceIsFrozenByManually;
            return this;
        }

        public boolean isFailback() {
            return failback;
        }

        public OperationTicket setFailback(boolean failback) {
            this.failback = failback;
            return this;
        }

        public IStopToken getStopToken() {
            return stopToken;
        }

        public OperationTicket setStopToken(IStopToken stopToken) {
            this.stopToken = stopToken;
            return this;
        }

        public ByteString getVmConfig() {
            return vmConfig;
        }

        public OperationTicket setVmConfig(ByteString vmConfig) {
            this.vmConfig = vmConfig;
            return this;
        }

        public Map<String, DiskTicket> getDisksTickets() {
            return disksTickets;
        }

        public OperationTicket setDisksTickets(Map<String, DiskTicket> disksTickets) {
            this.disksTickets = disksTickets;
            // Any earlier setSkipRemapping value is overwritten here: an empty map gives true, any
            // entry gives false.
            skipRemapping = disksTickets.isEmpty();
            return this;
        }

        /**
         * Returns null when no ticket is stored under this key.
         */
        public DiskTicket getDiskTicket(String diskUuid) {
            return disksTickets.get(diskUuid);
        }

        public void setDiskTicket(String diskUuid, DiskTicket ticket) {
            disksTickets.put(diskUuid, ticket);
        }

        public Map<String, String> getDisksMap() {
            return disksMap;
        }

        public OperationTicket setDisksMap(Map<String, String> disksMap) {
            this.disksMap = disksMap;
            return this;
        }

        public Map<String, String> getNicsMap() {
            return nicsMap;
        }

        public OperationTicket setNicsMap(Map<String, String> nicsMap) {
            this.nicsMap = nicsMap;
            return this;
        }

        public Map<String, ProxmoxNicVlanSpec> getVlanSpecs() {
            return vlanSpecs;
        }

        public OperationTicket setVlanSpecs(Map<String, ProxmoxNicVlanSpec> vlanSpecs) {
            this.vlanSpecs = vlanSpecs;
            return this;
        }

        /**
         * Resolves the VLAN tag for the NIC with this MAC using its VLAN spec.
         * Returns the inherited tag unchanged when no spec exists for the MAC.
         */
        public String resolveVlanTag(String mac, String inheritedTag) {
            // A null spec map behaves the same as a map without this MAC, so the inherited tag
            // comes back unchanged.
            ProxmoxNicVlanSpec spec = vlanSpecs == null ? null : vlanSpecs.get(mac);
            if (spec == null) {
                return inheritedTag;
            }
            // Parses the inherited tag leniently: " 20 " trims to 20, while "trunk" fails and null
            // is passed on instead of an error.
            Integer inheritedInt = null;
            if (!StringUtils.isEmpty(inheritedTag)) {
                try {
                    inheritedInt = Integer.valueOf(inheritedTag.trim());
                } catch (NumberFormatException e) {
                    // non-numeric inherited tag is passed on as null
                }
            }
            // spec.resolveTag decides the final tag from the inherited number; a null result
            // becomes a null string, which buildVlanTagOption turns into no tag option.
            Integer resolved = spec.resolveTag(inheritedInt);
            return resolved == null ? null : String.valueOf(resolved);
        }

        public List<NicTicket> getNicsTickets() {
            return nicsTickets;
        }

        /**
         * Appends without checking for duplicates, so running backup twice on one ticket lists
         * each NIC twice.
         */
        public void addNic(NicTicket nic) {
            nicsTickets.add(nic);
        }

        public VirtualMachine getVm() {
            return vm;
        }

        public void setVm(VirtualMachine vm) {
            this.vm = vm;
        }

        public Map<String, List<String>> getDeviceTree() {
            return deviceTree;
        }

        public void setDeviceTree(Map<String, List<String>> deviceTree) {
            this.deviceTree = deviceTree;
        }

        /**
         * Returns null when the tree is null, lacks the key or the index is past the end of the
         * list; a negative index reaches List.get and throws.
         */
        public String getDevice(String key, int index) {
            if (null != deviceTree && false != deviceTree.containsKey(key)) {
                if (index < deviceTree.get(key).size()) {
                    return deviceTree.get(key).get(index);
                }
            }

            return null;
        }

        /**
         * Linear search returning the position of the first equal id, or -1 when the tree, key or
         * id is missing. id must not be null once the branch has an entry, because id.equals is
         * called on it.
         */
        public int findDevice(String key, String id) {
            if (null != deviceTree && false != deviceTree.containsKey(key)) {
                List<String> branch = deviceTree.get(key);
                for (int i = 0; i < branch.size(); i++) {
                    if (id.equals(branch.get(i))) {
                        return i;
                    }
                }
                return -1;
            }
            return -1;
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
     * Captures the source VM config and its firewall into the ticket as a serialized
     * ProxmoxBackup.Vm and records each NIC. It returns true on every path that does not throw.
     */
    public static boolean backup(GetVirtualMachineConfigResponse vmConfig, FirewallConfig firewallConfig, OperationTicket ticket) throws ActionException {
        final ProxmoxBackup.Vm.Config.Builder configBuilder = ProxmoxBackup.Vm.Config.newBuilder();

        // Freeze is written into both the parsed config and its raw JSON, because only the JSON
        // text is serialized below and the NIC loop reads the parsed config.
        if (ticket.sourceIsFrozenByManually()) {
            vmConfig.getVmConfig().setFreeze("1");
            vmConfig.getConfig().addProperty("freeze", "1");
        } else {
            vmConfig.getVmConfig().setFreeze("0");
            vmConfig.getConfig().addProperty("freeze", "0");
        }

        // The config and each firewall part are stored as JSON text from toString; createVm later
        // parses this text again with JsonUtils.
        configBuilder.setJsonData(vmConfig.getConfig().toString());
        configBuilder.setFirewallAliases(firewallConfig.getAliases().toString());
        configBuilder.setFirewallIpset(firewallConfig.getIpSet().toString());
        configBuilder.setFirewallRules(firewallConfig.getRules().toString());
        configBuilder.setFirewallOptions(firewallConfig.getOptions().toString());

        final ProxmoxBackup.Vm.Builder builder = ProxmoxBackup.Vm.newBuilder();

        builder.setConfig(configBuilder);
        // The whole message is stored on the ticket as bytes; the builder's build call takes a
        // snapshot of its current state.
        ticket.setVmConfig(builder.setConfig(configBuilder).build().toByteString());

        // Each NIC's config key and MAC is recorded in source order.
        for (VirtualNic nic : vmConfig.getVmConfig().getNetworks()) {
            ticket.addNic(new NicTicket(nic.getName(), nic.getMac()));
        }

        return true;
    }

    /**
     * Fills labeledDisks, keyed by disk name, with one DiskState per selected non-CD-ROM disk. A
     * disk is selected only when diskMapping holds its volume uuid with the value true. New labels
     * get a random UUID and a drive label; existing entries keep theirs and only have paths,
     * capacity and flags refreshed.
     */
    public static void resolveLabeledDisks(ProxmoxService service,
                                           GetVirtualMachineConfigResponse vmConfig,
                                           HashMap<String, DiskState> labeledDisks,
                                           Map<String, Boolean> diskMapping,
                                           String nodeId) throws ActionException {
        for (VirtualDisk vd : vmConfig.getVmConfig().getDisks()) {
            if (!diskMapping.containsKey(vd.getUuid()) || !diskMapping.get(vd.getUuid())) {
                continue;
            }

            // Disks with no media or any media other than cdrom are handled; CD-ROM drives are
            // skipped.
            if (StringUtils.isEmpty(vd.getMedia()) || !vd.getMedia().equals("cdrom")) { // skip CDROMs
                final String label = vd.getName();
                DiskState state = labeledDisks.get(label);
                // sizeInBytes wins when non-zero; otherwise size is read as KiB, e.g. 33,554,432 ×
                // 1024 = 34,359,738,368 bytes (32 GiB).
                long capacity = vd.getSizeInBytes() != 0 ? vd.getSizeInBytes() : vd.getSize() * 1024;

                if (null == state) {
                    state = new DiskState();
                    state.setUuid(UUID.randomUUID().toString());
                    state.setDriveLabel(StringUtils.getDriveLabel(label));
                    labeledDisks.put(label, state);
                } else {
                    // a small disk reported smaller than before keeps the previously stored capacity
                    if (capacity < Vm.SMALL_DISK_THRESHOLD_BYTES && state.getCapacity() > capacity) {
                        PluginInfoService.getService().warn(
                                PluginInfoService.Component.TRANSPORTER,
                                "Use previous disk capacity. Disk capacity was changed from {0} -> {1}",
                                capacity, state.getCapacity()
                        );
                        // Example: a parsed 1,048,576 bytes against a stored 4,194,304 keeps
                        // 4,194,304; a parsed 5,000,000 is kept whatever was stored, since it is
                        // not below the threshold.
                        capacity = state.getCapacity();
                    }
                }

                // ProxmoxActionException from buildDiskPath passes straight out as this method's
                // ActionException; labeledDisks may already hold the new entry for this label when
                // that happens.
                final String diskPath = Vm.buildDiskPath(vd, service, nodeId);
                // Base and current source paths are both set to the same device path.
                state.setSourceDiskUuid(vd.getUuid())
                        .setLabel(label)
                        .setSourceBase(diskPath)
                        .setSourceCurrent(diskPath)
                        .setCapacity(capacity);
                // Must follow buildDiskPath, because that call sets shouldMountNbd on vd from the
                // storage type.
                state.setShouldMountNbd(vd.isShouldMountNbd()).setSupportCbt(vd.isSupportCbt());
            }
        }
    }

    /**
     * One free SCSI slot handed out by DiskAttachIterator: the device path to use, the
     * controller's instance id and the slot number on that controller.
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

        /**
         * Boxes the stored int slot number.
         */
        public Integer getControllerAddress() {
            return address;
        }
    }

    /**
     * Hands out free SCSI controller slots paired with /dev/sdX device names, with letters
     * continuing after the ones assumed to be taken. Controllers are visited in the set's
     * insertion order, and each token claims the slot in that controller's bitmap.
     */
    public static class DiskAttachIterator implements Iterator<DiskAttachToken> {
        private static final String devicePrefix = "/dev/sd";
        private LinkedHashSet<ScsiController> controllers;
        private ScsiController current;
        /**
         * Next drive letter to hand out; it starts at 'a' and each constructor moves it forward.
         */
        private char position = 'a';

        /**
         * Starts the letters after all slots already in use across controllers: two controllers
         * with 3 and 2 used slots move 'a' by 5, so the first token is /dev/sdf.
         */
        public DiskAttachIterator(LinkedHashSet<ScsiController> scsi) {
            controllers = scsi;
            controllers.stream().forEach(controller -> {
                // current becomes the first controller, in set order, that still has a free slot;
                // position counts every controller, full or not.
                if (null == current
                        && false == controller.isFull()) {
                    current = controller;
                }
                position += controller.getCount();
            });
        }

        /**
         * Starts the letters after a given disk count instead of counting used slots: disksCount 3
         * gives /dev/sdd first.
         */
        public DiskAttachIterator(LinkedHashSet<ScsiController> scsi, int disksCount) {
            controllers = scsi;
            controllers.stream().forEach(controller -> {
                if (null == current
                        && false == controller.isFull()) {
                    current = controller;
                }
            });
            position += disksCount;
        }

        @Override
        public boolean hasNext() {
            // Letters stop at 'y': once position reaches 'z' no more tokens are offered, whatever
            // slots remain free.
            if (position >= 'z') {
                return false;
            }
            if (null != current
                    && false == current.isFull()) {
                return true;
            } else {
                // The current controller is full or missing, so the first non-full controller in
                // set order becomes current; null means every controller is full.
                current = controllers.stream().filter(controller -> {
                    if (false == controller.isFull()) {
                        return true;
                    } else {
                        return false;
                    }
                }).findFirst().orElse(null);
                if (null != current) {
                    return true;
                }

                return false;
            }
        }

        @Override
        public DiskAttachToken next() {
            // Returns null instead of throwing when there is no current controller with room;
            // calling hasNext first re-selects a controller, which next does not do itself.
            int address = 0;
            if (null != current
                    && false == current.isFull()) {
                try {
                    // markFree claims the lowest free slot. It throws only on a full controller,
                    // which the check above rules out; if it did throw, null is returned.
                    address = current.markFree();
                } catch (ActionException e) {
                    return null;
                }
                // The letter advances only when a slot was claimed: position 'f' yields /dev/sdf
                // and moves to 'g'.
                return new DiskAttachToken(new StringBuilder(devicePrefix).append(position++).toString(), current.getInstanceId(), address);
            }
            return null;
        }

        /**
         * Removal does nothing, because tokens are not kept anywhere.
         */
        @Override
        public void remove() {
        }
    }

    /**
     * Tracks which of a controller's 16 slots are taken as bits of busMap, bit n standing for slot
     * n.
     */
    private static class ScsiController {
        private final int CONTROLLER_SLOTS = 16;
        /**
         * 0xFFFF has the low 16 bits set, meaning every slot is taken.
         */
        private final int CONTROLLER_FULL_MAP = 0xFFFF;
        private String instanceId;
        private int busMap;

        public ScsiController(String instanceId) {
            this.instanceId = instanceId;
            busMap = 0;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public boolean isFull() {
            if (busMap == CONTROLLER_FULL_MAP) {
                return true;
            }
            return false;
        }

        /**
         * Marks a slot taken and returns the new map; slots 16 and above are ignored. Example:
         * markAddress(2) on an empty map returns 0b100 = 4.
         */
        public int markAddress(int address) {
            if (address < CONTROLLER_SLOTS) {
                busMap |= (1 << address);
            }
            return busMap;
        }

        /**
         * Claims and returns the lowest clear slot. Example: busMap 0b0111 returns 3 and becomes
         * 0b1111. With all 16 bits set it throws an INTERNAL_ERROR ActionException.
         */
        public int markFree() throws ActionException {
            int map = 0x1;
            for (int control = 0; control < CONTROLLER_SLOTS; control++) {
                if (0 == (busMap & map)) {
                    busMap |= map;
                    return control;
                }
                map <<= 1;
            }
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }

        /**
         * Counts set bits among the 16 slots: 0b1011 gives 3.
         */
        public int getCount() {
            int countMap = 0;
            int map = 0x1;
            for (int control = 0; control < CONTROLLER_SLOTS; control++) {
                if (0 != (busMap & map)) {
                    countMap++;
                }
                map <<= 1;
            }
            return countMap;
        }
    }

    /**
     * Creates or refreshes a disk ticket, keyed by source volume uuid, for every non-CD-ROM disk
     * whose uuid is in disksMap; other disks are logged and skipped. The device path comes from
     * buildDiskPath for targetNodeName, and its failure stops the loop.
     */
    public static void resolveDisks(final OperationTicket ticket, GetVirtualMachineConfigResponse vmConfig, ProxmoxService service, String targetNodeName) throws ProxmoxActionException {
        for (final VirtualDisk disk : vmConfig.getVmConfig().getDisks()) {
            // disksMap is checked by volume uuid here, so its keys must be uuids for this method.
            if (ticket.getDisksMap().containsKey(disk.getUuid()) && (StringUtils.isEmpty(disk.getMedia()) || !disk.getMedia().equals("cdrom"))) {
                final String filePath = buildDiskPath(disk, service, targetNodeName);
                DiskTicket diskTicket = ticket.getDiskTicket(disk.getUuid());
                // A ticket is created only the first time, with a random UUID and the current path
                // as its base file.
                if (null == diskTicket) {
                    diskTicket = new DiskTicket()
                            .setUuid(UUID.randomUUID().toString())
                            .setBaseFileName(filePath);
                    ticket.setDiskTicket(disk.getUuid(), diskTicket);
                }

                // Bytes from sizeInBytes when non-zero, otherwise size in KiB × 1024, then raised
                // through clampSmallDiskCapacity when under 4 MiB, using the ticket's earlier
                // capacity as the fallback.
                long capacity = disk.getSizeInBytes() != 0 ? disk.getSizeInBytes() : disk.getSize() * 1024L;
                capacity = clampSmallDiskCapacity(service, targetNodeName, disk, capacity, diskTicket.getCapacity());
                // latestFileName is rewritten on every call while baseFileName keeps the path from
                // the ticket's creation; shouldMountNbd is read after buildDiskPath has set it.
                diskTicket.setCapacity(capacity)
                        .setBaseFileUuid(disk.getUuid())
                        .setLatestFileName(filePath)
                        .setLabel(disk.getName())
                        .setShouldMountNbd(disk.isShouldMountNbd())
                        .setSupportCbt(disk.isSupportCbt());
            } else {
                PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX, "Skipping disk \"{0}\"", disk.getUuid());
            }
        }
    }

    /**
     * Refreshes existing tickets, looked up by disk name, with the target-side path and capacity.
     * Disks without a ticket are passed over and no ticket is created.
     */
    public static void resolveTargetDisks(final OperationTicket ticket, GetVirtualMachineConfigResponse vmConfig, ProxmoxService service, String targetNodeName) throws ProxmoxActionException {
        for (final VirtualDisk disk : vmConfig.getVmConfig().getDisks()) {
            if (StringUtils.isEmpty(disk.getMedia()) || !disk.getMedia().equals("cdrom")) {
                // The path is built before the ticket lookup, so a storage that buildDiskPath
                // cannot handle stops the call even for a disk that would then be passed over.
                final String filePath = buildDiskPath(disk, service, targetNodeName);

                DiskTicket diskTicket = ticket.getDiskTicket(disk.getName());
                if (null == diskTicket) {
                    // Skip disks that have no ticket
                    continue;
                }

                long capacity = disk.getSizeInBytes() != 0 ? disk.getSizeInBytes() : disk.getSize() * 1024L;
                capacity = clampSmallDiskCapacity(service, targetNodeName, disk, capacity, diskTicket.getCapacity());
                diskTicket.setCapacity(capacity)
                        .setBaseFileUuid(disk.getUuid())
                        .setTargetLatestFileName(filePath)
                        .setLabel(disk.getName())
                        .setShouldMountNbd(disk.isShouldMountNbd());
            }
        }
    }

    /**
     * Refreshes or creates a ticket for every non-CD-ROM disk of the replica config, writing the
     * target-side path and capacity.
     */
    public static void resolveReplicaDisks(final OperationTicket ticket, GetVirtualMachineConfigResponse vmConfig, ProxmoxService service, String targetNodeName) throws ProxmoxActionException {
        for (final VirtualDisk disk : vmConfig.getVmConfig().getDisks()) {
            if (StringUtils.isEmpty(disk.getMedia()) || !disk.getMedia().equals("cdrom")) {
                final String filePath = buildDiskPath(disk, service, targetNodeName);

                // Tickets are matched by label rather than by map key, so the first ticket in map
                // iteration order whose label equals the disk name is reused.
                DiskTicket diskTicket = ticket.getDisksTickets().values().stream()
                        .filter(ticketDiskTicket -> disk.getName().equals(ticketDiskTicket.getLabel()))
                        .findFirst()
                        .orElse(null);
                if (null == diskTicket) {
                    diskTicket = new DiskTicket()
                            .setUuid(UUID.randomUUID().toString())
                            .setLabel(disk.getName());
                    // New tickets are stored under the device path, not under the disk name or
                    // volume uuid.
                    ticket.setDiskTicket(filePath, diskTicket);
                }

                long capacity = disk.getSizeInBytes() != 0 ? disk.getSizeInBytes() : disk.getSize() * 1024L;
                capacity = clampSmallDiskCapacity(service, targetNodeName, disk, capacity, diskTicket.getCapacity());
                diskTicket.setCapacity(capacity)
                        .setBaseFileUuid(disk.getUuid())
                        .setTargetLatestFileName(filePath)
                        .setLabel(disk.getName())
                        .setShouldMountNbd(disk.isShouldMountNbd());
            }
        }
    }

    /**
     * When the config-parsed capacity is below 4 MiB, looks up the actual size in the Proxmox storage content
     * and uses it if it is large enough; otherwise falls back to a larger previous capacity.
     */
    static long clampSmallDiskCapacity(ProxmoxService service, String targetNodeName, VirtualDisk disk, long capacity,
                                       long previousCapacity) {
        // 4,194,304 bytes is 4 MiB; parsed capacities at or above it are returned unchanged.
        if (capacity >= 4194304L) {
            return capacity;
        }
        // Lookup failures come back as 0, which never passes the check below.
        long actualCapacity = resolveActualCapacityBytes(service, targetNodeName, disk);
        if (actualCapacity >= 4194304L) {
            PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER, "Adjusted small-disk capacity for {0}: parsed={1} -> api={2}", disk.getName(), capacity, actualCapacity);
            return actualCapacity;
        }
        // Example: parsed 540,672 bytes, storage reports 0 or less than 4 MiB, previous 1,048,576,
        // so 1,048,576 is returned; with no larger previous value the parsed 540,672 stays.
        if (previousCapacity > capacity) {
            PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER, "Use previous disk capacity. Disk capacity was changed from {0} -> {1}", capacity, previousCapacity);
            return previousCapacity;
        }
        return capacity;
    }

    /**
     * Asks Proxmox for the volume's real size on the target node. It returns 0 instead of throwing
     * when the ids cannot be split, the volume has no size or the request fails.
     */
    static long resolveActualCapacityBytes(ProxmoxService service, String targetNodeName, VirtualDisk disk) {
        try {
            String storage = disk.getStorage();
            String uuid = disk.getUuid();
            // Both strings need a ':' to be split; without one the method returns 0 without
            // calling Proxmox.
            if (StringUtils.isEmpty(storage) || StringUtils.isEmpty(uuid) || storage.indexOf(":") < 0 || uuid.indexOf(":") < 0) {
                return 0;
            }
            // The storage id is the part before the first ':', and the volume name is the part
            // after it: a uuid "local-lvm:vm-100-disk-0" gives "vm-100-disk-0".
            String storageName = storage.substring(0, storage.indexOf(":"));
            String volumeName = uuid.substring(uuid.indexOf(":") + 1);

            VirtualDiskContent content = service.getVirtualDiskContent(
                    new GetVirtualDiskContentRequest(targetNodeName, storageName, volumeName)).getDisk();
            // A null content or size also gives 0, so callers treat 0 as "no answer".
            return (content != null && content.getSize() != null) ? content.getSize() : 0;
        } catch (Exception e) {
            // Failures are only logged at debug level; the caller falls back to other values.
            PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX, "Could not query storage-content size for disk {0}: {1}", disk.getName(), e.getMessage());
            return 0;
        }
    }

    /**
     * Capacity that the copied EFI data needs. It uses the ticket stored under the disk name, else
     * the first ticket whose label matches, when that capacity is positive; otherwise the size
     * from the saved config.
     */
    static long resolveEfiCopyCapacityBytes(final OperationTicket ticket, VirtualDisk efiSourceDisk) {
        if (ticket.getDisksTickets() != null) {
            DiskTicket diskTicket = ticket.getDisksTickets().get(efiSourceDisk.getName());
            if (diskTicket == null) {
                diskTicket = ticket.getDisksTickets().values().stream()
                        .filter(ticketDiskTicket -> efiSourceDisk.getName().equals(ticketDiskTicket.getLabel()))
                        .findFirst()
                        .orElse(null);
            }
            if (diskTicket != null && diskTicket.getCapacity() > 0) {
                return diskTicket.getCapacity();
            }
        }
        return configuredCapacityBytes(efiSourceDisk);
    }

    /**
     * Current size of the new EFI disk: the size Proxmox reports for the volume when positive,
     * else the size from the target config.
     */
    static long resolveEfiTargetCapacityBytes(ProxmoxService service, String targetNodeName, VirtualDisk efiTargetDisk) {
        long actualCapacity = resolveActualCapacityBytes(service, targetNodeName, efiTargetDisk);
        if (actualCapacity > 0) {
            return actualCapacity;
        }
        return configuredCapacityBytes(efiTargetDisk);
    }

    /**
     * sizeInBytes when set and non-zero, else size in KiB × 1024, e.g. 528 × 1024 = 540,672; 0
     * when neither is set.
     */
    private static long configuredCapacityBytes(VirtualDisk disk) {
        if (disk.getSizeInBytes() != null && disk.getSizeInBytes() != 0L) {
            return disk.getSizeInBytes();
        }
        return disk.getSize() != null ? disk.getSize() * 1024L : 0L;
    }

    /**
     * Formats a byte count in the largest unit that divides it exactly: 4,194,304 gives "4M",
     * 540,672 gives "528K", and 1000 stays "1000".
     */
    static String formatEfiResizeSize(long sizeInBytes) {
        if (sizeInBytes % 1048576L == 0) {
            return sizeInBytes / 1048576L + "M";
        }
        if (sizeInBytes % 1024L == 0) {
            return sizeInBytes / 1024L + "K";
        }
        return Long.toString(sizeInBytes);
    }

    /**
     * Maps a Proxmox volume to the block device, file path or rbd URI used to read it on the
     * target node, based on the type of its storage. It also sets shouldMountNbd on the disk,
     * which callers read afterwards, so it must run before they copy that flag. Any failure inside
     * the switch comes out as GET_DISK_PATH_FAILED.
     */
    public static String buildDiskPath(final VirtualDisk disk, ProxmoxService service, String targetNodeName) throws ProxmoxActionException {
        // The storage id is the part of the disk's storage value before ':'. A value without ':'
        // makes substring throw StringIndexOutOfBoundsException here, before the try, so that
        // error is not wrapped.
        String storage = disk.getStorage().substring(0, disk.getStorage().indexOf(":"));
        // The volume name is everything after the first ':': "local-lvm:vm-100-disk-0" gives
        // "vm-100-disk-0"; with no ':' the whole uuid is used.
        String diskName = disk.getUuid().substring(disk.getUuid().indexOf(":") + 1);
        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Start building disk path for storage: {0}, disk: {1}", storage, diskName);
        // Each case below either overwrites this value or throws, so the uuid itself is never
        // returned.
        String filePath = disk.getUuid();
        try {
            Storage storageConfig = service.getStorageConfig(storage);
            PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Building disk path with storage type: {0}", storageConfig.getType());
            switch (storageConfig.getType()) {
                case "lvmthin":
                    if (StringUtils.isEmpty(storageConfig.getVgname())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "LVM storage does not contain pve.");
                    }
                    // Device-mapper names double every '-' inside the volume group and volume
                    // names and join them with a single '-': group "pve" and "vm-100-disk-0" give
                    // "/dev/mapper/pve-vm--100--disk--0".
                    filePath = "/dev/mapper/" + storageConfig.getVgname().replace("-", "--") + "-" + diskName.replace("-", "--");
                    // The NBD flag follows the storage's snapshot-as-volume-chain setting, here
                    // and in both lvm branches.
                    disk.setShouldMountNbd(storageConfig.isSnapshotAsVolumeChain());
                    break;
                case "lvm":
                    if (StringUtils.isEmpty(storageConfig.getVgname())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "LVM storage does not contain pve.");
                    }
                    if (storageConfig.isSnapshotAsVolumeChain()) {
                        // With volume chains the plain /dev/<group>/<volume> path is used instead,
                        // e.g. "/dev/pve/vm-100-disk-0".
                        filePath = "/dev/" + storageConfig.getVgname() + "/" + diskName;
                        disk.setShouldMountNbd(storageConfig.isSnapshotAsVolumeChain());
                    } else {
                        filePath = "/dev/mapper/" + storageConfig.getVgname().replace("-", "--") + "-" + diskName.replace("-", "--");
                        disk.setShouldMountNbd(storageConfig.isSnapshotAsVolumeChain());
                    }
                    break;
                case "zfspool":
                    if (StringUtils.isEmpty(storageConfig.getPool())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "zfspool storage does not contain pool.");
                    }
                    // Pool "rpool/data" and volume "vm-100-disk-0" give
                    // "/dev/zvol/rpool/data/vm-100-disk-0".
                    filePath = "/dev/zvol/" + storageConfig.getPool() + "/" + diskName;
                    disk.setShouldMountNbd(false);
                    break;
                case "drbd":
                    // Volume names look like pm-<8 hex digits>_<n>; the resource name drops the _<n> suffix.
                    String linstorName = diskName.replaceFirst("^(pm-[\\da-f]{8})_\\d+$", "$1");
                    // "pm-1a2b3c4d_0" becomes "pm-1a2b3c4d", giving
                    // "/dev/drbd/by-res/pm-1a2b3c4d/0"; names that do not match the pattern are
                    // used unchanged.
                    filePath = "/dev/drbd/by-res/" + linstorName + "/0";
                    disk.setShouldMountNbd(false);
                    break;
                case "storpool":
                    // Resolved through PVE, with the path derived from the volume name as the fallback.
                    filePath = resolveStorPoolDiskPath(service, targetNodeName, storage, diskName);
                    disk.setShouldMountNbd(false);
                    break;
                case "rbd":
                    if (StringUtils.isEmpty(storageConfig.getPool())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "RBD storage does not contain pool.");
                    }
                    // Pool "rbd" and volume "vm-100-disk-0" give "rbd:rbd/vm-100-disk-0" before
                    // any options are added.
                    filePath = "rbd:" + storageConfig.getPool() + "/" + diskName;
                    if (!StringUtils.isEmpty(storageConfig.getUsername()) && !StringUtils.isEmpty(storageConfig.getMonhost())) {
                        // With both a user name and monitor hosts, the URI is quoted and carries
                        // id, mon_host and the keyring file named after the storage id; every ','
                        // in the host list becomes two backslashes followed by ';'.
                        filePath = "\"" + filePath + ":id=" + storageConfig.getUsername() + ":mon_host=" +
                                storageConfig.getMonhost().replace(",", "\\\\;") + ":keyring=/etc/pve/priv/ceph/" + storageConfig.getStorage() +
                                ".keyring\"";
                    } else if (StringUtils.isEmpty(storageConfig.getUsername()) && StringUtils.isEmpty(storageConfig.getMonhost())) {
                        // Used only when user name and monitor hosts are both empty; with exactly
                        // one of them set, the bare rbd:pool/volume string is returned unquoted.
                        filePath = "\"" + filePath + ":conf=/etc/pve/ceph.conf\"";
                    }
                    disk.setShouldMountNbd(true);
                    break;
                case "btrfs":
                    if (StringUtils.isEmpty(storageConfig.getPath())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "BTRFS storage does not contain path.");
                    }
                    // The part before the last '.' becomes the folder and the extension goes onto
                    // a file named "disk": "100/vm-100-disk-0.raw" gives
                    // "<path>/images/100/vm-100-disk-0/disk.raw". A name without '.' makes
                    // substring throw, which the catch below wraps.
                    String diskFolder = diskName.substring(0, diskName.lastIndexOf("."));
                    String diskFile = "disk" + diskName.substring(diskName.lastIndexOf("."));
                    filePath = storageConfig.getPath() + "/images/" + diskFolder + "/" + diskFile;
                    disk.setShouldMountNbd(true);
                    break;
                case "glusterfs":
                case "cephfs":
                case "dir":
                case "nfs":
                case "cifs":
                    if (StringUtils.isEmpty(storageConfig.getPath())) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                "LVM storage does not contain path.");
                    }
                    // Path-based storages keep images under <path>/images/<volume name>, e.g.
                    // "100/vm-100-disk-0.qcow2" becomes "<path>/images/100/vm-100-disk-0.qcow2".
                    filePath = storageConfig.getPath() + "/images/" + diskName;
                    disk.setShouldMountNbd(true);
                    break;
                case "zfs":
                case "iscsi":
                    // These types have no path rule here, so Proxmox is asked for the volume's
                    // path on the target node; no path means failure.
                    VirtualDiskContent virtualDiskContent = service.getVirtualDiskContent(
                            new GetVirtualDiskContentRequest(targetNodeName, storage, diskName)).getDisk();
                    if (virtualDiskContent != null && virtualDiskContent.getPath() != null) {
                        filePath = virtualDiskContent.getPath();
                        disk.setShouldMountNbd(StringUtils.isIscsiDisk(filePath));
                    } else {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                                storageConfig.getType() + " storage does not contain path.");
                    }
                    break;
                default:
                    // Any other storage type fails.
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                            "Proxmox storage type " + storageConfig.getType() + " has not been supported yet");
            }
            return filePath;
        } catch (Exception e) {
            // Catches everything in the switch, including the ProxmoxActionExceptions thrown
            // above, so callers get a new exception whose cause holds the specific message.
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED, e);
        }
    }

    /**
     * Works out the /dev/storpool-byid path of a StorPool volume. Primary: the path PVE reports.
     * Fallback: derive it from the StorPool global id embedded in the volume name.
     */
    static String resolveStorPoolDiskPath(ProxmoxService service, String targetNodeName, String storage,
            String diskName) throws ProxmoxActionException {
        // The pattern needs "-sp-" followed by three dot-separated lowercase alphanumeric parts
        // and ".raw" at the end: "vm-100-disk-0-sp-abc.def.ghi.raw" derives
        // "/dev/storpool-byid/abc.def.ghi".
        Matcher globalId = STORPOOL_GLOBAL_ID.matcher(diskName);
        String derivedPath = globalId.find() ? "/dev/storpool-byid/" + globalId.group(1) : null;

        String reportedPath = null;
        // Becomes the exception message and cause when the lookup throws, so the final error or
        // warning explains why the reported path is missing.
        String lookupFailure = "PVE returned no path";
        try {
            VirtualDiskContent content = service.getVirtualDiskContent(
                    new GetVirtualDiskContentRequest(targetNodeName, storage, diskName)).getDisk();
            reportedPath = content == null ? null : content.getPath();
        } catch (Exception e) {
            // An interrupt anywhere in the cause chain restores the thread's interrupt flag and
            // stops the resolution instead of falling back to the derived path.
            if (isInterruption(e)) {
                Thread.currentThread().interrupt();
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED, e);
            }
            lookupFailure = e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause() + ")");
        }

        if (!StringUtils.isEmpty(reportedPath)) {
            // The reported path always wins; a mismatch with the derived path, or no derived path
            // at all, is only logged as a warning.
            if (!reportedPath.equals(derivedPath)) {
                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                        "StorPool volume {0}: PVE reports path {1}, the volume name implies {2}. Using the PVE path.",
                        diskName, reportedPath, derivedPath == null ? "no StorPool global id" : derivedPath);
            } else {
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                        "StorPool volume {0}: path {1} (from PVE)", diskName, reportedPath);
            }
            return reportedPath;
        }

        // Neither a reported nor a derived path is available, so the disk cannot be located.
        if (derivedPath == null) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED,
                    "StorPool volume " + diskName + " has no StorPool global id in its name, and PVE gave no path: "
                            + lookupFailure);
        }
        // Falls back to the derived path, logging why the reported path was not used.
        PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                "StorPool volume {0}: path {1} (from the volume name; PVE lookup failed: {2})",
                diskName, derivedPath, lookupFailure);
        return derivedPath;
    }

    /**
     * Walks the cause chain, so an InterruptedException wrapped inside other exceptions at any
     * depth still counts.
     */
    private static boolean isInterruption(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof InterruptedException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new VM on ticket.getNodeId() from a saved config: it parses the JSON, fills a
     * create request from the ticket's maps, creates the VM, waits for its disks, grows efidisk0
     * if needed, restores protection and restores firewall objects. The migration flag makes data
     * disks use their exact size instead of the allocation size format. The transporter lock is
     * held from after the API version lookup until return or failure.
     */
    public static GetVirtualMachineConfigResponse createVm(OperationTicket ticket, ProxmoxBackup.Vm.Config vmConfig,
            ProxmoxService service,
            ProxmoxTransporterHostInfo transporter, boolean isMigratedFromVmware)
            throws ProxmoxActionException {
        try {
            // The API version is read before the lock is taken, so its failure needs no unlock;
            // later steps check it for version-dependent options.
            ticket.setApiVersion(service.getVersion().getRelease());
        } catch (Exception ex) {
            throw new ProxmoxActionException(ProxmoxFailureReason.GENERIC, ex);
        }
        String backupJsonData = vmConfig.getJsonData();
        try {
            // From here on, the catch blocks below release the lock before rethrowing, and the
            // final try releases it on success.
            transporter.getLock().lock();
        } catch (LockException ex) {
            throw new ProxmoxActionException(ProxmoxFailureReason.TRANSPORTER_LOCK, ex);
        }
        VirtualMachineConfig virtualMachineConfigBackup;
        try {
            // The JSON is mapped onto VirtualMachineConfig, and the list fields are then filled
            // separately from the same JSON by ProxmoxApiUtils and set on the object.
            JsonObject backupVmConfigData = JsonUtils.fromJson(backupJsonData, JsonObject.class);
            virtualMachineConfigBackup = JsonUtils.fromJsonObject(backupVmConfigData,
                    VirtualMachineConfig.class);

            List<VirtualDisk> disks = ProxmoxApiUtils.getVirtualDiskList(backupVmConfigData);
            List<VirtualNic> networks = ProxmoxApiUtils.getVirtualNicList(backupVmConfigData);
            List<CloudInitIpconfig> cloudInitIpconfigs = ProxmoxApiUtils.getCloudInitIpconfigs(backupVmConfigData);
            List<SerialPort> serialPorts = ProxmoxApiUtils.getSerialPorts(backupVmConfigData);
            List<USBDevice> usbDevices = ProxmoxApiUtils.getUSBDevices(backupVmConfigData);
            List<HostPCI> hostPCIs = ProxmoxApiUtils.getHostPCI(backupVmConfigData);
            VmCpuInfo vmCpuInfo = ProxmoxApiUtils.getVmCpuInfo(backupVmConfigData);

            virtualMachineConfigBackup.setDisks(disks);
            virtualMachineConfigBackup.setNetworks(networks);
            virtualMachineConfigBackup.setCloudInitIpconfigs(cloudInitIpconfigs);
            virtualMachineConfigBackup.setSerialPorts(serialPorts);
            virtualMachineConfigBackup.setUsbDevices(usbDevices);
            virtualMachineConfigBackup.setHostPCIs(hostPCIs);
            virtualMachineConfigBackup.setVmCpuInfo(vmCpuInfo);
        } catch (Throwable ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, ex);
        }
        
        JsonObject restoreVmJsonConfig = new JsonObject();

        restoreVmJsonConfig.addProperty("node", ticket.getNodeId());

        String nextId = null;
        try {
            // Proxmox assigns the next free VM id; an empty answer counts as a failure. The id is
            // also used later to poll the new VM's config.
            nextId = service.getNextId();
            if (StringUtils.isEmpty(nextId)) {
                throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, "Cannot get next VM ID");
            }
        } catch (Throwable ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, ex);
        }

        restoreVmJsonConfig.addProperty("vmid", nextId);
        // A core count of 0 in the saved config is sent as 1.
        restoreVmJsonConfig.addProperty("cores",
                virtualMachineConfigBackup.getCores() == 0 ? 1 : virtualMachineConfigBackup.getCores());
        restoreVmJsonConfig.addProperty("memory", virtualMachineConfigBackup.getMemory());

        if (ticket.getName().contains(" ")) {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                    "Vm name: {0} contains blank space, it will be replaced with dash on Proxmox",
                    ticket.getName());
        }

        // Spaces are replaced by dashes: "web server 1" becomes "web-server-1".
        restoreVmJsonConfig.addProperty("name", ticket.getName().replace(" ", "-"));
        // A saved bootdisk is sent as is; only without it is the boot value sent.
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getBootdisk())) {
            restoreVmJsonConfig.addProperty("bootdisk", virtualMachineConfigBackup.getBootdisk());
        } else {
            restoreVmJsonConfig.addProperty("boot", virtualMachineConfigBackup.getBoot());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getOsType())) {
            restoreVmJsonConfig.addProperty("ostype", virtualMachineConfigBackup.getOsType());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getScsihw())) {
            restoreVmJsonConfig.addProperty("scsihw", virtualMachineConfigBackup.getScsihw());
        }
        
        if (!StringUtils.isEmpty(ticket.getPoolId())) {
            try {
                // getPool only checks that the pool exists; any error leaves the pool property out
                // and creation continues.
                service.getPool(new GetPoolRequest(ticket.getPoolId()));
                restoreVmJsonConfig.addProperty("pool", ticket.getPoolId());
            } catch (Throwable e) {
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                        "Pool: {0} does not exist, exception: {1}", ticket.getPoolId(), e.getMessage());
            }
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAgent())) {
            restoreVmJsonConfig.addProperty("agent", virtualMachineConfigBackup.getAgent());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getBios())) {
            restoreVmJsonConfig.addProperty("bios", virtualMachineConfigBackup.getBios());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCpu())) {
            // The cpu property is built from the parsed CPU info and version-dependent flags, not
            // copied from the raw cpu string.
            String cpu = buildVmCpuInfo(virtualMachineConfigBackup.getVmCpuInfo(),
                    ticket.getApiVersion());
            restoreVmJsonConfig.addProperty("cpu", cpu);
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getVga())) {
            restoreVmJsonConfig.addProperty("vga", virtualMachineConfigBackup.getVga());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCpulimit())) {
            restoreVmJsonConfig.addProperty("cpulimit", virtualMachineConfigBackup.getCpulimit());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAffinity())) {
            restoreVmJsonConfig.addProperty("affinity", virtualMachineConfigBackup.getAffinity());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getMachine())) {
            // The machine type may be replaced by "q35" or left out when the target node does not
            // list it.
            String recoverMachineType = getRecoverMachineType(service, ticket.getNodeId(),
                    virtualMachineConfigBackup);
            
            if (recoverMachineType != null) {
                restoreVmJsonConfig.addProperty("machine", recoverMachineType);
            }
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getSpiceEnhancements())) {
            restoreVmJsonConfig.addProperty("spice_enhancements", virtualMachineConfigBackup.getSpiceEnhancements());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getVmstatestorage())) {
            restoreVmJsonConfig.addProperty("vmstatestorage", virtualMachineConfigBackup.getVmstatestorage());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getRng0())) {
            restoreVmJsonConfig.addProperty("rng0", virtualMachineConfigBackup.getRng0());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAudio0())) {
            restoreVmJsonConfig.addProperty("audio0", virtualMachineConfigBackup.getAudio0());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getHotplug())) {
            restoreVmJsonConfig.addProperty("hotplug", virtualMachineConfigBackup.getHotplug());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getTags())) {
            restoreVmJsonConfig.addProperty("tags", virtualMachineConfigBackup.getTags());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCiuser())) {
            restoreVmJsonConfig.addProperty("ciuser", virtualMachineConfigBackup.getCiuser());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCipassword())) {
            restoreVmJsonConfig.addProperty("cipassword", virtualMachineConfigBackup.getCipassword());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getSearchdomain())) {
            restoreVmJsonConfig.addProperty("searchdomain", virtualMachineConfigBackup.getSearchdomain());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getNameserver())) {
            restoreVmJsonConfig.addProperty("nameserver", virtualMachineConfigBackup.getNameserver());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getSshkeys())) {
            restoreVmJsonConfig.addProperty("sshkeys", virtualMachineConfigBackup.getSshkeys());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCiupgrade())) {
            restoreVmJsonConfig.addProperty("ciupgrade", virtualMachineConfigBackup.getCiupgrade());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getStartup())) {
            restoreVmJsonConfig.addProperty("startup", virtualMachineConfigBackup.getStartup());
        }
        
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getStartdate())) {
            restoreVmJsonConfig.addProperty("startdate", virtualMachineConfigBackup.getStartdate());
        }
        
        // A created VM always gets a smbios1 value with a fresh uuid, so it does not share its
        // SMBIOS identity with the source.
        applyRestoreSmbios1(restoreVmJsonConfig, virtualMachineConfigBackup.getSmbios1(), true);
        
        // Numeric and flag options are grouped in one try because parseInt can throw: a freeze
        // value "yes" throws NumberFormatException, which is reported as VM_CREATION_FAILED.
        try {
            if (virtualMachineConfigBackup.getSockets() > 0) {
                restoreVmJsonConfig.addProperty("sockets", virtualMachineConfigBackup.getSockets());
            }
            
            if (virtualMachineConfigBackup.getVcpus() > 0) {
                restoreVmJsonConfig.addProperty("vcpus", virtualMachineConfigBackup.getVcpus());
            }
            
            if (virtualMachineConfigBackup.getCpuunits() > 0) {
                restoreVmJsonConfig.addProperty("cpuunits", virtualMachineConfigBackup.getCpuunits());
            }
            
            // Balloon is sent whenever it is 0 or more; only a null or negative value is left out.
            if (virtualMachineConfigBackup.getBalloon() != null && virtualMachineConfigBackup.getBalloon() > -1) {
                restoreVmJsonConfig.addProperty("balloon", virtualMachineConfigBackup.getBalloon());
            }
            
            if (virtualMachineConfigBackup.getShares() != null && virtualMachineConfigBackup.getShares() > 0) {
                restoreVmJsonConfig.addProperty("shares", virtualMachineConfigBackup.getShares());
            }
            
            // Flag-like strings such as "1" are sent as JSON numbers.
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getFreeze())) {
                restoreVmJsonConfig.addProperty("freeze",
                        Integer.parseInt(virtualMachineConfigBackup.getFreeze()));
            }
            
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getOnboot())) {
                restoreVmJsonConfig.addProperty("onboot",
                        Integer.parseInt(virtualMachineConfigBackup.getOnboot()));
            }
            
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getTablet())) {
                restoreVmJsonConfig.addProperty("tablet",
                        Integer.parseInt(virtualMachineConfigBackup.getTablet()));
            }
            
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAcpi())) {
                restoreVmJsonConfig.addProperty("acpi",
                        Integer.parseInt(virtualMachineConfigBackup.getAcpi()));
            }
            
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getKvm())) {
                restoreVmJsonConfig.addProperty("kvm",
                        Integer.parseInt(virtualMachineConfigBackup.getKvm()));
            }
            
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getLocaltime())) {
                restoreVmJsonConfig.addProperty("localtime",
                        Integer.parseInt(virtualMachineConfigBackup.getLocaltime()));
            }
            
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getNuma())) {
                restoreVmJsonConfig.addProperty("numa",
                        Integer.parseInt(virtualMachineConfigBackup.getNuma()));
            }
            
            // intel-tdx and amd-sev are sent only when VersionComparator.isAboveOrEqual91 accepts
            // the API version.
            if (VersionComparator.isAboveOrEqual91(ticket.getApiVersion())) {
                if (!StringUtils.isEmpty(virtualMachineConfigBackup.getIntelTdx())) {
                    restoreVmJsonConfig.addProperty("intel-tdx", virtualMachineConfigBackup.getIntelTdx());
                }
                
                if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAmdSev())) {
                    restoreVmJsonConfig.addProperty("amd-sev", virtualMachineConfigBackup.getAmdSev());
                }
            }
        } catch (Exception ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, ex);
        }

        // Only NICs whose MAC is in nicsMap are kept, renumbered net0, net1 and so on in source
        // order: source net0 and net2 mapped with net1 unmapped become net0 and net1.
        int nicIndex = 0;
        for (VirtualNic virtualNic : virtualMachineConfigBackup.getNetworks()) {
            String restoreNicUuid = ticket.getNicsMap().get(virtualNic.getMac());
            if (!StringUtils.isEmpty(restoreNicUuid)) {
                // The NIC value or the model alone starts the option string; options below are
                // appended only when non-empty.
                String restoreNicConfig = ticket.shouldGenerateMac() ? virtualNic.getModel() : virtualNic.getUuid();
                if (!StringUtils.isEmpty(restoreNicUuid)) {
                    restoreNicConfig += ",bridge=" + restoreNicUuid;
                }
                if (!StringUtils.isEmpty(virtualNic.getFirewall())) {
                    restoreNicConfig += ",firewall=" + virtualNic.getFirewall();
                }

                if (!StringUtils.isEmpty(virtualNic.getRate())) {
                    restoreNicConfig += ",rate=" + virtualNic.getRate();
                }
                
                // The tag comes from the VLAN spec for this MAC or the source tag; a resolution
                // failure releases the lock and throws.
                String resolvedTag = resolveVlanTagOrFail(ticket, transporter, virtualNic);
                // An empty resolved tag adds nothing, so the NIC ends up untagged.
                restoreNicConfig += buildVlanTagOption(resolvedTag);
                
                if (!StringUtils.isEmpty(virtualNic.getMtu())) {
                    restoreNicConfig += ",mtu=" + virtualNic.getMtu();
                }
                
                if (!StringUtils.isEmpty(virtualNic.getQueues())) {
                    restoreNicConfig += ",queues=" + virtualNic.getQueues();
                }
                
                if (!StringUtils.isEmpty(virtualNic.getLinkDown())) {
                    restoreNicConfig += ",link_down=" + virtualNic.getLinkDown();
                }
                
                restoreVmJsonConfig.addProperty("net" + nicIndex, restoreNicConfig);
                nicIndex++;
            }
        }

        // Counts the non-CD-ROM disks that have a ticket; the wait after creation expects the new
        // config to list at least this many disks.
        int sumDisksToRecover = 0;
        for (VirtualDisk virtualDisk : virtualMachineConfigBackup.getDisks()) {
            String cdromConfig = "";
            if (!StringUtils.isEmpty(virtualDisk.getMedia())
                    && virtualDisk.getMedia().equals("cdrom")) {
                // A cloud-init drive is recreated on the storage of the first entry returned by
                // the disksMap iterator; in flash boot, or for other CD-ROMs, an empty drive
                // "none,media=cdrom" is added. CD-ROMs are not counted.
                if (virtualDisk.getUuid().toLowerCase().contains("cloudinit") && !ticket.isFlashBoot()) {
                    // disksMap must not be empty here, or next() throws NoSuchElementException.
                    cdromConfig = ticket.getDisksMap().entrySet().iterator().next().getValue()
                            + ":cloudinit,media=cdrom";
                } else {
                    cdromConfig = "none,media=cdrom";
                }
                restoreVmJsonConfig.addProperty(virtualDisk.getName(), cdromConfig);
            } else {
                // Data disks are looked up by disk name; a disk without a ticket is left out of
                // the new VM and not counted.
                DiskTicket diskTicket = ticket.getDisksTickets().get(virtualDisk.getName());
                if (diskTicket == null) {
                    continue;
                }
                if (!ticket.isFlashBoot()) {
                    // In this mode the disk gets a freshly allocated volume on the target storage
                    // mapped by disk name.
                    String targetStorageName = ticket.getDisksMap().get(virtualDisk.getName());
                    String restoreDiskConfig = "";
                    try {
                        // The ticket's own storage, when set, decides which storage config is
                        // read; the allocation itself always uses the disksMap storage name.
                        Storage targetStorage = service.getStorageConfig(diskTicket.getStorage() != null
                                ? diskTicket.getStorage() : targetStorageName);
                        if (targetStorage == null) {
                            throw new ProxmoxActionException(ProxmoxFailureReason.GENERIC, "Empty target storage info");
                        }
                        if (virtualDisk.getName().equals("efidisk0")) {
                            // efidisk0 gets the value "<storage>:0" plus a format on path-based
                            // storages other than btrfs, plus EFI type and key options.
                            restoreDiskConfig = targetStorageName + ":0";
                            if (!StringUtils.isEmpty(targetStorage.getPath())) {
                                // A format is sent only when it is non-empty and does not start
                                // with "scsi".
                                String format = !isInvalidDiskFormat(virtualDisk.getFormat()) && !Objects.equals(targetStorage.getType(),"btrfs") ? ",format=" + virtualDisk.getFormat() : "";
                                restoreDiskConfig = restoreDiskConfig + format;
                            }

                            if (!StringUtils.isEmpty(virtualDisk.getEfiType())) {
                                restoreDiskConfig += ",efitype=" + virtualDisk.getEfiType();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getPreEnrolledKeys())) {
                                restoreDiskConfig += ",pre-enrolled-keys=" + virtualDisk.getPreEnrolledKeys();
                            }
                        } else if (virtualDisk.getName().equals("tpmstate0")) {
                            // tpmstate0 gets "<storage>:1" plus the version option when the saved
                            // config has one.
                            restoreDiskConfig = targetStorageName + ":1";
                            restoreDiskConfig += buildTpmStateVersionOption(virtualDisk.getVersion());
                        } else {
                            // On drbd storage the KiB size is rounded up to whole MiB before
                            // formatting.
                            long sizeKb = alignSizeKbForStorage(virtualDisk.getSize(), targetStorage);

                            // VMware migrations keep the exact size, other restores use the allocation size
                            if (isMigratedFromVmware) {
                                // Example for 10,000,000 KiB: the exact form sends
                                // "9.5367431640625", while the allocation form below sends "9.537"
                                // on most storage types.
                                restoreDiskConfig = targetStorageName + ":" + formatExactDiskSizeGb(sizeKb);
                            } else {
                                restoreDiskConfig = targetStorageName + ":" + formatDiskAllocSizeGb(sizeKb, targetStorage);
                            }

                            // Path-based storages get an explicit format, except btrfs
                            if (!StringUtils.isEmpty(targetStorage.getPath())) {
                                String format = !isInvalidDiskFormat(virtualDisk.getFormat()) && !Objects.equals(targetStorage.getType(),"btrfs") ? ",format=" + virtualDisk.getFormat() : "";
                                restoreDiskConfig = restoreDiskConfig + format;
                            }
                            
                            // Optional disk options are appended in this fixed order, each only
                            // when non-empty in the saved config.
                            if (!StringUtils.isEmpty(virtualDisk.getCache())) {
                                restoreDiskConfig += ",cache=" + virtualDisk.getCache();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getAio())) {
                                restoreDiskConfig += ",aio=" + virtualDisk.getAio();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getDiscard())) {
                                restoreDiskConfig += ",discard=" + virtualDisk.getDiscard();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getIopsRd())) {
                                restoreDiskConfig += ",iops_rd=" + virtualDisk.getIopsRd();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getIopsRdMax())) {
                                restoreDiskConfig += ",iops_rd_max=" + virtualDisk.getIopsRdMax();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getIopsWr())) {
                                restoreDiskConfig += ",iops_wr=" + virtualDisk.getIopsWr();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getIopsWrMax())) {
                                restoreDiskConfig += ",iops_wr_max=" + virtualDisk.getIopsWrMax();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getIoThread())) {
                                restoreDiskConfig += ",iothread=" + virtualDisk.getIoThread();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getMbpsRd())) {
                                restoreDiskConfig += ",mbps_rd=" + virtualDisk.getMbpsRd();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getMbpsRdMax())) {
                                restoreDiskConfig += ",mbps_rd_max=" + virtualDisk.getMbpsRdMax();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getMbpsWr())) {
                                restoreDiskConfig += ",mbps_wr=" + virtualDisk.getMbpsWr();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getMbpsWrMax())) {
                                restoreDiskConfig += ",mbps_wr_max=" + virtualDisk.getMbpsWrMax();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getReplicate())) {
                                restoreDiskConfig += ",replicate=" + virtualDisk.getReplicate();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getRo())) {
                                restoreDiskConfig += ",ro=" + virtualDisk.getRo();
                            }
                            if (!StringUtils.isEmpty(virtualDisk.getSsd())) {
                                restoreDiskConfig += ",ssd=" + virtualDisk.getSsd();
                            }
                        }
                    } catch (Throwable ex) {
                        transporter.getLock().unlock();
                        throw new ProxmoxActionException(ProxmoxFailureReason.GENERIC, ex);
                    }

                    // The disk is added under its ticket label, which is the source disk name it
                    // was looked up by.
                    restoreVmJsonConfig.addProperty(diskTicket.getLabel(), restoreDiskConfig);
                } else { // flash boot
                    try {
                        // Flash boot attaches the first volume listed on the ticket's storage
                        // instead of allocating a new one; with an empty list the disk gets no
                        // property.
                        List<StorageContent> storageContents = service.getStorageContents(ticket.getNodeId(),
                                diskTicket.getStorage());

                        if (storageContents != null && !storageContents.isEmpty()) {
                            String diskConfig = storageContents.get(0).getVolid();

                            // Disks on scsi or virtio buses get iothread=1.
                            if (diskTicket.getLabel().startsWith("scsi") || diskTicket.getLabel().startsWith
                                    ("virtio")) {
                                diskConfig += ",iothread=1";
                            }

                            if (virtualDisk.getName().equals("efidisk0")) {
                                if (!StringUtils.isEmpty(virtualDisk.getEfiType())) {
                                    diskConfig += ",efitype=" + virtualDisk.getEfiType();
                                }
                                if (!StringUtils.isEmpty(virtualDisk.getPreEnrolledKeys())) {
                                    diskConfig += ",pre-enrolled-keys=" + virtualDisk.getPreEnrolledKeys();
                                }
                            }

                            if (virtualDisk.getName().equals("tpmstate0")) {
                                // tpmstate0 is always given size=4M plus its version option.
                                diskConfig += ",size=4M";
                                diskConfig += buildTpmStateVersionOption(virtualDisk.getVersion());
                            } else {
                                // The listed volume's size is divided by 1024 twice and formatted
                                // with at most three decimals.
                                double diskSizeInG = storageContents.get(0).getSize();
                                diskSizeInG /= 1024.0;
                                diskSizeInG /= 1024.0;

                                diskConfig += ",size=" + sizeInGbToString(diskSizeInG);
                            }

                            restoreVmJsonConfig.addProperty(diskTicket.getLabel(), diskConfig);
                        }
                    } catch (Throwable ex) {
                        transporter.getLock().unlock();
                        throw new ProxmoxActionException(ProxmoxFailureReason.GENERIC, ex);
                    }
                }
                // Counted for every ticketed data disk, in both modes.
                ++sumDisksToRecover;
            }
        }

        // Each ipconfig is rebuilt from its non-empty ip, gw, ip6 and gw6 parts: ip and gw give
        // "ip=<ip>,gw=<gw>"; with no parts the property is an empty string.
        for (CloudInitIpconfig cloudInitIpconfig : virtualMachineConfigBackup.getCloudInitIpconfigs()) {
            List<String> restoreCloudInitIpconfigAttributes = new ArrayList<>();
            
            if (!StringUtils.isEmpty(cloudInitIpconfig.getIp())) {
                restoreCloudInitIpconfigAttributes.add("ip=" + cloudInitIpconfig.getIp());
            }
            if (!StringUtils.isEmpty(cloudInitIpconfig.getGw())) {
                restoreCloudInitIpconfigAttributes.add("gw=" + cloudInitIpconfig.getGw());
            }
            if (!StringUtils.isEmpty(cloudInitIpconfig.getIp6())) {
                restoreCloudInitIpconfigAttributes.add("ip6=" + cloudInitIpconfig.getIp6());
            }
            if (!StringUtils.isEmpty(cloudInitIpconfig.getGw6())) {
                restoreCloudInitIpconfigAttributes.add("gw6=" + cloudInitIpconfig.getGw6());
            }
            String restoreCloudInitIpconfig = String.join(",", restoreCloudInitIpconfigAttributes);
            restoreVmJsonConfig.addProperty("ipconfig" + cloudInitIpconfig.getNum(), restoreCloudInitIpconfig);
        }

        // Serial, USB and PCI passthrough entries are copied verbatim under their original
        // numbers.
        for (SerialPort serialPort : virtualMachineConfigBackup.getSerialPorts()) {
            restoreVmJsonConfig.addProperty("serial" + serialPort.getNum(), serialPort.getValue());
        }

        for (USBDevice usbDevice : virtualMachineConfigBackup.getUsbDevices()) {
            restoreVmJsonConfig.addProperty("usb" + usbDevice.getNum(), usbDevice.getValue());
        }

        for (HostPCI hostPCI : virtualMachineConfigBackup.getHostPCIs()) {
            restoreVmJsonConfig.addProperty("hostpci" + hostPCI.getNum(), hostPCI.getValue());
        }

        // The VM is created without protection, which is applied after the disks exist.
        restoreVmJsonConfig.addProperty("protection", 0);
        try {
            ProxmoxHttpResponse createVmResponse = service.createVirtualMachine(ticket.getNodeId(), restoreVmJsonConfig.
            toString());

            // Rejected requests are thrown and then wrapped by the catch below as
            // VM_CREATION_FAILED.
            if (service.isErrorCode(createVmResponse.getStatusCode())) {
                throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, createVmResponse.getReason());
            }

            // Polls the new VM until it lists at least sumDisksToRecover disks.
            GetVirtualMachineConfigResponse targetVm = waitForDisksCreationComplete(sumDisksToRecover, service,
                    ticket.getNodeId(), nextId);

            if (targetVm == null) {
                transporter.getLock().unlock();
                throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, "Target VM config is empty");
            }
            
            // Grow the recovered efidisk0 when it is smaller than the backed up one
            VirtualDisk efiTargetDisk = targetVm.getVmConfig().getDisks().stream().filter(disk2 -> disk2.getName().equals("efidisk0")).findFirst().orElse(null);
            // Only a created efidisk0 is checked; the saved config must then contain efidisk0 too,
            // or get() throws and the catch reports VM_CREATION_FAILED.
            if (null != efiTargetDisk) {
                VirtualDisk efiSourceDisk = virtualMachineConfigBackup.getDisks().stream().filter(disk2 -> disk2.getName().equals("efidisk0")).findFirst().get();
                long efiCopyBytes = resolveEfiCopyCapacityBytes(ticket, efiSourceDisk);
                long efiTargetBytes = resolveEfiTargetCapacityBytes(service, ticket.getNodeId(), efiTargetDisk);
                
                // Example: copy capacity 540,672 bytes against a new disk of 131,072 bytes resizes
                // to "528K"; a new disk at least as big is left alone.
                if (efiTargetBytes < efiCopyBytes) {
                    String resizeToStr = formatEfiResizeSize(efiCopyBytes);
                    PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Resizing recovered efidisk0 of Vm {0} from {1} to {2} bytes", targetVm.getVmConfig().getVmId().toString(), efiTargetBytes, efiCopyBytes);
                    
                    VirtualDiskRequest resizeEfiDiskRequest = new VirtualDiskRequest();
                    resizeEfiDiskRequest.setNode(ticket.getNodeId());
                    resizeEfiDiskRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
                    resizeEfiDiskRequest.setDiskProtocol("efidisk0");
                    resizeEfiDiskRequest.setSize(resizeToStr);
                    ProxmoxHttpResponse resizeVmDiskResponse = service.resizeVmDisk(resizeEfiDiskRequest);
                    if (service.isErrorCode(resizeVmDiskResponse.getStatusCode())) {
                        PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not resize efidisk0: {0} for Vm: {1}, node: {2}", resizeEfiDiskRequest.getDiskProtocol(), resizeEfiDiskRequest.getVmId(), resizeEfiDiskRequest.getNode());
                        throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, resizeVmDiskResponse.getReason());
                    }
                    
                    // Keep the target disk data in line with the resized disk
                    efiTargetDisk.setOriginalSizeStr(resizeToStr);
                    // Config sizes are in KiB, so 540,672 bytes is stored as 528.
                    efiTargetDisk.setSize(efiCopyBytes / 1024L);
                }
            }

            // Protection is applied only when it is enabled in the backup
            if (!ticket.isFlashBoot()) {
                // A missing protection value counts as 0; a non-numeric one throws and is reported
                // as VM_CREATION_FAILED. Flash boot never restores protection.
                int vmProtectionMode = StringUtils.isEmpty(virtualMachineConfigBackup.getProtection()) ? 0 : Integer.parseInt(virtualMachineConfigBackup.getProtection());
                if (vmProtectionMode > 0) {
                    ProxmoxHttpResponse setVmProtectionModeResponse = service.setVmProtectionMode(new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()), vmProtectionMode);
                    if (service.isErrorCode(setVmProtectionModeResponse.getStatusCode())) {
                        PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not set protection mode: {0} to Vm: {1}, node: {2}", vmProtectionMode, targetVm.getVmConfig().getVmId().toString(), targetVm.getVmConfig().getNode());
                        throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, setVmProtectionModeResponse.getReason());
                    }
                }
            }
            
            // restore firewall
            boolean stopRecoverFirewall = false;

            // If either aliases or IP sets are empty, aliases, IP sets and rules are all skipped;
            // options are still handled below.
            if (StringUtils.isEmpty(vmConfig.getFirewallAliases()) || StringUtils.isEmpty(vmConfig.getFirewallIpset())) {
                PluginInfoService.getService()
                        .info(PluginInfoService.Component.PROXMOX,
                                "Firewall aliases/ipset of Vm because are empty: {0}",
                                targetVm.getVmConfig().getVmId().toString());
                stopRecoverFirewall = true;
            }

            if (!stopRecoverFirewall) {
                List<FirewallAlias> aliasesList = JsonUtils.fromJsonArray(vmConfig.getFirewallAliases(),
                        FirewallAlias.class);
                // The first alias that fails stops the alias loop and skips IP sets and rules.
                for (FirewallAlias firewallAlias : aliasesList) {

                    ProxmoxHttpResponse createFirewallAliasResponse = service
                            .createFirewallAliases(firewallAlias, new VirtualMachineRequest(ticket.getNodeId(),
                                    targetVm.getVmConfig().getVmId().toString()));

                    if (service.isErrorCode(createFirewallAliasResponse.getStatusCode())) {
                        stopRecoverFirewall = true;
                        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                                "Can not create firewall alias for Vm: {0}, alias name: {1}, cdr: {2}",
                                targetVm.getVmConfig().getVmId().toString(), firewallAlias.getName(),
                                firewallAlias.getCidr());
                        break;
                    }
                }
            }

            if (!stopRecoverFirewall) {
                List<FirewallIpSet> firewallIpSetList = JsonUtils.fromJsonArray(vmConfig.getFirewallIpset(),
                        FirewallIpSet.class);
                // A failed IP set stops the loop and skips rules; a failed IP set entry marks the
                // stop but the loop still creates the remaining sets and entries.
                for (FirewallIpSet firewallIpSet : firewallIpSetList) {
                    ProxmoxHttpResponse createFirewallIpSetResponse = service.createFirewallIpSet(firewallIpSet,
                            new VirtualMachineRequest(ticket.getNodeId(),
                                    targetVm.getVmConfig().getVmId().toString()));

                    if (service.isErrorCode(createFirewallIpSetResponse.getStatusCode())) {
                        stopRecoverFirewall = true;
                        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                                "Can not create firewall ipset for Vm: {0}, Ipset name: {1}",
                                targetVm.getVmConfig().getVmId().toString(), firewallIpSet.getName());
                        break;
                    }

                    List<FirewallIpSetDetail> firewallIpSetDetailList = JsonUtils.fromJsonArray(
                            firewallIpSet.getDetail(), FirewallIpSetDetail.class);
                    for (FirewallIpSetDetail firewallIpSetDetail : firewallIpSetDetailList) {
                        ProxmoxHttpResponse createFirewallIpSetDetailResponse = service.createFirewallIpSetDetail(
                                firewallIpSetDetail, new VirtualMachineRequest(ticket.getNodeId(),
                                        targetVm.getVmConfig().getVmId().toString()),
                                firewallIpSet.getName());
                        if (service.isErrorCode(createFirewallIpSetDetailResponse.getStatusCode())) {
                            stopRecoverFirewall = true;
                            PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                                    "Can not create firewall ipset detail for Vm: {0}, Ipset name: {1}",
                                    targetVm.getVmConfig().getVmId().toString(), firewallIpSetDetail.getCidr());
                        }
                    }
                }
            }

            if (!stopRecoverFirewall) {
                List<FirewallRule> firewallRuleList = JsonUtils.fromJsonArray(vmConfig.getFirewallRules(),
                        FirewallRule.class);
                // Rule creation stops at the first failure; rules already created stay.
                for (FirewallRule firewallRule : firewallRuleList) {
                    ProxmoxHttpResponse createFirewallRuleResponse = service.createFirewallRule(firewallRule,
                            new VirtualMachineRequest(ticket.getNodeId(),
                                    targetVm.getVmConfig().getVmId().toString()));

                    if (service.isErrorCode(createFirewallRuleResponse.getStatusCode())) {
                        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                                "Can not create firewall rule for Vm: {0}, Ipset name: {1}",
                                targetVm.getVmConfig().getVmId().toString(), firewallRule.getPos());
                        break;
                    }
                }
            }

            // Options are applied whatever happened above, and a failure is only logged.
            if (!StringUtils.isEmpty(vmConfig.getFirewallOptions())) {
                FirewallOption firewallOption = JsonUtils.fromJsonObject(vmConfig.getFirewallOptions(),
                        FirewallOption.class);
                ProxmoxHttpResponse createFirewallOptionResponse = service.createFirewallOption(firewallOption,
                        new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()));

                if (service.isErrorCode(createFirewallOptionResponse.getStatusCode())) {
                    PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                            "Can not create firewall option for Vm: {0}", targetVm.getVmConfig().getVmId().toString());
                }
            } else {
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                        "Firewall option of Vm is empty: {0}", targetVm.getVmConfig().getVmId().toString());
            }

            // Success path: the lock is released before the new VM's config is returned.
            transporter.getLock().unlock();
            return targetVm;
        }
        catch (Throwable ex) {
            // Wraps every failure after the request was built, including ones already thrown as
            // ProxmoxActionException, as VM_CREATION_FAILED.
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxFailureReason.VM_CREATION_FAILED, ex);
        }
    }

    /**
     * Builds a new VM from a saved config like the variant with the migration flag, with these
     * differences: data disks always use the allocation size format, NIC tags are copied from the
     * source instead of VLAN specs, efidisk0 gets a format on btrfs too, smbios1 is set only when
     * the source has attributes besides the uuid, and efidisk0 is grown by comparing config sizes.
     */
    public static GetVirtualMachineConfigResponse createVm(OperationTicket ticket, ProxmoxBackup.Vm.Config vmConfig,
                                                           ProxmoxService service, ProxmoxTransporterHostInfo transporter) throws ProxmoxActionException {

        try {
            // Read before the lock is taken, so a failure needs no unlock.
            ticket.setApiVersion(service.getVersion().getRelease());
        } catch (Exception ex) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
        }

        String backupJsonData = vmConfig.getJsonData();

        try {
            // The catch blocks below release the lock before rethrowing; the final try releases it
            // on success as well.
            transporter.getLock().lock();
        } catch (LockException ex) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.TRANSPORTER_LOCK, ex);
        }

        VirtualMachineConfig virtualMachineConfigBackup;
        try {
            JsonObject backupVmConfigData = JsonUtils.fromJson(backupJsonData, JsonObject.class);

            virtualMachineConfigBackup = JsonUtils.fromJsonObject(backupVmConfigData, VirtualMachineConfig.class);

            List<VirtualDisk> disks = ProxmoxApiUtils.getVirtualDiskList(backupVmConfigData);
            List<VirtualNic> networks = ProxmoxApiUtils.getVirtualNicList(backupVmConfigData);
            List<CloudInitIpconfig> cloudInitIpconfigs = ProxmoxApiUtils.getCloudInitIpconfigs(backupVmConfigData);
            List<SerialPort> serialPorts = ProxmoxApiUtils.getSerialPorts(backupVmConfigData);
            List<USBDevice> usbDevices = ProxmoxApiUtils.getUSBDevices(backupVmConfigData);
            List<HostPCI> hostPCIs = ProxmoxApiUtils.getHostPCI(backupVmConfigData);
            VmCpuInfo vmCpuInfo = ProxmoxApiUtils.getVmCpuInfo(backupVmConfigData);

            virtualMachineConfigBackup.setDisks(disks);
            virtualMachineConfigBackup.setNetworks(networks);
            virtualMachineConfigBackup.setCloudInitIpconfigs(cloudInitIpconfigs);
            virtualMachineConfigBackup.setSerialPorts(serialPorts);
            virtualMachineConfigBackup.setUsbDevices(usbDevices);
            virtualMachineConfigBackup.setHostPCIs(hostPCIs);
            virtualMachineConfigBackup.setVmCpuInfo(vmCpuInfo);
        } catch (Throwable ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, ex);
        }

        JsonObject restoreVmJsonConfig = new JsonObject();
        restoreVmJsonConfig.addProperty("node", ticket.getNodeId());

        String nextId = null;

        try {
            // Next free VM id from Proxmox; empty counts as failure, and the id is reused to poll
            // for the new VM.
            nextId = service.getNextId();
            if (StringUtils.isEmpty(nextId)) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, "Cannot get next VM ID");
            }
        } catch (Throwable ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, ex);
        }
        restoreVmJsonConfig.addProperty("vmid", nextId);
        // A core count of 0 is sent as 1.
        restoreVmJsonConfig.addProperty("cores", virtualMachineConfigBackup.getCores() == 0 ? 1 : virtualMachineConfigBackup.getCores());
        restoreVmJsonConfig.addProperty("memory", virtualMachineConfigBackup.getMemory());

        if (ticket.getName().contains(" ")) {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Vm name: {0} contains blank space, it will be replaced with dash on Proxmox", ticket.getName());
        }

        // Spaces become dashes, e.g. "db 01" becomes "db-01".
        restoreVmJsonConfig.addProperty("name", ticket.getName().replace(" ", "-"));

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getBootdisk())) {
            restoreVmJsonConfig.addProperty("bootdisk", virtualMachineConfigBackup.getBootdisk());
        } else {
            restoreVmJsonConfig.addProperty("boot", virtualMachineConfigBackup.getBoot());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getOsType())) {
            restoreVmJsonConfig.addProperty("ostype", virtualMachineConfigBackup.getOsType());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getScsihw())) {
            restoreVmJsonConfig.addProperty("scsihw", virtualMachineConfigBackup.getScsihw());
        }

        if (!StringUtils.isEmpty(ticket.getPoolId())) {
            try {
                service.getPool(new GetPoolRequest(ticket.getPoolId()));
                restoreVmJsonConfig.addProperty("pool", ticket.getPoolId());
            } catch (Throwable e) {
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Pool: {0} does not exist, exception: {1}", ticket.getPoolId(), e.getMessage());
            }
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAgent())) {
            restoreVmJsonConfig.addProperty("agent", virtualMachineConfigBackup.getAgent());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getBios())) {
            restoreVmJsonConfig.addProperty("bios", virtualMachineConfigBackup.getBios());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCpu())) {
            // The cpu property is rebuilt from the parsed CPU info and version-dependent flags.
            String cpu = buildVmCpuInfo(virtualMachineConfigBackup.getVmCpuInfo(), ticket.getApiVersion());
            restoreVmJsonConfig.addProperty("cpu", cpu);
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getVga())) {
            restoreVmJsonConfig.addProperty("vga", virtualMachineConfigBackup.getVga());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCpulimit())) {
            restoreVmJsonConfig.addProperty("cpulimit", virtualMachineConfigBackup.getCpulimit());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAffinity())) {
            restoreVmJsonConfig.addProperty("affinity", virtualMachineConfigBackup.getAffinity());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getMachine())) {
            String recoverMachineType = getRecoverMachineType(service, ticket.getNodeId(), virtualMachineConfigBackup);

            if (recoverMachineType != null) {
                restoreVmJsonConfig.addProperty("machine", recoverMachineType);
            }
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getSpiceEnhancements())) {
            restoreVmJsonConfig.addProperty("spice_enhancements", virtualMachineConfigBackup.getSpiceEnhancements());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getVmstatestorage())) {
            restoreVmJsonConfig.addProperty("vmstatestorage", virtualMachineConfigBackup.getVmstatestorage());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getRng0())) {
            restoreVmJsonConfig.addProperty("rng0", virtualMachineConfigBackup.getRng0());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAudio0())) {
            restoreVmJsonConfig.addProperty("audio0", virtualMachineConfigBackup.getAudio0());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getHotplug())) {
            restoreVmJsonConfig.addProperty("hotplug", virtualMachineConfigBackup.getHotplug());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getTags())) {
            restoreVmJsonConfig.addProperty("tags", virtualMachineConfigBackup.getTags());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCiuser())) {
            restoreVmJsonConfig.addProperty("ciuser", virtualMachineConfigBackup.getCiuser());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCipassword())) {
            restoreVmJsonConfig.addProperty("cipassword", virtualMachineConfigBackup.getCipassword());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getSearchdomain())) {
            restoreVmJsonConfig.addProperty("searchdomain", virtualMachineConfigBackup.getSearchdomain());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getNameserver())) {
            restoreVmJsonConfig.addProperty("nameserver", virtualMachineConfigBackup.getNameserver());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getSshkeys())) {
            restoreVmJsonConfig.addProperty("sshkeys", virtualMachineConfigBackup.getSshkeys());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCiupgrade())) {
            restoreVmJsonConfig.addProperty("ciupgrade", virtualMachineConfigBackup.getCiupgrade());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getStartup())) {
            restoreVmJsonConfig.addProperty("startup", virtualMachineConfigBackup.getStartup());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getStartdate())) {
            restoreVmJsonConfig.addProperty("startdate", virtualMachineConfigBackup.getStartdate());
        }

        // smbios1 is sent only when the source has attributes other than the uuid; any part
        // containing "uuid" is dropped and a fresh random uuid appended, so
        // "manufacturer=X,uuid=<old>" becomes "manufacturer=X,uuid=<new>".
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getSmbios1())) {
            List<String> smbUuid1SubAttributes = Arrays.asList(virtualMachineConfigBackup.getSmbios1().split(","))
                    .stream()
                    .filter(sub -> !sub.contains("uuid"))
                    .collect(Collectors.toList());

            if (smbUuid1SubAttributes != null && smbUuid1SubAttributes.size() > 0) {
                smbUuid1SubAttributes.add("uuid=" + UUID.randomUUID());
                String recoveredSmbUuid1 = String.join(",", smbUuid1SubAttributes);

                restoreVmJsonConfig.addProperty("smbios1", recoveredSmbUuid1);
            }
        }

        // parseInt failures in this block, e.g. a freeze value "yes", release the lock and are
        // reported as VM_CREATION_FAILED.
        try {
            if (virtualMachineConfigBackup.getSockets() > 0) {
                restoreVmJsonConfig.addProperty("sockets", virtualMachineConfigBackup.getSockets());
            }

            if (virtualMachineConfigBackup.getVcpus() > 0) {
                restoreVmJsonConfig.addProperty("vcpus", virtualMachineConfigBackup.getVcpus());
            }

            if (virtualMachineConfigBackup.getCpuunits() > 0) {
                restoreVmJsonConfig.addProperty("cpuunits", virtualMachineConfigBackup.getCpuunits());
            }

            // Balloon 0 is sent; only null or negative values are left out.
            if (virtualMachineConfigBackup.getBalloon() != null && virtualMachineConfigBackup.getBalloon() > -1) {
                restoreVmJsonConfig.addProperty("balloon", virtualMachineConfigBackup.getBalloon());
            }

            if (virtualMachineConfigBackup.getShares() != null && virtualMachineConfigBackup.getShares() > 0) {
                restoreVmJsonConfig.addProperty("shares", virtualMachineConfigBackup.getShares());
            }

            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getFreeze())) {
                restoreVmJsonConfig.addProperty("freeze", Integer.parseInt(virtualMachineConfigBackup.getFreeze()));
            }

            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getOnboot())) {
                restoreVmJsonConfig.addProperty("onboot", Integer.parseInt(virtualMachineConfigBackup.getOnboot()));
            }

            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getTablet())) {
                restoreVmJsonConfig.addProperty("tablet", Integer.parseInt(virtualMachineConfigBackup.getTablet()));
            }

            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAcpi())) {
                restoreVmJsonConfig.addProperty("acpi", Integer.parseInt(virtualMachineConfigBackup.getAcpi()));
            }

            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getKvm())) {
                restoreVmJsonConfig.addProperty("kvm", Integer.parseInt(virtualMachineConfigBackup.getKvm()));
            }

            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getLocaltime())) {
                restoreVmJsonConfig.addProperty("localtime", Integer.parseInt(virtualMachineConfigBackup.getLocaltime()));
            }

            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getNuma())) {
                restoreVmJsonConfig.addProperty("numa", Integer.parseInt(virtualMachineConfigBackup.getNuma()));
            }

            // intel-tdx and amd-sev are sent only when VersionComparator.isAboveOrEqual91 accepts
            // the API version.
            if (VersionComparator.isAboveOrEqual91(ticket.getApiVersion())) {
                if (!StringUtils.isEmpty(virtualMachineConfigBackup.getIntelTdx())) {
                    restoreVmJsonConfig.addProperty("intel-tdx", virtualMachineConfigBackup.getIntelTdx());
                }

                if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAmdSev())) {
                    restoreVmJsonConfig.addProperty("amd-sev", virtualMachineConfigBackup.getAmdSev());
                }
            }
        } catch (Exception ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, ex);
        }

        // Only NICs whose MAC is in nicsMap are kept, renumbered from net0 in source order.
        int nicIndex = 0;
        for (VirtualNic virtualNic : virtualMachineConfigBackup.getNetworks()) {
            String restoreNicUuid = ticket.getNicsMap().get(virtualNic.getMac());
            if (!StringUtils.isEmpty(restoreNicUuid)) {
                String restoreNicConfig = ticket.shouldGenerateMac() ?
                        virtualNic.getModel() :
                        virtualNic.getUuid();

                if (!StringUtils.isEmpty(restoreNicUuid)) {
                    restoreNicConfig += ",bridge=" + restoreNicUuid;
                }
                if (!StringUtils.isEmpty(virtualNic.getFirewall())) {
                    restoreNicConfig += ",firewall=" + virtualNic.getFirewall();
                }
                if (!StringUtils.isEmpty(virtualNic.getRate())) {
                    restoreNicConfig += ",rate=" + virtualNic.getRate();
                }
                // The source tag is copied as is, without VLAN spec resolution.
                if (!StringUtils.isEmpty(virtualNic.getTag())) {
                    restoreNicConfig += ",tag=" + virtualNic.getTag();
                }
                if (!StringUtils.isEmpty(virtualNic.getMtu())) {
                    restoreNicConfig += ",mtu=" + virtualNic.getMtu();
                }
                if (!StringUtils.isEmpty(virtualNic.getQueues())) {
                    restoreNicConfig += ",queues=" + virtualNic.getQueues();
                }
                if (!StringUtils.isEmpty(virtualNic.getLinkDown())) {
                    restoreNicConfig += ",link_down=" + virtualNic.getLinkDown();
                }

                restoreVmJsonConfig.addProperty("net" + nicIndex, restoreNicConfig);
                nicIndex++;
            }
        }

        int sumDisksToRecover = 0;

        for (VirtualDisk virtualDisk : virtualMachineConfigBackup.getDisks()) {

            String cdromConfig = "";

            // CD-ROMs are added as cloud-init or empty drives and skipped without being counted.
            if (!StringUtils.isEmpty(virtualDisk.getMedia()) && virtualDisk.getMedia().equals("cdrom")) {
                if (virtualDisk.getUuid().toLowerCase().contains("cloudinit") && !ticket.isFlashBoot()) {
                    // Uses the storage of the first disksMap entry; an empty disksMap makes next()
                    // throw.
                    cdromConfig = ticket.getDisksMap().entrySet().iterator().next().getValue() + ":cloudinit,media=cdrom";
                } else {
                    cdromConfig = "none,media=cdrom";
                }

                restoreVmJsonConfig.addProperty(virtualDisk.getName(), cdromConfig);
                continue;
            }

            // Data disks are looked up by disk name; without a ticket the disk is left out and not
            // counted.
            DiskTicket diskTicket = ticket.getDisksTickets().get(virtualDisk.getName());

            if (diskTicket == null) {
                continue;
            }

            if (ticket.isFlashBoot()) {
                try {
                    // Flash boot attaches the first volume on the ticket's storage; an empty list
                    // adds no property, though the disk is still counted.
                    List<StorageContent> storageContents = service.getStorageContents(ticket.getNodeId(), diskTicket.getStorage());

                    if (storageContents != null && !storageContents.isEmpty()) {
                        String diskConfig = storageContents.get(0).getVolid();

                        // scsi and virtio disks get iothread=1.
                        if (diskTicket.getLabel().startsWith("scsi") || diskTicket.getLabel().startsWith("virtio")) {
                            diskConfig += ",iothread=1";
                        }

                        if (virtualDisk.getName().equals("efidisk0")) {
                            if (!StringUtils.isEmpty(virtualDisk.getEfiType())) {
                                diskConfig += ",efitype=" + virtualDisk.getEfiType();
                            }

                            if (!StringUtils.isEmpty(virtualDisk.getPreEnrolledKeys())) {
                                diskConfig += ",pre-enrolled-keys=" + virtualDisk.getPreEnrolledKeys();
                            }
                        }

                        if (virtualDisk.getName().equals("tpmstate0")) {
                            // tpmstate0 is always sized 4M and gets its version option.
                            diskConfig += ",size=4M" + buildTpmStateVersionOption(virtualDisk.getVersion());
                        } else {
                            // The volume's reported size is divided by 1024 twice and formatted
                            // with at most three decimals.
                            double diskSizeInG = (storageContents.get(0).getSize() / 1024.0 / 1024.0);
                            diskConfig += ",size=" + sizeInGbToString(diskSizeInG);
                        }

                        restoreVmJsonConfig.addProperty(diskTicket.getLabel(), diskConfig);
                    }

                } catch (Throwable ex) {
                    transporter.getLock().unlock();
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
                }
            } else {
                //Create any disks except for that marked as cdrom, if recovery mode is not flashboot
                String targetStorageName = ticket.getDisksMap().get(virtualDisk.getName());
                String restoreDiskConfig = "";

                try {
                    // The ticket's storage, when set, is the one whose config is read; the
                    // allocation uses the disksMap storage name.
                    Storage targetStorage = service.getStorageConfig(diskTicket.getStorage() != null ? diskTicket.getStorage() : targetStorageName);

                    if (targetStorage == null) {
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, "Empty target storage info");
                    }

                    if (virtualDisk.getName().equals("efidisk0")) {
                        // efidisk0 gets "<storage>:0"; in this variant a valid format is added on
                        // every path-based storage, btrfs included.
                        restoreDiskConfig = targetStorageName + ":0";

                        if (!StringUtils.isEmpty(targetStorage.getPath())) {
                            String format = "";
                            if (!isInvalidDiskFormat(virtualDisk.getFormat())) {
                                format = ",format=" + virtualDisk.getFormat();
                            }
                            restoreDiskConfig += format;
                        }

                        if (!StringUtils.isEmpty(virtualDisk.getEfiType())) {
                            restoreDiskConfig += ",efitype=" + virtualDisk.getEfiType();
                        }

                        if (!StringUtils.isEmpty(virtualDisk.getPreEnrolledKeys())) {
                            restoreDiskConfig += ",pre-enrolled-keys=" + virtualDisk.getPreEnrolledKeys();
                        }
                    } else if (virtualDisk.getName().equals("tpmstate0")) {
                        // tpmstate0 gets "<storage>:1" plus the version option when one is saved.
                        restoreDiskConfig = targetStorageName + ":1";
                        restoreDiskConfig += buildTpmStateVersionOption(virtualDisk.getVersion());
                    } else {
                        // drbd sizes are rounded up to whole MiB, then the size is written in GiB.
                        long sizeKb = alignSizeKbForStorage(virtualDisk.getSize(), targetStorage);
                        restoreDiskConfig = targetStorageName + ":" + formatDiskAllocSizeGb(sizeKb, targetStorage);

                        if (!StringUtils.isEmpty(targetStorage.getPath())) {
                            String format = "";
                            // btrfs never gets a format option for data disks.
                            if (!isInvalidDiskFormat(virtualDisk.getFormat()) && !Objects.equals(targetStorage.getType(), "btrfs")) {
                                format = ",format=" + virtualDisk.getFormat();
                            }
                            restoreDiskConfig += format;
                        }

                        if (!StringUtils.isEmpty(virtualDisk.getCache())) {
                            restoreDiskConfig += ",cache=" + virtualDisk.getCache();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getAio())) {
                            restoreDiskConfig += ",aio=" + virtualDisk.getAio();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getDiscard())) {
                            restoreDiskConfig += ",discard=" + virtualDisk.getDiscard();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getIopsRd())) {
                            restoreDiskConfig += ",iops_rd=" + virtualDisk.getIopsRd();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getIopsRdMax())) {
                            restoreDiskConfig += ",iops_rd_max=" + virtualDisk.getIopsRdMax();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getIopsWr())) {
                            restoreDiskConfig += ",iops_wr=" + virtualDisk.getIopsWr();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getIopsWrMax())) {
                            restoreDiskConfig += ",iops_wr_max=" + virtualDisk.getIopsWrMax();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getIoThread())) {
                            restoreDiskConfig += ",iothread=" + virtualDisk.getIoThread();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getMbpsRd())) {
                            restoreDiskConfig += ",mbps_rd=" + virtualDisk.getMbpsRd();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getMbpsRdMax())) {
                            restoreDiskConfig += ",mbps_rd_max=" + virtualDisk.getMbpsRdMax();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getMbpsWr())) {
                            restoreDiskConfig += ",mbps_wr=" + virtualDisk.getMbpsWr();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getMbpsWrMax())) {
                            restoreDiskConfig += ",mbps_wr_max=" + virtualDisk.getMbpsWrMax();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getReplicate())) {
                            restoreDiskConfig += ",replicate=" + virtualDisk.getReplicate();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getRo())) {
                            restoreDiskConfig += ",ro=" + virtualDisk.getRo();
                        }
                        if (!StringUtils.isEmpty(virtualDisk.getSsd())) {
                            restoreDiskConfig += ",ssd=" + virtualDisk.getSsd();
                        }
                    }

                } catch (Throwable ex) {
                    transporter.getLock().unlock();
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
                }

                // The disk is added under its ticket label.
                restoreVmJsonConfig.addProperty(diskTicket.getLabel(), restoreDiskConfig);
            }

            // Counted for each ticketed data disk in both modes; the wait below expects at least
            // this many disks.
            sumDisksToRecover++;
        }

        for (CloudInitIpconfig cloudInitIpconfig : virtualMachineConfigBackup.getCloudInitIpconfigs()) {

            List<String> restoreCloudInitIpconfigAttributes = new ArrayList<>();

            if (!StringUtils.isEmpty(cloudInitIpconfig.getIp())) {
                restoreCloudInitIpconfigAttributes.add("ip=" + cloudInitIpconfig.getIp());
            }
            if (!StringUtils.isEmpty(cloudInitIpconfig.getGw())) {
                restoreCloudInitIpconfigAttributes.add("gw=" + cloudInitIpconfig.getGw());
            }
            if (!StringUtils.isEmpty(cloudInitIpconfig.getIp6())) {
                restoreCloudInitIpconfigAttributes.add("ip6=" + cloudInitIpconfig.getIp6());
            }
            if (!StringUtils.isEmpty(cloudInitIpconfig.getGw6())) {
                restoreCloudInitIpconfigAttributes.add("gw6=" + cloudInitIpconfig.getGw6());
            }

            String restoreCloudInitIpconfig = String.join(",", restoreCloudInitIpconfigAttributes);
            restoreVmJsonConfig.addProperty("ipconfig" + cloudInitIpconfig.getNum(), restoreCloudInitIpconfig);
        }

        for (SerialPort serialPort : virtualMachineConfigBackup.getSerialPorts()) {
            restoreVmJsonConfig.addProperty("serial" + serialPort.getNum(), serialPort.getValue());
        }

        for (USBDevice usbDevice : virtualMachineConfigBackup.getUsbDevices()) {
            restoreVmJsonConfig.addProperty("usb" + usbDevice.getNum(), usbDevice.getValue());
        }

        for (HostPCI hostPCI : virtualMachineConfigBackup.getHostPCIs()) {
            restoreVmJsonConfig.addProperty("hostpci" + hostPCI.getNum(), hostPCI.getValue());
        }

        //The VM is created without protection; the original mode is set afterwards
        restoreVmJsonConfig.addProperty("protection", 0);

        try {
            ProxmoxHttpResponse createVmResponse = service.createVirtualMachine(ticket.getNodeId(), restoreVmJsonConfig.toString());

            if (service.isErrorCode(createVmResponse.getStatusCode())) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, createVmResponse.getReason());
            }

            // Polls until the new VM lists at least sumDisksToRecover disks.
            GetVirtualMachineConfigResponse targetVm = waitForDisksCreationComplete(sumDisksToRecover, service, ticket.getNodeId(), nextId);
            if (targetVm == null) {
                transporter.getLock().unlock();
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, "Target VM config is empty");
            }

            //Grow the created UEFI disk to the source size if it is smaller
            VirtualDisk efiTargetDisk = targetVm.getVmConfig().getDisks().stream().filter(disk -> disk.getName().equals("efidisk0")).findFirst().orElse(null);
            if (null != efiTargetDisk) {
                VirtualDisk efiSourceDisk = virtualMachineConfigBackup.getDisks().stream().filter(disk -> disk.getName().equals("efidisk0")).findFirst().get();
                // Compares the config sizes of both efidisk0 entries; if smaller, resizes to the
                // source's original size string, e.g. a 128 KiB disk with source "528K" is resized
                // to "528K". A saved config without efidisk0 makes get() throw.
                if (efiTargetDisk.getSize() < efiSourceDisk.getSize()) {
                    VirtualDiskRequest resizeEfiDiskRequest = new VirtualDiskRequest();
                    resizeEfiDiskRequest.setNode(ticket.getNodeId());
                    resizeEfiDiskRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
                    resizeEfiDiskRequest.setDiskProtocol("efidisk0");
                    resizeEfiDiskRequest.setSize(efiSourceDisk.getOriginalSizeStr());

                    ProxmoxHttpResponse resizeVmDiskResponse = service.resizeVmDisk(resizeEfiDiskRequest);
                    if (service.isErrorCode(resizeVmDiskResponse.getStatusCode())) {
                        PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not resize efidisk0: {0} for Vm: {1}, node: {2}",
                                resizeEfiDiskRequest.getDiskProtocol(), resizeEfiDiskRequest.getVmId(), resizeEfiDiskRequest.getNode());
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, resizeVmDiskResponse.getReason());
                    }

                    // The in-memory target disk is updated to match, so callers see the new size.
                    efiTargetDisk.setOriginalSizeStr(efiSourceDisk.getOriginalSizeStr());
                    efiTargetDisk.setSize(efiSourceDisk.getSize());
                }
            }

            if (!ticket.isFlashBoot()) {
                //Recover original protection mode if the boot strategy is not flashboot
                int vmProtectionMode = StringUtils.isEmpty(virtualMachineConfigBackup.getProtection()) ?
                        0 :
                        Integer.parseInt(virtualMachineConfigBackup.getProtection());
                // Protection is applied only when the saved value is above 0, and never in flash
                // boot.
                if (vmProtectionMode > 0) {
                    ProxmoxHttpResponse setVmProtectionModeResponse = service.setVmProtectionMode(new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()), vmProtectionMode);
                    if (service.isErrorCode(setVmProtectionModeResponse.getStatusCode())) {
                        PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not set protection mode: {0} to Vm: {1}, node: {2}",
                                vmProtectionMode, targetVm.getVmConfig().getVmId().toString(), targetVm.getVmConfig().getNode());
                        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, setVmProtectionModeResponse.getReason());
                    }
                }
            }

            boolean stopRecoverFirewall = false;

            // Empty aliases or IP sets skip aliases, IP sets and rules; options are still handled.
            if (StringUtils.isEmpty(vmConfig.getFirewallAliases()) || StringUtils.isEmpty(vmConfig.getFirewallIpset())) {
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Firewall aliases/ipset of Vm because are empty: {0}", targetVm.getVmConfig().getVmId().toString());
                stopRecoverFirewall = true;
            }

            //Recover firewall aliases of the target VM
            if (!stopRecoverFirewall) {
                List<FirewallAlias> aliasesList = JsonUtils.fromJsonArray(vmConfig.getFirewallAliases(), FirewallAlias.class);

                // The labeled break leaves only the alias loop, like a plain break.
                aliasFor:
                for (FirewallAlias firewallAlias : aliasesList) {
                    ProxmoxHttpResponse createFirewallAliasResponse = service.createFirewallAliases(firewallAlias, new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()));

                    if (service.isErrorCode(createFirewallAliasResponse.getStatusCode())) {
                        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Can not create firewall alias for Vm: {0}, alias name: {1}, cdr: {2}",
                                targetVm.getVmConfig().getVmId().toString(), firewallAlias.getName(), firewallAlias.getCidr());
                        stopRecoverFirewall = true;
                        break aliasFor;
                    }
                }
            }

            if (!stopRecoverFirewall) {
                List<FirewallIpSet> firewallIpSetList = JsonUtils.fromJsonArray(vmConfig.getFirewallIpset(), FirewallIpSet.class);

                // A failed IP set stops the loop and skips rules; failed IP set entries mark the
                // stop but creation continues for the rest.
                for (FirewallIpSet firewallIpSet : firewallIpSetList) {
                    ProxmoxHttpResponse createFirewallIpSetResponse = service.createFirewallIpSet(firewallIpSet, new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()));
                    if (service.isErrorCode(createFirewallIpSetResponse.getStatusCode())) {
                        stopRecoverFirewall = true;
                        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Can not create firewall ipset for Vm: {0}, Ipset name: {1}",
                                targetVm.getVmConfig().getVmId().toString(), firewallIpSet.getName());
                        break;
                    }

                    List<FirewallIpSetDetail> firewallIpSetDetailList = JsonUtils.fromJsonArray(firewallIpSet.getDetail(), FirewallIpSetDetail.class);

                    for (FirewallIpSetDetail firewallIpSetDetail : firewallIpSetDetailList) {
                        ProxmoxHttpResponse createFirewallIpSetDetailResponse = service.createFirewallIpSetDetail(firewallIpSetDetail, new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()), firewallIpSet.getName());
                        if (service.isErrorCode(createFirewallIpSetDetailResponse.getStatusCode())) {
                            stopRecoverFirewall = true;
                            PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Can not create firewall ipset detail for Vm: {0}, Ipset name: {1}",
                                    targetVm.getVmConfig().getVmId().toString(), firewallIpSetDetail.getCidr());
                        }
                    }
                }
            }

            if (!stopRecoverFirewall) {
                List<FirewallRule> firewallRuleList = JsonUtils.fromJsonArray(vmConfig.getFirewallRules(), FirewallRule.class);

                // The first failed rule stops rule creation.
                for (FirewallRule firewallRule : firewallRuleList) {
                    ProxmoxHttpResponse createFirewallRuleResponse = service.createFirewallRule(firewallRule, new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()));
                    if (service.isErrorCode(createFirewallRuleResponse.getStatusCode())) {
                        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Can not create firewall rule for Vm: {0}, Ipset name: {1}",
                                targetVm.getVmConfig().getVmId().toString(), firewallRule.getPos());
                        break;
                    }
                }
            }

            // Options are applied regardless of earlier firewall failures; their failure is only
            // logged.
            if (!StringUtils.isEmpty(vmConfig.getFirewallOptions())) {
                FirewallOption firewallOption = JsonUtils.fromJsonObject(vmConfig.getFirewallOptions(), FirewallOption.class);

                ProxmoxHttpResponse createFirewallOptionResponse = service.createFirewallOption(firewallOption, new VirtualMachineRequest(ticket.getNodeId(),
                        targetVm.getVmConfig().getVmId().toString()));
                if (service.isErrorCode(createFirewallOptionResponse.getStatusCode())) {
                    PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Can not create firewall option for Vm: {0}",
                            targetVm.getVmConfig().getVmId().toString());
                }
            } else {
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Firewall option of Vm is empty: {0}", targetVm.getVmConfig().getVmId().toString());
            }

            // Success path releases the lock before returning.
            transporter.getLock().unlock();

            return targetVm;

        } catch (Throwable ex) {
            // All later failures are reported as VM_CREATION_FAILED, with the cause kept.
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, ex);
        }
    }

  /**
   * Creates a replica VM, or updates the existing one in ticket.getVm(), from a live
   * VirtualMachineConfig. For an update, NICs and disks that already match the target are not sent
   * again. Afterwards it removes target NICs and disks the source no longer has, deletes unused
   * target disks not kept by snapshots, grows a new efidisk0 and restores protection. The
   * transporter lock is held from after the API version lookup until return or failure.
   */
  public static GetVirtualMachineConfigResponse replicate(OperationTicket ticket,
                                                          VirtualMachineConfig vmConfig,
                                                          ProxmoxService service,
                                                          ProxmoxTransporterHostInfo transporter)
          throws ProxmoxActionException {
    try {
      // The release version is read before the lock, so a failure here needs no unlock.
      ticket.setApiVersion(service.getVersion().getRelease());
    } catch (Exception ex) {
      throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
    }

    try {
      transporter.getLock().lock();
    } catch (LockException ex) {
      throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.TRANSPORTER_LOCK, ex);
    }

    JsonObject restoreVmJsonConfig = new JsonObject();
    restoreVmJsonConfig.addProperty("node", ticket.getNodeId());

    String vmId = null;
    GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = null;
    VirtualMachineConfig currentTargetVmConfig = null;
    // Without an existing replica, Proxmox assigns a new id; with one, its current config is read
    // so unchanged devices can be skipped.
    if (ticket.getVm() == null) {
      try {
        vmId = service.getNextId();
        if (StringUtils.isEmpty(vmId)) {
          throw new ProxmoxActionException(
                  ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, "Cannot get next VM ID");
        }
      } catch (Throwable ex) {
        transporter.getLock().unlock();
        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, ex);
      }
      restoreVmJsonConfig.addProperty("vmid", vmId);
    } else {
      // The replica's id is taken from the ticket and its config must be readable, or the update
      // fails before anything is sent.
      vmId = ticket.getVm().getVmId().toString();
      try {
        getVirtualMachineConfigResponse = service.getVirtualMachineConfig(
                new GetVirtualMachineConfigRequest(ticket.getNodeId(), Long.parseLong(vmId)));
        currentTargetVmConfig = getVirtualMachineConfigResponse.getVmConfig();
        if (currentTargetVmConfig == null)
          throw new ProxmoxActionException(
                  ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, "Cannot get current config of replica VM");

      } catch (Throwable ex) {
        transporter.getLock().unlock();
        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, ex);
      }
    }

    //add vcpus and memory
    restoreVmJsonConfig.addProperty("cores", vmConfig.getCores() == 0 ? 1 : vmConfig.getCores());
    // A core count of 0 is sent as 1; memory is sent as is.
    restoreVmJsonConfig.addProperty("memory", vmConfig.getMemory());

    // vm name must not contain any blank space
    if (ticket.getName().contains(" ")) {
      PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Vm name: {0} contains blank space, it will be replaced with dash on Proxmox", new Object[]{ticket.getName()});
    }
    // Spaces become dashes, e.g. "app 2" becomes "app-2".
    restoreVmJsonConfig.addProperty("name", ticket.getName().replace(" ", "-"));

    // boot disk
    if (!StringUtils.isEmpty(vmConfig.getBootdisk())) {
      restoreVmJsonConfig.addProperty("bootdisk", vmConfig.getBootdisk());
    } else {
      // Disk entries in the boot order that the source config no longer has are dropped.
      String boot = updateBootDisks(vmConfig);
      restoreVmJsonConfig.addProperty("boot", boot);
    }

    // ostype
    if (!StringUtils.isEmpty(vmConfig.getOsType())) {
      restoreVmJsonConfig.addProperty("ostype", vmConfig.getOsType());
    }


    if (!StringUtils.isEmpty(vmConfig.getScsihw())) {
      restoreVmJsonConfig.addProperty("scsihw", vmConfig.getScsihw());
    }

    // pool
    if (!StringUtils.isEmpty(ticket.getPoolId())
        && ticket.getVm() == null) {
      try {
        // The pool is only set for a new VM, after getPool confirms it exists.
        service.getPool(new GetPoolRequest(ticket.getPoolId()));
        restoreVmJsonConfig.addProperty("pool", ticket.getPoolId());
      } catch (Throwable e) {
        PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Pool: {0} does not exist, exception: {1}", new Object[]{ticket.getPoolId(), e.getMessage()});
      }
    }

    // agent
    if (!StringUtils.isEmpty(vmConfig.getAgent())) {
      restoreVmJsonConfig.addProperty("agent", vmConfig.getAgent());
    }
    // bios
    if (!StringUtils.isEmpty(vmConfig.getBios())) {
      restoreVmJsonConfig.addProperty("bios", vmConfig.getBios());
    }
    // cpu
    if (!StringUtils.isEmpty(vmConfig.getCpu())) {
      // The cpu property is rebuilt from the parsed CPU info and version-dependent flags.
      String cpu = buildVmCpuInfo(vmConfig.getVmCpuInfo(), ticket.getApiVersion());
      restoreVmJsonConfig.addProperty("cpu", cpu);
    }

    // vga
    if (!StringUtils.isEmpty(vmConfig.getVga())) {
      restoreVmJsonConfig.addProperty("vga", vmConfig.getVga());
    }

    // cpulimit
    if (!StringUtils.isEmpty(vmConfig.getCpulimit())) {
      restoreVmJsonConfig.addProperty("cpulimit", vmConfig.getCpulimit());
    }

    // affinity
    if (!StringUtils.isEmpty(vmConfig.getAffinity())) {
      restoreVmJsonConfig.addProperty("affinity", vmConfig.getAffinity());
    }

    // machine
    if (!StringUtils.isEmpty(vmConfig.getMachine())) {
      // The machine type may become "q35" or be left out when the target node does not list it.
      String recoverMachineType = getRecoverMachineType(service, ticket.getNodeId(), vmConfig);
      if (recoverMachineType != null) {
        restoreVmJsonConfig.addProperty("machine", recoverMachineType);
      }
    }

    // spice enhancements
    if (!StringUtils.isEmpty(vmConfig.getSpiceEnhancements())) {
      restoreVmJsonConfig.addProperty("spice_enhancements", vmConfig.getSpiceEnhancements());
    }

    // vmstatestorage
    if (!StringUtils.isEmpty(vmConfig.getVmstatestorage())) {
      restoreVmJsonConfig.addProperty("vmstatestorage", vmConfig.getVmstatestorage());
    }

    // rng0
    if (!StringUtils.isEmpty(vmConfig.getRng0())) {
      restoreVmJsonConfig.addProperty("rng0", vmConfig.getRng0());
    }

    //audio0
    if (!StringUtils.isEmpty(vmConfig.getAudio0())) {
      restoreVmJsonConfig.addProperty("audio0", vmConfig.getAudio0());
    }

    //hotplug
    if (!StringUtils.isEmpty(vmConfig.getHotplug())) {
      restoreVmJsonConfig.addProperty("hotplug", vmConfig.getHotplug());
    }

    //tags
    if (!StringUtils.isEmpty(vmConfig.getTags())) {
      restoreVmJsonConfig.addProperty("tags", vmConfig.getTags());
    }

    //ciuser
    if (!StringUtils.isEmpty(vmConfig.getCiuser())) {
      restoreVmJsonConfig.addProperty("ciuser", vmConfig.getCiuser());
    }

    //cipassword
    if (!StringUtils.isEmpty(vmConfig.getCipassword())) {
      restoreVmJsonConfig.addProperty("cipassword", vmConfig.getCipassword());
    }

    //searchdomain
    if (!StringUtils.isEmpty(vmConfig.getSearchdomain())) {
      restoreVmJsonConfig.addProperty("searchdomain", vmConfig.getSearchdomain());
    }

    //nameserver
    if (!StringUtils.isEmpty(vmConfig.getNameserver())) {
      restoreVmJsonConfig.addProperty("nameserver", vmConfig.getNameserver());
    }

    //sshkeys
    if (!StringUtils.isEmpty(vmConfig.getSshkeys())) {
      restoreVmJsonConfig.addProperty("sshkeys", vmConfig.getSshkeys());
    }

    //ciupgrade
    if (!StringUtils.isEmpty(vmConfig.getCiupgrade())) {
      restoreVmJsonConfig.addProperty("ciupgrade", vmConfig.getCiupgrade());
    }

    //startup
    if (!StringUtils.isEmpty(vmConfig.getStartup())) {
      restoreVmJsonConfig.addProperty("startup", vmConfig.getStartup());
    }

    // startdate
    if (!StringUtils.isEmpty(vmConfig.getStartdate())) {
      restoreVmJsonConfig.addProperty("startdate", vmConfig.getStartdate());
    }

    // A new replica always gets a fresh smbios1 uuid; an existing one gets one only when the
    // source smbios1 has attributes besides the uuid.
    applyRestoreSmbios1(restoreVmJsonConfig, vmConfig.getSmbios1(), null == ticket.getVm());

    try {
      //sockets
      if (vmConfig.getSockets() > 0) {
        restoreVmJsonConfig.addProperty("sockets", vmConfig.getSockets());
      }

      //vcpus
      if (vmConfig.getVcpus() > 0) {
        restoreVmJsonConfig.addProperty("vcpus", vmConfig.getVcpus());
      }

      //cpuunits
      if (vmConfig.getCpuunits() > 0) {
        restoreVmJsonConfig.addProperty("cpuunits", vmConfig.getCpuunits());
      }

      //balloon
      if (vmConfig.getBalloon() != null && vmConfig.getBalloon() > -1) {
        restoreVmJsonConfig.addProperty("balloon", vmConfig.getBalloon());
      }

      //shares
      if (vmConfig.getShares() != null && vmConfig.getShares() > 0) {
        restoreVmJsonConfig.addProperty("shares", vmConfig.getShares());
      }

      // freeze comes from the ticket, not from the source config.
      if (ticket.sourceIsFrozenByManually()) {
        restoreVmJsonConfig.addProperty("freeze", 1);
      } else {
        restoreVmJsonConfig.addProperty("freeze", 0);
      }

      //tablet
      if (!StringUtils.isEmpty(vmConfig.getTablet())) {
        // parseInt failures in this block release the lock and are reported as GENERIC.
        restoreVmJsonConfig.addProperty("tablet", Integer.parseInt(vmConfig.getTablet()));
      }

      //acpi
      if (!StringUtils.isEmpty(vmConfig.getAcpi())) {
        restoreVmJsonConfig.addProperty("acpi", Integer.parseInt(vmConfig.getAcpi()));
      }

      //kvm
      if (!StringUtils.isEmpty(vmConfig.getKvm())) {
        restoreVmJsonConfig.addProperty("kvm", Integer.parseInt(vmConfig.getKvm()));
      }

      //local time
      if (!StringUtils.isEmpty(vmConfig.getLocaltime())) {
        restoreVmJsonConfig.addProperty("localtime", Integer.parseInt(vmConfig.getLocaltime()));
      }

      //numa
      if (!StringUtils.isEmpty(vmConfig.getNuma())) {
        restoreVmJsonConfig.addProperty("numa", Integer.parseInt(vmConfig.getNuma()));
      }

      if (VersionComparator.isAboveOrEqual91(ticket.getApiVersion())) {
        if (!StringUtils.isEmpty(vmConfig.getIntelTdx())) {
          restoreVmJsonConfig.addProperty("intel-tdx", vmConfig.getIntelTdx());
        }

        if (!StringUtils.isEmpty(vmConfig.getAmdSev())) {
          restoreVmJsonConfig.addProperty("amd-sev", vmConfig.getAmdSev());
        }
      }

      // Replicas are set not to start on host boot.
      restoreVmJsonConfig.addProperty("onboot", 0);

    } catch (Exception ex) {
      transporter.getLock().unlock();
      throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
    }

    // Source NICs by config key; the map decides which target NICs are removed later. Two NICs
    // with the same key make toMap throw IllegalStateException.
    Map<String, String> sourceNicsMap = vmConfig.getNetworks().stream().collect(Collectors.toMap(item -> item.getName(), item -> item.getMac()));
    for (VirtualNic virtualNic : vmConfig.getNetworks()) {
      // A MAC missing from nicsMap gives no bridge option below.
      String restoreNicUuid = ticket.getNicsMap().get(virtualNic.getMac());

      boolean isSameNic = false;
      // A NIC counts as unchanged when the replica has the same key, MAC, bridge and resolved tag;
      // it is then left out of the update.
      if (currentTargetVmConfig != null && currentTargetVmConfig.getNetworks() != null) {
        for (VirtualNic currentNic : currentTargetVmConfig.getNetworks()) {
          // Resolving the tag for the comparison can fail, which releases the lock and throws.
          if (currentNic.getName().equals(virtualNic.getName())
                  && currentNic.getMac().equals(virtualNic.getMac())
                  && isSameBridge(currentNic.getBridge(), restoreNicUuid)
                  && isSameTag(currentNic.getTag(), resolveVlanTagOrFail(ticket, transporter, virtualNic))) {
            isSameNic = true;
            break;
          }
        }
      }

      if (isSameNic) {
        continue;
      }

      // The NIC keeps its source key, unlike createVm, which renumbers.
      String restoreNicConfig = ticket.shouldGenerateMac() ? virtualNic.getModel() : virtualNic.getUuid();

      if (!StringUtils.isEmpty(restoreNicUuid)) {
        restoreNicConfig += ",bridge=" + restoreNicUuid;
      }

      if (!StringUtils.isEmpty(virtualNic.getFirewall())) {
        restoreNicConfig += ",firewall=" + virtualNic.getFirewall();
      }
      // The resolved tag is appended right after the firewall option; an empty tag adds nothing.
      String resolvedTag = resolveVlanTagOrFail(ticket, transporter, virtualNic);
      restoreNicConfig += buildVlanTagOption(resolvedTag);
      if (!StringUtils.isEmpty(virtualNic.getRate())) {
        restoreNicConfig += ",rate=" + virtualNic.getRate();
      }

      if (!StringUtils.isEmpty(virtualNic.getMtu())) {
        restoreNicConfig += ",mtu=" + virtualNic.getMtu();
      }
      if (!StringUtils.isEmpty(virtualNic.getQueues())) {
        restoreNicConfig += ",queues=" + virtualNic.getQueues();
      }

      if (!StringUtils.isEmpty(virtualNic.getLinkDown())) {
        restoreNicConfig += ",link_down=" + virtualNic.getLinkDown();
      }

      restoreVmJsonConfig.addProperty(virtualNic.getName(), restoreNicConfig);
    }

    /**
     * count disks to recovery
     * to wait till disks to recover will not be appeared in Vm config on Proxmox
     */
    int sumDisksToRecover = 0;
    boolean hasNewEfiDisk = false;
    boolean resizeEfiDiskWithQcowFormat = false;
    // Source data disks left out because disksMap lacks their uuid; replica disks with these names
    // are detached later.
    HashMap<String, String> skippedReplicatedDiskMap = new HashMap<String, String>();
    // Source disks by name to volume uuid, used to find replica disks the source no longer has.
    // The cast relies on Collectors.toMap returning a HashMap, and duplicate names make it throw.
    HashMap<String, String> sourceDisksMap = (HashMap<String, String>) vmConfig.getDisks()
            .stream()
            .collect(Collectors.toMap(item -> item.getName(), item -> item.getUuid()));
    for (VirtualDisk virtualDisk : vmConfig.getDisks()) {
      // Entries without a storage value are ignored entirely.
      if (virtualDisk.getStorage() == null || virtualDisk.getStorage().isEmpty()) {
        continue;
      }
      // skip disks not selected for recovery and add their names to the map for removal

      if (!ticket.getDisksMap().containsKey(virtualDisk.getUuid()) && StringUtils.isEmpty(virtualDisk.getMedia())) {
        skippedReplicatedDiskMap.put(virtualDisk.getName(), virtualDisk.getUuid());
        continue;
      }
      String restoreDiskConfig = "";

      boolean isSameDisk = false;
      try {
        // looking for disk on target vm with the same name
        if (currentTargetVmConfig != null && currentTargetVmConfig.getDisks() != null) {
          for (VirtualDisk currentDisk : currentTargetVmConfig.getDisks()) {
            // A source CD-ROM matches any CD-ROM on the replica. Other disks must share name with
            // a replica disk whose storage string contains the mapped storage id.
            if (!StringUtils.isEmpty(virtualDisk.getMedia()) && virtualDisk.getMedia().equals("cdrom")) {
              if (!StringUtils.isEmpty(currentDisk.getMedia()) && currentDisk.getMedia().equals("cdrom")) {
                isSameDisk = true;
                break;
              }
            } else if (currentDisk.getName().equals(virtualDisk.getName())
                    && ticket.getDisksMap().get(virtualDisk.getUuid()) != null
                    && currentDisk.getStorage().contains(ticket.getDisksMap().get(virtualDisk.getUuid()))) {
              // efidisk0 and tpmstate0 match on name and storage alone; other disks also need
              // equal config sizes, so a resized source disk is sent again and reallocated.
              if (currentDisk.getName().equals("efidisk0") || currentDisk.getName().equals("tpmstate0")) {
                isSameDisk = true;
                break;
              } else if (currentDisk.getSize().equals(virtualDisk.getSize())) {
                isSameDisk = true;
                break;
              }
            }
          }
        }

        // Matching disks are neither sent nor counted.
        if (isSameDisk) {
          continue;
        }

        String cdromConfig = "";
        if (!StringUtils.isEmpty(virtualDisk.getMedia()) && virtualDisk.getMedia().equals("cdrom")) {
          // A cloud-init CD-ROM is placed on the storage of the first disksMap entry; other
          // CD-ROMs become empty drives. CD-ROMs are not counted.
          if (virtualDisk.getUuid().toLowerCase().contains("cloudinit")) {
            cdromConfig = ticket.getDisksMap().entrySet().iterator().next().getValue() + ":cloudinit,media=cdrom";
          } else {
            cdromConfig = "none,media=cdrom";
          }

          restoreVmJsonConfig.addProperty(virtualDisk.getName(), cdromConfig);
          continue;
        }
        // An existing replica keeps its cloud-init disk; it is not re-sent.
        if (null != ticket.getVm() && virtualDisk.getUuid().toLowerCase().contains("cloudinit")) {
          continue;
        }

        // Target storage is looked up by the source volume uuid; a missing config fails the whole
        // call.
        String targetStorageName = ticket.getDisksMap().get(virtualDisk.getUuid());
        Storage targetStorage = service.getStorageConfig(targetStorageName);
        if (targetStorage == null)
          throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, "Empty target storage info");
        // Disks are created as qcow2 when the target storage supports it, otherwise as raw.
        String diskFormat = targetStorage.isQcow2Supported() ? "qcow2" : "raw";

        if (virtualDisk.getName().equals("efidisk0")) {
          restoreDiskConfig = targetStorageName + ":0";
          String format = ",format=" + diskFormat;
          restoreDiskConfig += format;
          if (!StringUtils.isEmpty(virtualDisk.getEfiType())) {
            restoreDiskConfig += ",efitype=" + virtualDisk.getEfiType();
          }
          if (!StringUtils.isEmpty(virtualDisk.getPreEnrolledKeys())){
            restoreDiskConfig += ",pre-enrolled-keys=" + virtualDisk.getPreEnrolledKeys();
          }
          hasNewEfiDisk = true;
          // A non-qcow2 source efidisk0 between 528 and 4096 KiB, exclusive, placed on qcow2
          // storage, is later resized to at least 4 MiB.
          if (!virtualDisk.getFormat().equalsIgnoreCase("qcow2") && virtualDisk.getSize() > 528L &&
                  virtualDisk.getSize() < 4096L)  {
            resizeEfiDiskWithQcowFormat = diskFormat.equalsIgnoreCase("qcow2");
          }
        } else if (virtualDisk.getName().equals("tpmstate0")) {
          restoreDiskConfig = targetStorageName + ":1";
          // tpmstate0 gets a format only when VersionComparator.isAboveOrEqual91 accepts the API
          // version.
          if (VersionComparator.isAboveOrEqual91(ticket.getApiVersion())) {
            String format = ",format=" + diskFormat;
            restoreDiskConfig += format;
          }
          restoreDiskConfig += buildTpmStateVersionOption(virtualDisk.getVersion());
        } else {
          // drbd sizes are rounded up to whole MiB, then written in GiB with the qcow2 or raw
          // format.
          long sizeKb = alignSizeKbForStorage(virtualDisk.getSize(), targetStorage);
          restoreDiskConfig = targetStorageName + ":" + formatDiskAllocSizeGb(sizeKb, targetStorage);
          String format = ",format=" + diskFormat;
          restoreDiskConfig += format;
          // add the other disk properties that are not empty
          if (!StringUtils.isEmpty(virtualDisk.getCache())) restoreDiskConfig += ",cache=" + virtualDisk.getCache();
          if (!StringUtils.isEmpty(virtualDisk.getAio())) restoreDiskConfig += ",aio=" + virtualDisk.getAio();
          if (!StringUtils.isEmpty(virtualDisk.getDiscard()))
            restoreDiskConfig += ",discard=" + virtualDisk.getDiscard();
          if (!StringUtils.isEmpty(virtualDisk.getIopsRd())) restoreDiskConfig += ",iops_rd=" + virtualDisk.getIopsRd();
          if (!StringUtils.isEmpty(virtualDisk.getIopsRdMax())) restoreDiskConfig += ",iops_rd_max=" + virtualDisk.getIopsRdMax();
          if (!StringUtils.isEmpty(virtualDisk.getIopsWr())) restoreDiskConfig += ",iops_wr=" + virtualDisk.getIopsWr();
          if (!StringUtils.isEmpty(virtualDisk.getIopsWrMax())) restoreDiskConfig += ",iops_wr_max=" + virtualDisk.getIopsWrMax();
          if (!StringUtils.isEmpty(virtualDisk.getIoThread())) restoreDiskConfig += ",iothread=" + virtualDisk.getIoThread();
          if (!StringUtils.isEmpty(virtualDisk.getMbpsRd())) restoreDiskConfig += ",mbps_rd=" + virtualDisk.getMbpsRd();
          if (!StringUtils.isEmpty(virtualDisk.getMbpsRdMax()))
            restoreDiskConfig += ",mbps_rd_max=" + virtualDisk.getMbpsRdMax();
          if (!StringUtils.isEmpty(virtualDisk.getMbpsWr())) restoreDiskConfig += ",mbps_wr=" + virtualDisk.getMbpsWr();
          if (!StringUtils.isEmpty(virtualDisk.getMbpsWrMax()))
            restoreDiskConfig += ",mbps_wr_max=" + virtualDisk.getMbpsWrMax();
          if (!StringUtils.isEmpty(virtualDisk.getReplicate()))
            restoreDiskConfig += ",replicate=" + virtualDisk.getReplicate();
          if (!StringUtils.isEmpty(virtualDisk.getRo())) restoreDiskConfig += ",ro=" + virtualDisk.getRo();
          if (!StringUtils.isEmpty(virtualDisk.getSsd())) restoreDiskConfig += ",ssd=" + virtualDisk.getSsd();
        }
      } catch (Throwable ex) {
        transporter.getLock().unlock();
        throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
      }

      // The disk is sent under its source name and counted for the wait.
      restoreVmJsonConfig.addProperty(virtualDisk.getName(), restoreDiskConfig);
      ++sumDisksToRecover;
    }

    // cloud-init ip configs
    for (CloudInitIpconfig cloudInitIpconfig : vmConfig.getCloudInitIpconfigs()) {
      List<String> restoreCloudInitIpconfigAttributes = new ArrayList<>();
      if (!StringUtils.isEmpty(cloudInitIpconfig.getIp())) {
        restoreCloudInitIpconfigAttributes.add("ip=" + cloudInitIpconfig.getIp());
      }
      if (!StringUtils.isEmpty(cloudInitIpconfig.getGw())) {
        restoreCloudInitIpconfigAttributes.add("gw=" + cloudInitIpconfig.getGw());
      }
      if (!StringUtils.isEmpty(cloudInitIpconfig.getIp6())) {
        restoreCloudInitIpconfigAttributes.add("ip6=" + cloudInitIpconfig.getIp6());
      }
      if (!StringUtils.isEmpty(cloudInitIpconfig.getGw6())) {
        restoreCloudInitIpconfigAttributes.add("gw6=" + cloudInitIpconfig.getGw6());
      }
      String restoreCloudInitIpconfig = String.join(",", restoreCloudInitIpconfigAttributes);
      // Each ipconfig joins its non-empty ip, gw, ip6 and gw6 parts with commas; none gives an
      // empty string.
      restoreVmJsonConfig.addProperty("ipconfig" + cloudInitIpconfig.getNum(), restoreCloudInitIpconfig);
    }

    // serial ports, usb and hostpci devices
    for (SerialPort serialPort : vmConfig.getSerialPorts()) {
      // Serial, USB and PCI passthrough entries are copied verbatim under their original numbers.
      restoreVmJsonConfig.addProperty("serial" + serialPort.getNum(), serialPort.getValue());
    }
    for (USBDevice usbDevice : vmConfig.getUsbDevices()) {
      restoreVmJsonConfig.addProperty("usb" + usbDevice.getNum(), usbDevice.getValue());
    }
    for (HostPCI hostPCI : vmConfig.getHostPCIs()) {
      restoreVmJsonConfig.addProperty("hostpci" + hostPCI.getNum(), hostPCI.getValue());
    }
    // no protection while the VM is being configured
    restoreVmJsonConfig.addProperty("protection", 0);

    try {
      ProxmoxHttpResponse response = null;

      if (ticket.getVm() == null) {
        response = service.createVirtualMachine(ticket.getNodeId(), restoreVmJsonConfig.toString());
      } else {
        int counter = 0;
        boolean isReady = false;
        // An existing replica under snapshot rollback is polled every 5 s up to 60 times, 300 s in
        // all, before the update is sent.
        while (!isReady && counter < 60) { // wait up to 5 minutes for target unlock
          GetVirtualMachineConfigResponse getCurrentReplicaVmConfigResponse = service.getVirtualMachineConfig(
                  new GetVirtualMachineConfigRequest(ticket.getNodeId(), Long.parseLong(vmId)));
          VirtualMachineConfig currentReplicaVmConfig = getCurrentReplicaVmConfigResponse.getVmConfig();
          if (currentReplicaVmConfig.getLock() != null && currentReplicaVmConfig.getLock().equalsIgnoreCase("rollback")) {
            Thread.sleep(5000);
            ++counter;
          } else {
            isReady = true;
          }
        }

        if (!isReady) {
          // Still locked after 60 polls, so the update is not attempted.
          throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED,
                  "Replica VM is locked by snapshot rollback action");
        }

        response = service.updateVirtualMachine(ticket.getNodeId(), vmId, restoreVmJsonConfig.toString());
      }

      // Failures are reported as VM_CREATION_FAILED for a new VM and VM_UPDATE_FAILED for an
      // existing one, here and below.
      if (service.isErrorCode(response.getStatusCode())) {
        throw new ProxmoxActionException(ticket.getVm() == null ?
                ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED :
                ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, response.getReason());
      }

      /**
       * wait till all disk recovered
       */
      GetVirtualMachineConfigResponse targetVm = waitForDisksCreationComplete(sumDisksToRecover, service, ticket.getNodeId(), vmId);
      if (targetVm == null) {
        transporter.getLock().unlock();
        throw new ProxmoxActionException(ticket.getVm() == null ?
                ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED :
                ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, "Target VM config is empty");
      }

      /*
       * remove not used nic from VM
       */
      List<VirtualNic> targetNicsToRemoval = new ArrayList<VirtualNic>();
      // Replica NICs whose key the source does not have are removed; each failure is logged and
      // the loop goes on.
      if (targetVm.getVmConfig() != null && targetVm.getVmConfig().getNetworks() != null) {
        for (VirtualNic virtualNic : targetVm.getVmConfig().getNetworks()) {
          if (!sourceNicsMap.containsKey(virtualNic.getName())) {
            targetNicsToRemoval.add(virtualNic);
          }
        }
      }
      if (!targetNicsToRemoval.isEmpty()) {
        for (VirtualNic virtualNic : targetNicsToRemoval) {
          try {
            NetworkRequest removeNetworkRequest = new NetworkRequest();
            removeNetworkRequest.setNode(targetVm.getVmConfig().getNode());
            removeNetworkRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
            removeNetworkRequest.setNetworkProtocol(virtualNic.getName());

            ProxmoxHttpResponse removeNetworkResponse = service.removeNetworkFromVm(removeNetworkRequest);

            if (service.isErrorCode(removeNetworkResponse.getStatusCode())) {
              PluginInfoService.getService().
                      warn(PluginInfoService.Component.PROXMOX,
                              "Can not remove network: {0} {1} to Vm: {2}, node: {3}",
                              new Object[]{virtualNic.getName(), virtualNic.getUuid(), vmId, ticket.getNodeId()});
            }
          } catch (Exception ex) {
            PluginInfoService.getService().
                    error(PluginInfoService.Component.PROXMOX,
                            "Can not remove network: {0} {1} to Vm: {2}, node: {3}",
                            new Object[]{virtualNic.getName(), virtualNic.getUuid(), vmId, ticket.getNodeId()});
            PluginInfoService.getService().
                    error(PluginInfoService.Component.PROXMOX, ex.toString(), new Object[0]);
          }
        }
      }

      /**
       * remove not used or non recovered for a job disks from VM
       */
      HashMap<String, String> targetDiskToRemoveMap = new HashMap<String, String>();
      // On failback nothing is detached; otherwise replica disks missing from the source, or
      // skipped above, are detached. Detach failures are only logged.
      if (!ticket.isFailback() && targetVm.getVmConfig() != null
              && targetVm.getVmConfig().getDisks() != null) {
        for (VirtualDisk virtualDisk : targetVm.getVmConfig().getDisks()) {
          if (!sourceDisksMap.containsKey(virtualDisk.getName())) {
            targetDiskToRemoveMap.put(virtualDisk.getName(), virtualDisk.getUuid());
          } else {
            if (skippedReplicatedDiskMap.containsKey(virtualDisk.getName())) {
              targetDiskToRemoveMap.put(virtualDisk.getName(), virtualDisk.getUuid());
            }
          }
        }
      }
      if (!targetDiskToRemoveMap.isEmpty()) {
        for (Map.Entry<String, String> diskToRemove : targetDiskToRemoveMap.entrySet()) {
          VirtualDiskRequest detachRequest = new VirtualDiskRequest();
          detachRequest.setNode(ticket.getNodeId());
          detachRequest.setVmId(vmId);
          detachRequest.setDiskProtocol(diskToRemove.getKey());

          ProxmoxHttpResponse detachDiskResponse = service.detachDiskFromVm(detachRequest);

          if (service.isErrorCode(detachDiskResponse.getStatusCode())) {
            PluginInfoService.getService().
                    warn(PluginInfoService.Component.PROXMOX,
                            "Can not detach disk: {0} {1} to Vm: {2}, node: {3}",
                            new Object[]{diskToRemove.getKey(), diskToRemove.getValue(), vmId, ticket.getNodeId()});
          }
        }
      }

      /*
       * remove target VM unused disks that exist neither on the source VM nor in any target VM snapshot,
       * except on failback
       */
      if (!ticket.isFailback() && targetVm.getVmConfig().getUnusedDisks().size() > 0) {
        // Snapshots are read once and passed to each check below. Unused replica disks are deleted
        // only when the source has no unused disk of that name and no replica snapshot uses them,
        // and never on failback.
        List<com.company.product.libs.proxmox.model.Snapshot> targetSnapshots = service.getVmSnapshots(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString());
        List<String> sourceUnusedDisks = vmConfig.getUnusedDisks().stream().map(VirtualDisk::getName).collect(Collectors.toList());
        for (VirtualDisk targetUnusedDisk : targetVm.getVmConfig().getUnusedDisks()) {
          if (!sourceUnusedDisks.contains(targetUnusedDisk.getName()) &&
                  !service.isDiskSnapshotExists(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString(),
                          null, targetSnapshots, targetUnusedDisk)) {
            VirtualDiskRequest deleteRequest = new VirtualDiskRequest();
            deleteRequest.setNode(ticket.getNodeId());
            deleteRequest.setVmId(vmId);
            deleteRequest.setDiskProtocol(targetUnusedDisk.getName());

            ProxmoxHttpResponse detachDiskResponse = service.detachDiskFromVm(deleteRequest);

            if (service.isErrorCode(detachDiskResponse.getStatusCode())) {
              PluginInfoService.getService().
                      warn(PluginInfoService.Component.PROXMOX,
                              "Can not delete disk: {0} {1} to Vm: {2}, node: {3}",
                              new Object[]{targetUnusedDisk.getName(), targetUnusedDisk.getUuid(), vmId, ticket.getNodeId()});
            }
          }
        }
      }

      // Runs only when efidisk0 was sent in this request.
      if (hasNewEfiDisk) {
        final VirtualDisk efiTargetDisk = targetVm.getVmConfig().getDisks()
                .stream().filter(disk -> disk.getName().equals("efidisk0")).findFirst().orElse(null);

        if (null != efiTargetDisk) {
          final VirtualDisk efiSourceDisk = vmConfig.getDisks()
                  .stream().filter(disk -> disk.getName().equals("efidisk0")).findFirst().get();

          long efiCopyBytes = resolveEfiCopyCapacityBytes(ticket, efiSourceDisk);
          long efiTargetBytes = resolveEfiTargetCapacityBytes(service, ticket.getNodeId(), efiTargetDisk);

          if (efiTargetBytes < efiCopyBytes) {
            // With the qcow2 flag the size is at least 4 MiB: a copy capacity of 1,048,576 bytes
            // resizes to 4,194,304, shown as "4M"; without the flag the copy capacity is used.
            long resizeToBytes = resizeEfiDiskWithQcowFormat ?
                    Math.max(efiCopyBytes, 4194304L) : efiCopyBytes;
            String resizeToStr = formatEfiResizeSize(resizeToBytes);

            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                    "Resizing replica efidisk0 of Vm {0} from {1} to {2} bytes (copy capacity {3})",
                    new Object[]{targetVm.getVmConfig().getVmId().toString(), efiTargetBytes, resizeToBytes, efiCopyBytes});

            VirtualDiskRequest resizeEfiDiskRequest = new VirtualDiskRequest();
            resizeEfiDiskRequest.setNode(ticket.getNodeId());
            resizeEfiDiskRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
            resizeEfiDiskRequest.setDiskProtocol("efidisk0");
            resizeEfiDiskRequest.setSize(resizeToStr);

            ProxmoxHttpResponse resizeVmDiskResponse = service.resizeVmDisk(resizeEfiDiskRequest);

            if (service.isErrorCode(resizeVmDiskResponse.getStatusCode())) {
              PluginInfoService.getService().
                      error(PluginInfoService.Component.PROXMOX,
                              "Can not resize efidisk0: {0} for Vm: {1}, node: {2}",
                              new Object[]{resizeEfiDiskRequest.getDiskProtocol(), resizeEfiDiskRequest.getVmId(), resizeEfiDiskRequest.getNode()});
              throw new ProxmoxActionException(ticket.getVm() == null ?
                      ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED :
                      ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, resizeVmDiskResponse.getReason());
            }

            efiTargetDisk.setOriginalSizeStr(resizeToStr);
            // Config sizes are in KiB, so 4,194,304 bytes is stored as 4096.
            efiTargetDisk.setSize(resizeToBytes / 1024);
          }
        }
      }
      /*
       * protect it, if it was protected
       */
      int vmProtectionMode = StringUtils.isEmpty(vmConfig.getProtection()) ? 0 : Integer.parseInt(vmConfig.getProtection());
      // Protection is restored only when the source value is above 0; a non-numeric value throws
      // and is wrapped below.
      if (vmProtectionMode > 0) {

        ProxmoxHttpResponse setVmProtectionModeResponse = service.setVmProtectionMode(
                new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()), vmProtectionMode);

        if (service.isErrorCode(setVmProtectionModeResponse.getStatusCode())) {
          PluginInfoService.getService().
                  error(PluginInfoService.Component.PROXMOX,
                          "Can not set protection mode: {0} to Vm: {1}, node: {2}",
                          new Object[]{vmProtectionMode, targetVm.getVmConfig().getVmId().toString(),
                                  targetVm.getVmConfig().getNode()});
          throw new ProxmoxActionException(
                  ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED :
                          ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, setVmProtectionModeResponse.getReason());
        }
      }

      // Success path releases the lock before returning.
      transporter.getLock().unlock();
      return targetVm;

    } catch (Throwable ex) {
      // Every failure after the request is built is reported as creation or update failure,
      // depending on whether a replica existed.
      transporter.getLock().unlock();
      throw new ProxmoxActionException(ticket.getVm() == null ?
              ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED :
              ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, ex);
    }
  }

    /**
     * Creates or updates a replica from a saved ProxmoxBackup config, following the same steps as
     * replicate. Here disksMap is keyed by disk name, freeze comes from the backup, skipped and
     * missing disks are detached even on failback, unused disks are deleted whenever no snapshot
     * uses them, and efidisk0 is grown by comparing config sizes.
     */
    public static GetVirtualMachineConfigResponse replicateFromBackup(OperationTicket ticket, ProxmoxBackup.Vm.Config vmConfig,
                                                                      ProxmoxService service, ProxmoxTransporterHostInfo transporter) throws ProxmoxActionException {
        try {
            ticket.setApiVersion(service.getVersion().getVersion());
        } catch (Exception ex) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
        }
        try {
            // The catch blocks below release the lock before rethrowing; the final try releases it
            // on success too.
            transporter.getLock().lock();
        } catch (LockException ex) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.TRANSPORTER_LOCK, ex);
        }

        // prepare recover VM config
        JsonObject restoreVmJsonConfig = new JsonObject();
        restoreVmJsonConfig.addProperty("node", ticket.getNodeId());

        String vmId = null;
        GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = null;
        VirtualMachineConfig currentTargetVmConfig = null;

        // new VM
        if (ticket.getVm() == null) {
            // get VM Id
            try {
                // A new replica gets the next free id from Proxmox; empty counts as failure.
                vmId = service.getNextId();
                if (StringUtils.isEmpty(vmId)) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, "Cannot get next VM ID");
                }
            } catch (Throwable ex) {
                transporter.getLock().unlock();
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, ex);
            }
            restoreVmJsonConfig.addProperty("vmid", vmId);
        } else {
            vmId = ticket.getVm().getVmId().toString();
            try {
                // An existing replica's current config must be readable so unchanged devices can
                // be skipped.
                getVirtualMachineConfigResponse = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(ticket.getNodeId(), Long.parseLong(vmId)));
                currentTargetVmConfig = getVirtualMachineConfigResponse.getVmConfig();
                if (currentTargetVmConfig == null) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, "Cannot get current config of replica VM");
                }
            } catch (Throwable ex) {
                transporter.getLock().unlock();
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, ex);
            }
        }

        String backupJsonData = vmConfig.getJsonData();
        VirtualMachineConfig virtualMachineConfigBackup;
        try {
            // Parsing happens after the id step, so a bad backup JSON fails with GENERIC and a
            // released lock.
            JsonObject backupVmConfigData = JsonUtils.fromJson(backupJsonData, JsonObject.class);
            virtualMachineConfigBackup = JsonUtils.fromJsonObject(backupVmConfigData, VirtualMachineConfig.class);
            List<VirtualDisk> disks = ProxmoxApiUtils.getVirtualDiskList(backupVmConfigData);
            List<VirtualNic> networks = ProxmoxApiUtils.getVirtualNicList(backupVmConfigData);
            List<CloudInitIpconfig> cloudInitIpconfigs = ProxmoxApiUtils.getCloudInitIpconfigs(backupVmConfigData);
            List<SerialPort> serialPorts = ProxmoxApiUtils.getSerialPorts(backupVmConfigData);
            List<USBDevice> usbDevices = ProxmoxApiUtils.getUSBDevices(backupVmConfigData);
            List<HostPCI> hostPCIs = ProxmoxApiUtils.getHostPCI(backupVmConfigData);
            VmCpuInfo vmCpuInfo = ProxmoxApiUtils.getVmCpuInfo(backupVmConfigData);

            virtualMachineConfigBackup.setDisks(disks);
            virtualMachineConfigBackup.setNetworks(networks);
            virtualMachineConfigBackup.setCloudInitIpconfigs(cloudInitIpconfigs);
            virtualMachineConfigBackup.setSerialPorts(serialPorts);
            virtualMachineConfigBackup.setUsbDevices(usbDevices);
            virtualMachineConfigBackup.setHostPCIs(hostPCIs);
            virtualMachineConfigBackup.setVmCpuInfo(vmCpuInfo);
        } catch (Throwable ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
        }

        // attributes restoration
        restoreVmJsonConfig.addProperty("cores", virtualMachineConfigBackup.getCores() == 0 ? 1 : virtualMachineConfigBackup.getCores());
        restoreVmJsonConfig.addProperty("memory", virtualMachineConfigBackup.getMemory());
        if (ticket.getName().contains(" ")) {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Vm name: {0} contains blank space, it will be replaced with dash on Proxmox", ticket.getName());
        }
        // Spaces become dashes in the VM name.
        restoreVmJsonConfig.addProperty("name", ticket.getName().replace(" ", "-"));
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getBootdisk())) {
            restoreVmJsonConfig.addProperty("bootdisk", virtualMachineConfigBackup.getBootdisk());
        } else {
            restoreVmJsonConfig.addProperty("boot", virtualMachineConfigBackup.getBoot());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getOsType())) {
            restoreVmJsonConfig.addProperty("ostype", virtualMachineConfigBackup.getOsType());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getScsihw())) {
            restoreVmJsonConfig.addProperty("scsihw", virtualMachineConfigBackup.getScsihw());
        }

        // restore original pool
        if (!StringUtils.isEmpty(ticket.getPoolId()) && (ticket.getVm() == null)) {
            try {
                service.getPool(new GetPoolRequest(ticket.getPoolId()));
                restoreVmJsonConfig.addProperty("pool", ticket.getPoolId());
            } catch (Throwable e) {
                PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Pool: {0} does not exist, exception: {1}", ticket.getPoolId(), e.getMessage());
            }
        }

        // restore extra attributes
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAgent())) {
            restoreVmJsonConfig.addProperty("agent", virtualMachineConfigBackup.getAgent());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getBios())) {
            restoreVmJsonConfig.addProperty("bios", virtualMachineConfigBackup.getBios());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCpu())) {
            // The cpu property is rebuilt from the parsed CPU info and version-dependent flags.
            String cpu = buildVmCpuInfo(virtualMachineConfigBackup.getVmCpuInfo(), ticket.getApiVersion());
            restoreVmJsonConfig.addProperty("cpu", cpu);
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getVga())) {
            restoreVmJsonConfig.addProperty("vga", virtualMachineConfigBackup.getVga());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCpulimit())) {
            restoreVmJsonConfig.addProperty("cpulimit", virtualMachineConfigBackup.getCpulimit());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAffinity())) {
            restoreVmJsonConfig.addProperty("affinity", virtualMachineConfigBackup.getAffinity());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getMachine())) {
            String recoverMachineType = getRecoverMachineType(service, ticket.getNodeId(), virtualMachineConfigBackup);
            if (recoverMachineType != null) {
                restoreVmJsonConfig.addProperty("machine", recoverMachineType);
            }
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getSpiceEnhancements())) {
            restoreVmJsonConfig.addProperty("spice_enhancements", virtualMachineConfigBackup.getSpiceEnhancements());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getVmstatestorage())) {
            restoreVmJsonConfig.addProperty("vmstatestorage", virtualMachineConfigBackup.getVmstatestorage());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getRng0())) {
            restoreVmJsonConfig.addProperty("rng0", virtualMachineConfigBackup.getRng0());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAudio0())) {
            restoreVmJsonConfig.addProperty("audio0", virtualMachineConfigBackup.getAudio0());
        }

        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getHotplug())) {
            restoreVmJsonConfig.addProperty("hotplug", virtualMachineConfigBackup.getHotplug());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getTags())) {
            restoreVmJsonConfig.addProperty("tags", virtualMachineConfigBackup.getTags());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCiuser())) {
            restoreVmJsonConfig.addProperty("ciuser", virtualMachineConfigBackup.getCiuser());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCipassword())) {
            restoreVmJsonConfig.addProperty("cipassword", virtualMachineConfigBackup.getCipassword());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getSearchdomain())) {
            restoreVmJsonConfig.addProperty("searchdomain", virtualMachineConfigBackup.getSearchdomain());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getNameserver())) {
            restoreVmJsonConfig.addProperty("nameserver", virtualMachineConfigBackup.getNameserver());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getSshkeys())) {
            restoreVmJsonConfig.addProperty("sshkeys", virtualMachineConfigBackup.getSshkeys());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getCiupgrade())) {
            restoreVmJsonConfig.addProperty("ciupgrade", virtualMachineConfigBackup.getCiupgrade());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getStartup())) {
            restoreVmJsonConfig.addProperty("startup", virtualMachineConfigBackup.getStartup());
        }
        if (!StringUtils.isEmpty(virtualMachineConfigBackup.getStartdate())) {
            restoreVmJsonConfig.addProperty("startdate", virtualMachineConfigBackup.getStartdate());
        }

        // A new replica always gets a fresh smbios1 uuid; an existing one only when the source
        // smbios1 has attributes besides the uuid.
        applyRestoreSmbios1(restoreVmJsonConfig, virtualMachineConfigBackup.getSmbios1(), null == ticket.getVm());

        try {
            if (virtualMachineConfigBackup.getSockets() > 0) {
                restoreVmJsonConfig.addProperty("sockets", virtualMachineConfigBackup.getSockets());
            }
            if (virtualMachineConfigBackup.getVcpus() > 0) {
                restoreVmJsonConfig.addProperty("vcpus", virtualMachineConfigBackup.getVcpus());
            }
            if (virtualMachineConfigBackup.getCpuunits() > 0) {
                restoreVmJsonConfig.addProperty("cpuunits", virtualMachineConfigBackup.getCpuunits());
            }
            if (virtualMachineConfigBackup.getBalloon() != null && virtualMachineConfigBackup.getBalloon() > -1) {
                restoreVmJsonConfig.addProperty("balloon", virtualMachineConfigBackup.getBalloon());
            }
            if (virtualMachineConfigBackup.getShares() != null && virtualMachineConfigBackup.getShares() > 0) {
                restoreVmJsonConfig.addProperty("shares", virtualMachineConfigBackup.getShares());
            }
            // freeze comes from the backup here, not from the ticket as in replicate.
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getFreeze())) {
                restoreVmJsonConfig.addProperty("freeze", Integer.parseInt(virtualMachineConfigBackup.getFreeze()));
            }
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getTablet())) {
                restoreVmJsonConfig.addProperty("tablet", Integer.parseInt(virtualMachineConfigBackup.getTablet()));
            }
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAcpi())) {
                restoreVmJsonConfig.addProperty("acpi", Integer.parseInt(virtualMachineConfigBackup.getAcpi()));
            }
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getKvm())) {
                restoreVmJsonConfig.addProperty("kvm", Integer.parseInt(virtualMachineConfigBackup.getKvm()));
            }
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getLocaltime())) {
                restoreVmJsonConfig.addProperty("localtime", Integer.parseInt(virtualMachineConfigBackup.getLocaltime()));
            }
            if (!StringUtils.isEmpty(virtualMachineConfigBackup.getNuma())) {
                restoreVmJsonConfig.addProperty("numa", Integer.parseInt(virtualMachineConfigBackup.getNuma()));
            }

            if (VersionComparator.isAboveOrEqual91(ticket.getApiVersion())) {
                if (!StringUtils.isEmpty(virtualMachineConfigBackup.getIntelTdx())) {
                    restoreVmJsonConfig.addProperty("intel-tdx", virtualMachineConfigBackup.getIntelTdx());
                }
                if (!StringUtils.isEmpty(virtualMachineConfigBackup.getAmdSev())) {
                    restoreVmJsonConfig.addProperty("amd-sev", virtualMachineConfigBackup.getAmdSev());
                }
            }

            // disable VM autoStart
            restoreVmJsonConfig.addProperty("onboot", 0);
        } catch (Exception ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
        }
        // networks
        Map<String, String> sourceNicsMap;
        try {
            // Duplicate NIC keys make toMap throw; the catch releases the lock.
            sourceNicsMap = virtualMachineConfigBackup.getNetworks().stream().collect(Collectors.toMap(e -> e.getName(), e -> e.getMac()));
        } catch (Throwable ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
        }
        for (VirtualNic virtualNic : virtualMachineConfigBackup.getNetworks()) {
            // A MAC missing from nicsMap gives no bridge option below.
            String restoreNicUuid = ticket.getNicsMap().get(virtualNic.getMac());
            boolean isSameNic = false;
            if (currentTargetVmConfig != null && currentTargetVmConfig.getNetworks() != null) {
                for (VirtualNic currentNic : currentTargetVmConfig.getNetworks()) {
                    // Same key, MAC, bridge and resolved tag means the NIC is left as it is;
                    // resolving the tag can throw after releasing the lock.
                    if (currentNic.getName().equals(virtualNic.getName()) &&
                        currentNic.getMac().equals(virtualNic.getMac()) &&
                        isSameBridge(currentNic.getBridge(), restoreNicUuid) &&
                        isSameTag(currentNic.getTag(), resolveVlanTagOrFail(ticket, transporter, virtualNic))) {
                        isSameNic = true;
                        break;
                    }
                }
            }
            if (isSameNic) {
                continue; // not changed - no need to recreate on replica VM
            }
            // The NIC keeps its source key, not a renumbered one.
            String restoreNicConfig = ticket.shouldGenerateMac() ? virtualNic.getModel() : virtualNic.getUuid();

            if (!StringUtils.isEmpty(restoreNicUuid)) {
                restoreNicConfig += ",bridge=" + restoreNicUuid;
            }

            if (!StringUtils.isEmpty(virtualNic.getFirewall())) {
                restoreNicConfig += ",firewall=" + virtualNic.getFirewall();
            }

            String resolvedTag = resolveVlanTagOrFail(ticket, transporter, virtualNic);
            restoreNicConfig += buildVlanTagOption(resolvedTag);

            if (!StringUtils.isEmpty(virtualNic.getRate())) {
                restoreNicConfig += ",rate=" + virtualNic.getRate();
            }

            if (!StringUtils.isEmpty(virtualNic.getMtu())) {
                restoreNicConfig += ",mtu=" + virtualNic.getMtu();
            }

            if (!StringUtils.isEmpty(virtualNic.getQueues())) {
                restoreNicConfig += ",queues=" + virtualNic.getQueues();
            }

            if (!StringUtils.isEmpty(virtualNic.getLinkDown())) {
                restoreNicConfig += ",link_down=" + virtualNic.getLinkDown();
            }

            restoreVmJsonConfig.addProperty(virtualNic.getName(), restoreNicConfig);
        }

        // disks
        int sumDisksToRecover = 0;
        boolean hasNewEfiDisk = false;
        boolean resizeEfiDiskWithQcowFormat = false;
        HashMap<String, String> skippedReplicatedDiskMap = new HashMap<>();
        HashMap<String, String> sourceDisksMap;
        try {
            // Source disks by name to volume uuid; the cast relies on Collectors.toMap returning a
            // HashMap, and duplicate names throw inside this try.
            sourceDisksMap = (HashMap<String, String>) virtualMachineConfigBackup.getDisks().stream()
                                                                           .collect(Collectors
                                                                                            .toMap(e -> e.getName(), e -> e.getUuid()));
        } catch (Throwable ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
        }
        for (VirtualDisk virtualDisk : virtualMachineConfigBackup.getDisks()) {
            // Entries without a storage value are ignored.
            if (virtualDisk.getStorage() == null || virtualDisk.getStorage().isEmpty()) {
                continue;
            }
            // skip non-media disks that are not mapped to a target storage
            if (!ticket.getDisksMap().containsKey(virtualDisk.getName()) && StringUtils.isEmpty(virtualDisk.getMedia())) {
                // disksMap is keyed by disk name in this method; unmapped disks without media are
                // recorded for detaching later.
                skippedReplicatedDiskMap.put(virtualDisk.getName(), virtualDisk.getUuid());
                continue;
            }
            String restoreDiskConfig = "";
            boolean isSameDisk = false;
            try {
                if (currentTargetVmConfig != null && currentTargetVmConfig.getDisks() != null) {
                    for (VirtualDisk currentDisk : currentTargetVmConfig.getDisks()) {
                        // A source CD-ROM matches any replica CD-ROM; other disks must share name
                        // with a replica disk whose storage string contains the mapped storage id.
                        if (!StringUtils.isEmpty(virtualDisk.getMedia()) && virtualDisk.getMedia().equals("cdrom")) {
                            if (!StringUtils.isEmpty(currentDisk.getMedia()) && currentDisk.getMedia().equals("cdrom")) {
                                isSameDisk = true;
                                break;
                            }
                        } else if (currentDisk.getName().equals(virtualDisk.getName()) &&
                                   ticket.getDisksMap().get(virtualDisk.getName()) != null &&
                                   currentDisk.getStorage().contains(ticket.getDisksMap().get(virtualDisk.getName()))) {
                            // efidisk0 and tpmstate0 match on name and storage alone.
                            if (currentDisk.getName().equals("efidisk0") || currentDisk.getName().equals("tpmstate0")) {
                                isSameDisk = true;
                                break;
                            }

                            // Other disks also need equal config sizes, so a resized source disk
                            // is allocated again.
                            if (currentDisk.getSize().equals(virtualDisk.getSize())) {
                                isSameDisk = true;
                                break;
                            }
                        }
                    }
                }
                if (isSameDisk) {
                    continue; // not changed - no need to recreate on replica VM
                }

                String cdromConfig = "";
                if (!StringUtils.isEmpty(virtualDisk.getMedia()) && virtualDisk.getMedia().equals("cdrom")) {
                    // A cloud-init CD-ROM goes to the storage of the first disksMap entry; other
                    // CD-ROMs become empty drives, not counted.
                    if (virtualDisk.getUuid().toLowerCase().contains("cloudinit")) {
                        cdromConfig = ticket.getDisksMap().entrySet().iterator().next().getValue() + ":cloudinit,media=cdrom";
                    } else {
                        cdromConfig = "none,media=cdrom";
                    }
                    restoreVmJsonConfig.addProperty(virtualDisk.getName(), cdromConfig);
                    continue;
                } else if (ticket.getVm() != null && virtualDisk.getUuid().toLowerCase().contains("cloudinit")) {
                    // If it's a replica VM and the VM disk contains tag "cloudinit" then skip that disk
                    continue;
                }

                // Target storage by disk name; a missing config fails the call.
                String targetStorageName = ticket.getDisksMap().get(virtualDisk.getName());
                Storage targetStorage = service.getStorageConfig(targetStorageName);
                if (targetStorage == null) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, "Empty target storage info");
                }
                // qcow2 when the target storage supports it, otherwise raw.
                String diskFormat = targetStorage.isQcow2Supported() ? "qcow2" : "raw";
                if (virtualDisk.getName().equals("efidisk0")) {
                    restoreDiskConfig = targetStorageName + ":0";
                    String format = ",format=" + diskFormat;
                    restoreDiskConfig += format;
                    if (!StringUtils.isEmpty(virtualDisk.getEfiType())) {
                        restoreDiskConfig += ",efitype=" + virtualDisk.getEfiType();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getPreEnrolledKeys())) {
                        restoreDiskConfig += ",pre-enrolled-keys=" + virtualDisk.getPreEnrolledKeys();
                    }
                    // Marks that efidisk0 is sent in this request, which enables the resize check
                    // after the update.
                    hasNewEfiDisk = true;

                    if (!virtualDisk.getFormat().equalsIgnoreCase("qcow2") &&
                        virtualDisk.getSize() > 528 && virtualDisk.getSize() < 4096) {
                        // efidisk0 size will be fixed after disk creation
                        resizeEfiDiskWithQcowFormat = diskFormat.equalsIgnoreCase("qcow2");
                    }
                } else if (virtualDisk.getName().equals("tpmstate0")) {
                    // tpmstate0 gets a format only when VersionComparator.isAboveOrEqual91 accepts
                    // the API version.
                    restoreDiskConfig = targetStorageName + ":1";
                    if (VersionComparator.isAboveOrEqual91(ticket.getApiVersion())) {
                        String format = ",format=" + diskFormat;
                        restoreDiskConfig += format;
                    }
                    restoreDiskConfig += buildTpmStateVersionOption(virtualDisk.getVersion());
                } else {
                    // drbd sizes are rounded up to whole MiB, then written in GiB with the chosen
                    // format.
                    long sizeKb = alignSizeKbForStorage(virtualDisk.getSize(), targetStorage);
                    restoreDiskConfig = targetStorageName + ":" + formatDiskAllocSizeGb(sizeKb, targetStorage);
                    String format = ",format=" + diskFormat;
                    restoreDiskConfig += format;
                    if (!StringUtils.isEmpty(virtualDisk.getCache())) {
                        restoreDiskConfig += ",cache=" + virtualDisk.getCache();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getAio())) {
                        restoreDiskConfig += ",aio=" + virtualDisk.getAio();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getDiscard())) {
                        restoreDiskConfig += ",discard=" + virtualDisk.getDiscard();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getIopsRd())) {
                        restoreDiskConfig += ",iops_rd=" + virtualDisk.getIopsRd();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getIopsRdMax())) {
                        restoreDiskConfig += ",iops_rd_max=" + virtualDisk.getIopsRdMax();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getIopsWr())) {
                        restoreDiskConfig += ",iops_wr=" + virtualDisk.getIopsWr();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getIopsWrMax())) {
                        restoreDiskConfig += ",iops_wr_max=" + virtualDisk.getIopsWrMax();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getIoThread())) {
                        restoreDiskConfig += ",iothread=" + virtualDisk.getIoThread();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getMbpsRd())) {
                        restoreDiskConfig += ",mbps_rd=" + virtualDisk.getMbpsRd();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getMbpsRdMax())) {
                        restoreDiskConfig += ",mbps_rd_max=" + virtualDisk.getMbpsRdMax();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getMbpsWr())) {
                        restoreDiskConfig += ",mbps_wr=" + virtualDisk.getMbpsWr();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getMbpsWrMax())) {
                        restoreDiskConfig += ",mbps_wr_max=" + virtualDisk.getMbpsWrMax();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getReplicate())) {
                        restoreDiskConfig += ",replicate=" + virtualDisk.getReplicate();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getRo())) {
                        restoreDiskConfig += ",ro=" + virtualDisk.getRo();
                    }
                    if (!StringUtils.isEmpty(virtualDisk.getSsd())) {
                        restoreDiskConfig += ",ssd=" + virtualDisk.getSsd();
                    }
                }
            } catch (Throwable ex) {
                transporter.getLock().unlock();
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, ex);
            }
            // Sent under the source disk name and counted for the wait.
            restoreVmJsonConfig.addProperty(virtualDisk.getName(), restoreDiskConfig);
            ++sumDisksToRecover;
        }
        for (CloudInitIpconfig cloudInitIpconfig : virtualMachineConfigBackup.getCloudInitIpconfigs()) {
            List<String> restoreCloudInitIpconfigAttributes = new ArrayList<>();
            if (!StringUtils.isEmpty(cloudInitIpconfig.getIp())) {
                restoreCloudInitIpconfigAttributes.add("ip=" + cloudInitIpconfig.getIp());
            }
            if (!StringUtils.isEmpty(cloudInitIpconfig.getGw())) {
                restoreCloudInitIpconfigAttributes.add("gw=" + cloudInitIpconfig.getGw());
            }
            if (!StringUtils.isEmpty(cloudInitIpconfig.getIp6())) {
                restoreCloudInitIpconfigAttributes.add("ip6=" + cloudInitIpconfig.getIp6());
            }
            if (!StringUtils.isEmpty(cloudInitIpconfig.getGw6())) {
                restoreCloudInitIpconfigAttributes.add("gw6=" + cloudInitIpconfig.getGw6());
            }

            String restoreCloudInitIpconfig = String.join(",", restoreCloudInitIpconfigAttributes);
            // Non-empty ip, gw, ip6 and gw6 parts joined by commas; none gives an empty string.
            restoreVmJsonConfig.addProperty("ipconfig" + cloudInitIpconfig.getNum(), restoreCloudInitIpconfig);
        }

        // hardware
        for(SerialPort serialPort : virtualMachineConfigBackup.getSerialPorts()) {
            // Serial, USB and PCI passthrough entries are copied verbatim under their original
            // numbers.
            restoreVmJsonConfig.addProperty("serial" + serialPort.getNum(), serialPort.getValue());
        }
        for(USBDevice usbDevice : virtualMachineConfigBackup.getUsbDevices()) {
            restoreVmJsonConfig.addProperty("usb" + usbDevice.getNum(), usbDevice.getValue());
        }
        for(HostPCI hostPCI : virtualMachineConfigBackup.getHostPCIs()) {
            restoreVmJsonConfig.addProperty("hostpci" + hostPCI.getNum(), hostPCI.getValue());
        }

        // disable protection mode; it is restored after the VM is created
        restoreVmJsonConfig.addProperty("protection", 0);

        try {
            // create recover VM
            ProxmoxHttpResponse response = null;
            if (ticket.getVm() == null) {
                response = service.createVirtualMachine(ticket.getNodeId(), restoreVmJsonConfig.toString());
            } else {
                int counter = 0;
                boolean isReady = false;
                // A replica under snapshot rollback is polled every 5 s up to 60 times, 300 s in
                // all.
                while (!isReady && (counter < 60)) {
                    GetVirtualMachineConfigResponse getCurrentReplicaVmConfigResponse = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(ticket.getNodeId(), Long.parseLong(vmId)));
                    VirtualMachineConfig currentReplicaVmConfig = getCurrentReplicaVmConfigResponse.getVmConfig();
                    if ((currentReplicaVmConfig.getLock() != null) && currentReplicaVmConfig.getLock().equalsIgnoreCase("rollback")) {
                        Thread.sleep(5 * 1000);
                        ++counter;
                    } else {
                        isReady = true;
                    }
                }
                if (!isReady) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, "Replica VM is locked by snapshot rollback action");
                }
                // Only the changed settings and devices collected above are sent for an existing
                // replica.
                response = service.updateVirtualMachine(ticket.getNodeId(), vmId, restoreVmJsonConfig.toString());
            }

            if (service.isErrorCode(response.getStatusCode())) {
                throw new ProxmoxActionException(ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED : ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, response.getReason());
            }

            // Polls until the replica lists at least sumDisksToRecover disks.
            GetVirtualMachineConfigResponse targetVm = waitForDisksCreationComplete(sumDisksToRecover, service, ticket.getNodeId(), vmId);
            if (targetVm == null) {
                transporter.getLock().unlock();
                throw new ProxmoxActionException(ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED : ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, "Target VM config is empty");
            }

            // remove current target nics which do not exist on source
            List<VirtualNic> targetNicsToRemoval = new ArrayList<>();
            if (targetVm.getVmConfig() != null && targetVm.getVmConfig().getNetworks() != null) {
                for (VirtualNic virtualNic : targetVm.getVmConfig().getNetworks()) {
                    // Replica NICs whose key the source does not have are removed; failures are
                    // logged and the loop goes on.
                    if (! sourceNicsMap.containsKey(virtualNic.getName())) {
                        targetNicsToRemoval.add(virtualNic);
                    }
                }
            }
            if (! targetNicsToRemoval.isEmpty()) {
                ProxmoxHttpResponse removeNetworkResponse;
                for (VirtualNic virtualNic : targetNicsToRemoval) {
                    try {
                        NetworkRequest removeNetworkRequest = new NetworkRequest();
                        removeNetworkRequest.setNode(targetVm.getVmConfig().getNode());
                        removeNetworkRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
                        removeNetworkRequest.setNetworkProtocol(virtualNic.getName());
                        removeNetworkResponse = service.removeNetworkFromVm(removeNetworkRequest);
                        if (service.isErrorCode(removeNetworkResponse.getStatusCode())) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Can not remove network: {0} {1} to Vm: {2}, node: {3}", virtualNic.getName(), virtualNic.getUuid(), vmId, ticket.getNodeId());
                        }
                    } catch (Exception ex) {
                        PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not remove network: {0} {1} to Vm: {2}, node: {3}", virtualNic.getName(), virtualNic.getUuid(), vmId, ticket.getNodeId());
                        PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, ex.toString());
                    }
                }
            }

            // detach target disks which do not exist on source or were skipped
            HashMap<String, String> targetDiskToRemoveMap = new HashMap<>();
            if (targetVm.getVmConfig() != null && targetVm.getVmConfig().getDisks() != null) {
                for (VirtualDisk virtualDisk : targetVm.getVmConfig().getDisks()) {
                    // Replica disks missing from the source or skipped above are detached, with no
                    // failback exception in this method; failures are only logged.
                    if (! sourceDisksMap.containsKey(virtualDisk.getName())) {
                        targetDiskToRemoveMap.put(virtualDisk.getName(), virtualDisk.getUuid());
                    } else if (skippedReplicatedDiskMap.containsKey(virtualDisk.getName())) {
                        targetDiskToRemoveMap.put(virtualDisk.getName(), virtualDisk.getUuid());
                    }
                }
            }
            if (! targetDiskToRemoveMap.isEmpty()) {
                ProxmoxHttpResponse detachDiskResponse;
                for (Map.Entry<String, String> diskToRemove : targetDiskToRemoveMap.entrySet()) {
                    VirtualDiskRequest detachRequest = new VirtualDiskRequest();
                    detachRequest.setNode(ticket.getNodeId());
                    detachRequest.setVmId(vmId);
                    detachRequest.setDiskProtocol(diskToRemove.getKey());
                    detachDiskResponse = service.detachDiskFromVm(detachRequest);
                    if (service.isErrorCode(detachDiskResponse.getStatusCode())) {
                        PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Can not detach disk: {0} {1} to Vm: {2}, node: {3}", diskToRemove.getKey(), diskToRemove.getValue(), vmId, ticket.getNodeId());
                    }
                }
            }
            // remove unused disks that are not referenced by any snapshot
            if (targetVm.getVmConfig().getUnusedDisks().size() > 0) {
                // Snapshots are read once; an unused disk is deleted only when none of them uses
                // it.
                List<com.company.product.libs.proxmox.model.Snapshot> targetSnapshots = service.getVmSnapshots(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString());
                for (VirtualDisk targetUnusedDisk : targetVm.getVmConfig().getUnusedDisks()) {
                    if (!service.isDiskSnapshotExists(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString(), null, targetSnapshots, targetUnusedDisk)) {
                        ProxmoxHttpResponse detachDiskResponse;
                        VirtualDiskRequest deleteRequest = new VirtualDiskRequest();
                        deleteRequest.setNode(ticket.getNodeId());
                        deleteRequest.setVmId(vmId);
                        deleteRequest.setDiskProtocol(targetUnusedDisk.getName());
                        detachDiskResponse = service.detachDiskFromVm(deleteRequest);
                        if (service.isErrorCode(detachDiskResponse.getStatusCode())) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Can not delete disk: {0} {1} to Vm: {2}, node: {3}", targetUnusedDisk.getName(), targetUnusedDisk.getUuid(), vmId, ticket.getNodeId());
                        }
                    }
                }
            }

            // grow the new EFI disk if it is smaller than the source one
            if (hasNewEfiDisk) {
                VirtualDisk efiTargetDisk = targetVm.getVmConfig().getDisks().stream()
                                                    .filter(disk -> disk.getName().equals("efidisk0"))
                                                    .findFirst()
                                                    .orElse(null);
                if (null != efiTargetDisk) {
                    VirtualDisk efiSourceDisk = virtualMachineConfigBackup.getDisks().stream()
                                                                          .filter(disk -> disk.getName().equals("efidisk0"))
                                                                          .findFirst()
                                                                          .get();
                    // Config sizes are compared in KiB; a target at least as big is left alone.
                    if (efiTargetDisk.getSize() < efiSourceDisk.getSize()) {
                        VirtualDiskRequest resizeEfiDiskRequest = new VirtualDiskRequest();
                        resizeEfiDiskRequest.setNode(ticket.getNodeId());
                        resizeEfiDiskRequest.setVmId(targetVm.getVmConfig().getVmId().toString());
                        resizeEfiDiskRequest.setDiskProtocol("efidisk0");
                        // With the qcow2 flag the target is set to 4M, otherwise to the source's
                        // original size string.
                        resizeEfiDiskRequest.setSize(resizeEfiDiskWithQcowFormat ? "4M" : efiSourceDisk.getOriginalSizeStr());
                        ProxmoxHttpResponse resizeVmDiskResponse = service.resizeVmDisk(resizeEfiDiskRequest);
                        if (service.isErrorCode(resizeVmDiskResponse.getStatusCode())) {
                            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not resize efidisk0: {0} for Vm: {1}, node: {2}", resizeEfiDiskRequest.getDiskProtocol(), resizeEfiDiskRequest.getVmId(), resizeEfiDiskRequest.getNode());
                            throw new ProxmoxActionException(ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED : ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, resizeVmDiskResponse.getReason());
                        } else {
                            efiTargetDisk.setOriginalSizeStr(resizeEfiDiskWithQcowFormat ? "4M" : efiSourceDisk.getOriginalSizeStr());
                            // The in-memory target disk is updated to match: 4096 KiB is 4 MiB.
                            efiTargetDisk.setSize(resizeEfiDiskWithQcowFormat ? 4096L : efiSourceDisk.getSize().longValue());
                        }
                    }
                }
            }

            // restore VM protection mode
            int vmProtectionMode = StringUtils.isEmpty(virtualMachineConfigBackup.getProtection()) ? 0 : Integer.parseInt(virtualMachineConfigBackup.getProtection());
            // Protection is restored only when the backup value is above 0; a non-numeric value
            // throws and is wrapped below.
            if (vmProtectionMode > 0) {
                ProxmoxHttpResponse setVmProtectionModeResponse = service.setVmProtectionMode(new VirtualMachineRequest(ticket.getNodeId(), targetVm.getVmConfig().getVmId().toString()), vmProtectionMode);
                if (service.isErrorCode(setVmProtectionModeResponse.getStatusCode())) {
                    PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Can not set protection mode: {0} to Vm: {1}, node: {2}", vmProtectionMode, targetVm.getVmConfig().getVmId().toString(), targetVm.getVmConfig().getNode());
                    throw new ProxmoxActionException(ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED : ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, setVmProtectionModeResponse.getReason());
                }
            }
            // Success path releases the lock before returning.
            transporter.getLock().unlock();
            return targetVm;
        } catch (Throwable ex) {
            transporter.getLock().unlock();
            throw new ProxmoxActionException(ticket.getVm() == null ? ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED : ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, ex);
        }
    }

    /**
     * Treats null and empty as the same missing bridge: (null, "") is true, ("vmbr0", "vmbr0") is
     * true, ("vmbr0", "vmbr1") is false.
     */
    static boolean isSameBridge(String currentBridge, String resolvedBridge) {
        boolean currentBridgeNotSpecified = StringUtils.isEmpty(currentBridge);
        boolean resolvedBridgeNotSpecified = StringUtils.isEmpty(resolvedBridge);
        return currentBridgeNotSpecified ? resolvedBridgeNotSpecified : currentBridge.equals(resolvedBridge);
    }

    /**
     * Resolves the NIC's tag from the ticket's VLAN specs. An IllegalStateException from the
     * resolution releases the transporter lock, when one is given, and becomes a VM_UPDATE_FAILED
     * ProxmoxActionException, also during creation. reconfig passes null because it holds no lock.
     */
    static String resolveVlanTagOrFail(OperationTicket ticket, ProxmoxTransporterHostInfo transporter, VirtualNic nic)
            throws ProxmoxActionException {
        try {
            return ticket.resolveVlanTag(nic.getMac(), nic.getTag());
        } catch(IllegalStateException e) {
            /** release transporter lock by the reason of exception */
            if(transporter != null && transporter.getLock() != null) {
                // Errors from unlocking are swallowed so the original failure is the one reported.
                try{transporter.getLock().unlock();} catch(Throwable th) {}
            }
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, e);
        }
    }

    /**
     * "20" gives ",tag=20"; null or empty gives "".
     */
    static String buildVlanTagOption(String resolvedTag) {
        if(StringUtils.isEmpty(resolvedTag)) return "";
        return ",tag=" + resolvedTag;
    }

    /**
     * Trims before comparing and treats null and empty alike: " 20" and "20" match, null and ""
     * match, "20" and "30" do not.
     */
    static boolean isSameTag(String currentTag, String resolvedTag) {
        String cur = StringUtils.isEmpty(currentTag) ? null : currentTag.trim();
        String res = StringUtils.isEmpty(resolvedTag) ? null : resolvedTag.trim();
        return cur == null ? res == null : cur.equals(res);
    }

    /**
     * Empty formats and values starting with "scsi" are never sent as a disk format.
     */
    private static boolean isInvalidDiskFormat(String format) {
        return StringUtils.isEmpty(format) || format.startsWith("scsi");
    }

    /**
     * " v2.0 " gives ",version=v2.0"; null or empty gives "".
     */
    static String buildTpmStateVersionOption(String tpmStateVersion) {
        if(StringUtils.isEmpty(tpmStateVersion)) return "";
        return ",version=" + tpmStateVersion.trim();
    }

    /**
     * Polls a VM's config every 3 s until it exists and lists at least sumDisksToRecover disks; a
     * count of 0 only needs a non-null disk list. It gives up after 7,200,000 ms, which is 2 hours
     * or 2400 polls, and every error, including the timeout, comes out as VM_CREATION_FAILED.
     */
    public static GetVirtualMachineConfigResponse waitForDisksCreationComplete(int sumDisksToRecover, ProxmoxService service, String nodeId, String nextId) throws ProxmoxActionException {

        long CREATE_TIMEOUT = 7200 * 1000;
        long POLLING_INTERVAL = 3 * 1000;
        int waitingTime = 0;

        GetVirtualMachineConfigResponse targetVm = null;
        try {
            // The timeout is checked before each sleep, so the first config read happens after 3
            // s.
            do {
                if(waitingTime >= CREATE_TIMEOUT) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, "Waiting for disks creation timeout");
                }

                Thread.sleep(POLLING_INTERVAL);
                waitingTime += POLLING_INTERVAL;

                targetVm = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(nodeId, Long.parseLong(nextId)));
            }
            while (targetVm == null || targetVm.getVmConfig() == null || targetVm.getVmConfig().getDisks() == null || (sumDisksToRecover != 0 && targetVm.getVmConfig().getDisks().size() < sumDisksToRecover));
            /** Return success */
            return targetVm;
        } catch (Throwable th) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, th);
        }
    }

    /**
     * Starts a rollback and reports success using the same rules as createVmSnapshot: the accepted
     * flag alone when there is no task id, otherwise the task must finish OK or with a warning
     * within 30 minutes.
     */
    public static boolean rollbackVmToSnapshot(ProxmoxService service, String node, String vmId, String point, String jsonData) throws Exception {
        TaskResponse response = service.rollbackVmToSnapshot(node, vmId, point, jsonData);
        return isSuccessResponse(service, node, response);
    }

    /**
     * Reverts the VM to the given snapshot and fails unless Proxmox actually finished
     * the rollback task successfully (an accepted request alone is not enough).
     *
     * A rollback task still running when the wait ends also fails, with a hint that the
     * VM stays locked until the rollback completes.
     *
     * @throws ProxmoxActionException when the rollback is rejected, reports an error or
     *         does not finish in time
     */
    public static void rollbackVmToSnapshotOrThrow(ProxmoxService service, String node, String vmId, String point, String jsonData) throws Exception {
        TaskResponse response = service.rollbackVmToSnapshot(node, vmId, point, jsonData);
        // A rejected request fails at once, with the reason taken from the task or the response.
        if(!response.isSuccess()) {
            ProxmoxActionException exception = new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.SNAPSHOT_REVERT_FAILED);
            exception.setHint(getTaskFailureReason(service, node, response));
            throw exception;
        }

        // Without a task id there is no task to poll, so an accepted request counts as done.
        if(response.getUpId() == null) return; // nothing to wait for

        // Waits up to 30 minutes, polling every 3 s; null means the task was still running.
        TaskStatus status = waitForTaskCompletion(service, node, response.getUpId());
        if(status != null && (status.isOk() || status.isWarning())) {
            return; // finished OK
        }

        ProxmoxActionException exception = new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.SNAPSHOT_REVERT_FAILED);
        if(status == null) {
            exception.setHint("The snapshot rollback task \"" + response.getUpId() + "\" is still running on the "
                    + "host. The VM stays locked until the rollback completes; wait for the task to finish and "
                    + "then retry.");
        } else {
            exception.setHint(getTaskFailureReason(service, node, response));
        }
        throw exception;
    }

    /**
     * Gives the most useful description of why the task failed: the tail of the task
     * log, else Proxmox's exit status, else the task id. Without a task id, the
     * response reason.
     */
    private static String getTaskFailureReason(ProxmoxService service, String node, TaskResponse taskResponse) {
        // Without a task id, the reason comes from the response itself.
        if(taskResponse.getUpId() == null) return taskResponse.getReason();

        // Starts from the task id and is replaced by the exit status and then by the log tail when
        // those can be read.
        String reason = taskResponse.getUpId();
        try {
            TaskStatus status = service.getTaskStatus(node, taskResponse.getUpId());
            if(status != null && status.getExitStatus() != null) reason = status.getExitStatus();

            // The last 10 log lines are joined with newlines, and lines without text are skipped.
            List<TaskLogLine> logLines = service.getTaskLogTail(node, taskResponse.getUpId(), 10);
            if(logLines != null && !logLines.isEmpty()) {
                StringBuilder tail = new StringBuilder();
                for(TaskLogLine logLine : logLines) {
                    if(logLine.getText() == null) continue;
                    if(tail.length() > 0) tail.append("\n");
                    tail.append(logLine.getText());
                }
                if(tail.length() > 0) reason = tail.toString();
            }
        } catch(Throwable e) {
            // Lookup errors are only logged; the best reason found so far is returned.
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                "Failed to read the failure reason of the \"" + taskResponse.getUpId() + "\" task...", e);
        }

        return reason;
    }

    /**
     * Calls the hypervisor to reconfigure Vm.
     * Current implementation of this function obtains only info needed for 
     * reconfiguring Vm for Post-Recover operations (name and Networks).<br/>
     * Extend the implementation to send full info about Vm received from Ticket -<br/>
     * in case of different need for Vm reconfiguration.
     * 
     * @param vmId - Vm's Hypervisor ID.
     * @param ticket - {@link OperationTicket}
     * @param service - {@link ProxmoxService}
     * @return <code>true</code> in case if operation succeeded.
     * @throws ActionException - <br/>
     * <ul>
     * <li>ActionException, in case if vmId is empty;</li>
     * <li>ActionException, in case if ticket is null;</li>
     * <li>ActionException, in case if service is null;</li>
     * <li>ProxmoxActionException, in case if the Vm stays locked or its config is unavailable;</li>
     * <li>ProxmoxActionException, in case if hypervisor responded with 'error'.</li>
     * </ul>
     */
    public static boolean reconfig(String vmId, OperationTicket ticket, ProxmoxService service) throws ActionException {
        // Any of the three missing arguments gives INVALID_ARGUMENT before Proxmox is contacted.
        if(StringUtils.isEmpty(vmId) || ticket == null || service == null) throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        
        String nodeId  = ticket.getNodeId();
        Map<String, String> nicsMap = ticket.getNicsMap();
        String targetName = ticket.getName();

        // get current VM config once it is not locked by a rollback
        VirtualMachineConfig currentConfig = waitForUnlockedVm(service, nodeId, vmId);
        if(currentConfig == null) throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, "Replica VM is locked or its config is unavailable");
        JsonObject reconfigJson = new JsonObject();
        // The name is sent only when it differs from the current one.
        if(!StringUtils.isEmpty(targetName) && !targetName.equals(currentConfig.getName())) {
            reconfigJson.addProperty("name", targetName);
        }
        if(nicsMap != null && currentConfig.getNetworks() != null) {
            for(VirtualNic nic: currentConfig.getNetworks()) {
                // Only NICs whose MAC is in nicsMap are rewritten, and they are always sent, even
                // when nothing about them changed.
                if(!nicsMap.containsKey(nic.getMac())) continue;
                
                String targetBridge = nicsMap.get(nic.getMac());
                StringBuilder netValue = new StringBuilder();
                // The option string is rebuilt from the NIC's current settings with the mapped
                // bridge and resolved tag.
                netValue.append(ticket.shouldGenerateMac() ? nic.getModel() : nic.getUuid());
                
                if(!StringUtils.isEmpty(targetBridge)) netValue.append(",bridge=").append(targetBridge);
                if(!StringUtils.isEmpty(nic.getFirewall())) netValue.append(",firewall=").append(nic.getFirewall());
                
                // No transporter is passed, so a failed tag resolution only throws.
                String reconfigTag = resolveVlanTagOrFail(ticket, null, nic);
                netValue.append(buildVlanTagOption(reconfigTag));

                if(!StringUtils.isEmpty(nic.getRate())) netValue.append(",rate=").append(nic.getRate());
                if(!StringUtils.isEmpty(nic.getMtu())) netValue.append(",mtu=").append(nic.getMtu());
                if(!StringUtils.isEmpty(nic.getQueues())) netValue.append(",queues=").append(nic.getQueues());
                if(!StringUtils.isEmpty(nic.getLinkDown())) netValue.append(",link_down=").append(nic.getLinkDown());
                reconfigJson.addProperty(nic.getName(), netValue.toString());
            }
        }

        // Nothing to send, e.g. same name and no mapped NICs, so Proxmox is not called and true is
        // returned.
        if(reconfigJson.size() == 0) {
            PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX, "Skipping VM reconfig since nothing is to be changed in VM");
            return true;
        }

        try {
            ProxmoxHttpResponse response = service.updateVirtualMachine(nodeId, vmId, reconfigJson.toString());
            if(service.isErrorCode(response.getStatusCode())) throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, response.getReason());
            return true;
            
        } catch(ProxmoxActionException e) {
            throw e;
            
        } catch(Throwable e) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, e);
        }
    }

    /**
     * Reads a VM's config every 5 s up to 60 times, 5 minutes in all, until its lock is not a
     * rollback. It returns null when the config is missing, the lock never clears or a read fails;
     * an interrupt is logged and its flag restored.
     */
    private static VirtualMachineConfig waitForUnlockedVm(ProxmoxService service, String nodeId, String vmId) {
        int maxAttempts = 60;
        long waitMs = 5000;
        try {
            for(int i = 0; i < maxAttempts; i++) {
                GetVirtualMachineConfigResponse resp = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(nodeId, Long.parseLong(vmId)));
                VirtualMachineConfig cfg = resp == null ? null : resp.getVmConfig();
                if(cfg == null) return null;

                if(cfg.getLock() == null || !cfg.getLock().equalsIgnoreCase("rollback")) {
                    return cfg;
                }

                Thread.sleep(waitMs);
            }
        } catch(Throwable th) {
            if(isInterruption(th)) Thread.currentThread().interrupt();
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                "Could not read the config of the \"" + vmId + "\" VM.", th);
        }
        return null;
    }

    /**
     * Powers on vm
     * @param service - proxmox service
     * @param node - node which holds a vm
     * @param vmId - id of vm
     * @return true if success
     * @throws Exception
     */
    public static boolean powerOnVm(ProxmoxService service, String node, String vmId) throws Exception {
        // True when the power-on outcome counts as success by TaskOutcome.isSuccess.
        return powerOnVmWithOutcome(service, node, vmId).isSuccess();
    }

    /**
     * Like {@link #powerOnVm(ProxmoxService, String, String)}, but keeps Proxmox's own
     * error message so the caller can surface it instead of a generic message.
     */
    public static TaskOutcome powerOnVmWithOutcome(ProxmoxService service, String node, String vmId) throws Exception {
        // Power on and power off pass true, so an accepted request without a task id is logged as
        // unverified; freeze, unfreeze, lock and unlock pass false.
        TaskResponse taskResponse = service.powerOnVm(new VirtualMachineRequest(node, vmId));
        return runTask(service, node, taskResponse, true);
    }

    public static boolean powerOffVm(ProxmoxService service, String node, String vmId) throws Exception {
        return powerOffVmWithOutcome(service, node, vmId).isSuccess();
    }

    public static TaskOutcome powerOffVmWithOutcome(ProxmoxService service, String node, String vmId) throws Exception {
        TaskResponse taskResponse = service.powerOffVm(new VirtualMachineRequest(node, vmId));
        return runTask(service, node, taskResponse, true);
    }

    public static boolean freezeVm(ProxmoxService service, String node, String vmId) throws Exception {
        return freezeVmWithOutcome(service, node, vmId).isSuccess();
    }

    public static TaskOutcome freezeVmWithOutcome(ProxmoxService service, String node, String vmId) throws Exception {
        TaskResponse taskResponse = service.freezeVm(new VirtualMachineRequest(node, vmId));
        return runTask(service, node, taskResponse, false);
    }

    public static boolean unFreezeVm(ProxmoxService service, String node, String vmId) throws Exception {
        return unFreezeVmWithOutcome(service, node, vmId).isSuccess();
    }

    public static TaskOutcome unFreezeVmWithOutcome(ProxmoxService service, String node, String vmId) throws Exception {
        TaskResponse taskResponse = service.unFreezeVm(new VirtualMachineRequest(node, vmId));
        return runTask(service, node, taskResponse, false);
    }

    public static boolean lockVmForBackup(ProxmoxService service, String node, String vmId) throws Exception {
        return lockVmForBackupWithOutcome(service, node, vmId).isSuccess();
    }

    public static TaskOutcome lockVmForBackupWithOutcome(ProxmoxService service, String node, String vmId) throws Exception {
        TaskResponse taskResponse = service.lockVmForBackup(new VirtualMachineRequest(node, vmId));
        return runTask(service, node, taskResponse, false);
    }

    public static boolean unlockVm(ProxmoxService service, String node, String vmId) throws Exception {
        return unlockVmWithOutcome(service, node, vmId).isSuccess();
    }

    public static TaskOutcome unlockVmWithOutcome(ProxmoxService service, String node, String vmId) throws Exception {
        TaskResponse taskResponse = service.unLockVm(new VirtualMachineRequest(node, vmId));
        return runTask(service, node, taskResponse, false);
    }

    /**
     * Success needs the accepted flag and, when a task id comes back, a task that ends OK or with
     * a warning within 30 minutes.
     */
    public static boolean createVmSnapshot(ProxmoxService service, String node, String vmId, String jsonData) throws Exception {
        TaskResponse taskResponse = service.createVmSnapshot(node, vmId, jsonData);
        return isSuccessResponse(service, node, taskResponse);
    }

    /**
     * Without a task id only the accepted flag counts; with one, the task must also end OK or with
     * a warning.
     */
    private static boolean isSuccessResponse(ProxmoxService service, String node, TaskResponse taskResponse) throws Exception {
        if (taskResponse.getUpId() == null) {
            return taskResponse.isSuccess();
        } else {
            return taskResponse.isSuccess() && waitForTaskSuccess(service, node, taskResponse.getUpId());
        }
    }

    /**
     * A task still running when the wait ends counts as failure.
     */
    private static boolean waitForTaskSuccess(ProxmoxService service, String node, String taskId) throws Exception {
        TaskStatus status = waitForTaskCompletion(service, node, taskId);
        return status != null && (status.isOk() || status.isWarning());
    }

    /**
     * Polls a task every 3 seconds, up to 30 minutes.
     *
     * @return the task status, or {@code null} when the task is still running when the
     *         maximum wait is reached
     */
    private static TaskStatus waitForTaskCompletion(ProxmoxService service, String node, String taskId) throws Exception {
        // 30 × 60 / 3 = 600 polls, 3000 ms apart, for a limit of 30 minutes.
        return waitForTaskCompletion(service, node, taskId, 30 * 60 / 3, 3 * 1000);
    }

    /**
     * Reads the status up to maxAttempts times and sleeps after each running status; null means it
     * was still running after the last read.
     */
    static TaskStatus waitForTaskCompletion(ProxmoxService service, String node, String taskId,
            int maxAttempts, long intervalMs) throws Exception {
        int attempt = 0;
        while (attempt++ < maxAttempts) {
            TaskStatus status = service.getTaskStatus(node, taskId);
            if (!status.isRunning()) return status;
            Thread.sleep(intervalMs);
        }

        return null;
    }

    /**
     * Resolves an accepted (or rejected) task request into an outcome that keeps
     * Proxmox's own error message and task id.
     *
     * @param taskIdRequired whether a missing task id is logged as a result that could
     *        not be verified
     */
    private static TaskOutcome runTask(ProxmoxService service, String node, TaskResponse taskResponse, boolean taskIdRequired) throws Exception {
        // Uses 600 polls 3 s apart, 30 minutes, and 3 re-reads for a finished task without an exit
        // status.
        return runTask(service, node, taskResponse, taskIdRequired, 30 * 60 / 3, 3 * 1000, 3);
    }

    /**
     * Waits up to {@code maxAttempts} polls of {@code intervalMs} for the task to stop.
     *
     * A finished task that is neither OK nor a warning and carries no exit status is
     * re-read up to {@code anomalyRetries} more times; if it still has none, the outcome
     * is reported as unavailable rather than failed.
     */
    static TaskOutcome runTask(ProxmoxService service, String node, TaskResponse taskResponse,
            boolean taskIdRequired, int maxAttempts, long intervalMs, int anomalyRetries) throws Exception {
        // A rejected request keeps Proxmox's reason and is never polled.
        if(!taskResponse.isSuccess()) return TaskOutcome.rejected(taskResponse.getReason());

        String upId = taskResponse.getUpId();
        if(upId == null) {
            if(taskIdRequired) {
                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                    "The Proxmox host accepted the request on the \"{0}\" node without returning a task id, "
                    + "so its result could not be verified.", node);
            }

            return TaskOutcome.acceptedWithoutTaskId();
        }

        TaskStatus status = waitForTaskCompletion(service, node, upId, maxAttempts, intervalMs);
        if(status == null) {
            // The limit is reported in seconds: 600 × 3000 ms / 1000 = 1800.
            return TaskOutcome.timedOut(upId, ((long) maxAttempts * intervalMs) / 1000);
        }

        // A warning counts as success, like OK.
        if(status.isOk() || status.isWarning()) return TaskOutcome.succeeded(upId);

        // A finished task without an exit status may not have written it yet: re-read it
        // a few times; if it still has none, its outcome is unknown rather than failed.
        int attempt = 0;
        // Example with 3 re-reads: a finished task with an empty exit status is read again after 3
        // s up to three times; an exit status appearing on the second read stops the loop, and it
        // becomes the failure reason unless it counts as OK or warning.
        while(!hasExitStatus(status) && attempt++ < anomalyRetries) {
            try {
                Thread.sleep(intervalMs);
                status = service.getTaskStatus(node, upId);
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt restores the thread's flag and is rethrown instead of becoming an
                // outcome.
                throw e;
            } catch(Exception e) {
                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                    "Could not re-read the status of the \"" + upId + "\" task.", e);
                return TaskOutcome.unavailable(upId);
            }

            // A null status on re-read cannot be judged, so the outcome is unavailable.
            if(status == null) return TaskOutcome.unavailable(upId);
            if(status.isOk() || status.isWarning()) return TaskOutcome.succeeded(upId);
        }

        // Still no exit status after all re-reads, so the result is reported as unavailable, not
        // failed.
        if(!hasExitStatus(status)) return TaskOutcome.unavailable(upId);

        return TaskOutcome.failed(upId, status.getExitStatus());
    }

    /**
     * Blank text counts as no exit status.
     */
    private static boolean hasExitStatus(TaskStatus status) {
        return status != null && status.getExitStatus() != null && !status.getExitStatus().trim().isEmpty();
    }
    
    public static boolean isRunning(VirtualMachineConfig vm) {
        // vm must not be null; the status check itself is case-insensitive.
        return isRunning(vm.getStatus());
    }
    
    public static boolean isRunning(String vmStatus) {
        // "Running" and "running" both count; null counts as not running.
        return vmStatus != null && vmStatus.equalsIgnoreCase("running");
    }

    public static boolean isStopped(String vmStatus) {
        return vmStatus != null && vmStatus.equalsIgnoreCase("stopped");
    }

    public static boolean isFrozen(VirtualMachineConfig vm) {
        // Only the string "1" means frozen; null or "0" does not.
        return vm.getFreeze() != null && vm.getFreeze().equalsIgnoreCase("1");
    }
    
    public static boolean isLockedForBackup(VirtualMachineConfig vm) {
        // Only a lock whose value is "backup", in any case, counts.
        return vm.getLock() != null && vm.getLock().equalsIgnoreCase("backup");
    }

    public static boolean isLockedForRollback(VirtualMachineConfig vm) {
        // Only a lock whose value is "rollback", in any case, counts; the replicate methods and
        // waitForUnlockedVm wait on the same value.
        return vm.getLock() != null && vm.getLock().equalsIgnoreCase("rollback");
    }

    public static boolean isVmTemplate(VirtualMachineConfig vm) {
        // The boxed template value is unboxed here only after the null check.
        return vm.getTemplate() != null && vm.getTemplate() == 1;
    }

	/**
	 * Returns the backed-up machine type when the node supports it or its machine types cannot be read;
	 * otherwise "q35" for a q35-based type, and null for any other type.
	 */
	private static String getRecoverMachineType(ProxmoxService service, String nodeId,
			VirtualMachineConfig virtualMachineConfigBackup) {
		String backupMachineType = virtualMachineConfigBackup.getMachine();
		if (backupMachineType == null) {
			return null;
		}
		try {
			List<MachineType> machineTypes = service.getMachineTypes(new GetMachineTypesRequest(nodeId))
					.getMachineTypes();
			// An empty or missing machine type list from the node keeps the saved type.
			if (machineTypes == null || machineTypes.isEmpty()) {
				return backupMachineType;
			}
			// Saved types listed by the node are sent unchanged.
			if (machineTypes.stream().anyMatch(mt -> mt.getId().equals(backupMachineType))) {
				return backupMachineType;
			}
			// Unlisted types: "pc-q35-8.1" falls back to "q35", while "pc-i440fx-5.2" gives null
			// and no machine property is sent.
			if (!backupMachineType.contains("q35")) {
				return null;
			}
			return "q35";
		} catch (Throwable t) {
			// When the list cannot be read, the error is logged and the saved type is sent
			// unchanged.
			PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX,
					"Cannot get machine type for the {0} host.", nodeId, t);
			return backupMachineType;
		}
	}

	/**
	 * At most three decimals, rounded with DecimalFormat's default half-even mode, and always with
	 * '.' as the decimal point: 9.5367431640625 gives "9.537", 32.0 gives "32".
	 */
	public static String sizeInGbToString(double diskSizeInG) {
		String formattedDiskSizeInG = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US))
				.format(diskSizeInG);

		return formattedDiskSizeInG;
	}

	/**
	 * Appends the non-empty CPU flag values to the CPU type, joined by ';' after ",flags=": type T
	 * with two flag values A and B gives "T,flags=A;B". The nested virtualization flag is included
	 * only when VersionComparator.isAboveOrEqual91 accepts the API version; with no flags the type
	 * is returned alone.
	 */
	public static String buildVmCpuInfo(VmCpuInfo vmCpuInfo, String apiVersion) {
		String cpuInfo = vmCpuInfo.getType();
		List<String> flags = new ArrayList<>();
		if (VersionComparator.isAboveOrEqual91(apiVersion) && !StringUtils.isEmpty(vmCpuInfo.getNestedVirt())) {
			flags.add(vmCpuInfo.getNestedVirt());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getMdClear())) {
			flags.add(vmCpuInfo.getMdClear());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getPcId())) {
			flags.add(vmCpuInfo.getPcId());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getSpecCtrl())) {
			flags.add(vmCpuInfo.getSpecCtrl());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getSsbd())) {
			flags.add(vmCpuInfo.getSsbd());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getIbpb())) {
			flags.add(vmCpuInfo.getIbpb());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getVirtSsbd())) {
			flags.add(vmCpuInfo.getVirtSsbd());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getAmdSsbd())) {
			flags.add(vmCpuInfo.getAmdSsbd());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getAmdNoSsb())) {
			flags.add(vmCpuInfo.getAmdNoSsb());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getPdpe1gb())) {
			flags.add(vmCpuInfo.getPdpe1gb());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getHvTlbFlush())) {
			flags.add(vmCpuInfo.getHvTlbFlush());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getHvEvmcs())) {
			flags.add(vmCpuInfo.getHvEvmcs());
		}
		if (!StringUtils.isEmpty(vmCpuInfo.getAes())) {
			flags.add(vmCpuInfo.getAes());
		}
		if (!flags.isEmpty()) {
			cpuInfo = cpuInfo + ",flags=" + String.join(";", flags);
		}
		return cpuInfo;
	}

	/**
	 * On DRBD storage, round a disk size in KiB up to a whole number of 1 MiB blocks.
	 */
	private static long alignSizeKbForStorage(long sizeKb, Storage targetStorage) {
		if (targetStorage != null && "drbd".equals(targetStorage.getType())) {
			// Adding 1023 and clearing the low 10 bits rounds up to a multiple of 1024 KiB: 1025
			// becomes 2048 and 2048 stays 2048.
			return (sizeKb + 1023L) & ~1023L;
		}
		return sizeKb;
	}

	/**
	 * The size at which a fresh disk is allocated.
	 */
	static String formatDiskAllocSizeGb(long sizeKb, Storage targetStorage) {
		// KiB to GiB: 10,000,000 KiB is 9.5367431640625 GiB.
		double diskSizeInG = sizeKb / 1024d / 1024d;
		if (targetStorage != null && "drbd".equals(targetStorage.getType())) {
			// drbd sizes are whole MiB after alignment, so the GiB value is a multiple of 1/1024 =
			// 0.0009765625 and is written exactly with up to ten decimals, e.g. 9.5361328125;
			// other types round to three decimals.
			return new DecimalFormat("0.##########", new DecimalFormatSymbols(Locale.US)).format(diskSizeInG);
		}
		return sizeInGbToString(diskSizeInG);
	}

	/**
	 * The exact size of a disk in GiB.
	 */
	static String formatExactDiskSizeGb(long sizeKb) {
		// Dividing by 1,048,576, a power of two, always gives a terminating decimal, so divide
		// without a MathContext never throws: 10,000,000 KiB gives "9.5367431640625".
		return BigDecimal.valueOf(sizeKb).divide(BigDecimal.valueOf(1024L * 1024L))
				.toPlainString();
	}

	/**
	 * Drops disk devices that the VM no longer has from an "order=" boot setting.
	 */
	private static String updateBootDisks(VirtualMachineConfig vmConfig) {
		// Empty boot values give an empty string, and values not starting with "order=" are
		// returned unchanged.
		if (StringUtils.isEmpty(vmConfig.getBoot())) {
			return "";
		}
		if (!vmConfig.getBoot().startsWith("order=")) {
			return vmConfig.getBoot();
		}
		// The part after "order=" is split on ';' into device names.
		List<String> bootDevices = Arrays.stream(vmConfig.getBoot().substring("order=".length()).split(";")).toList();
		List<String> retainedBootDevices = new ArrayList<>();
		for (String device : bootDevices) {
			boolean isDiskDevice = device.startsWith("ide") || device.startsWith("scsi") || device.startsWith("sata")
					|| device.startsWith("virtio");
			// Entries starting with ide, scsi, sata or virtio are kept only when the config still
			// has a disk of that name; others such as net0 always stay. "order=scsi0;scsi1;net0"
			// without scsi1 becomes "order=scsi0;net0".
			if (isDiskDevice && !vmConfig.getDisks().stream().anyMatch(disk -> device.equals(disk.getName()))) {
				continue;
			}
			retainedBootDevices.add(device);
		}
		// An order with no devices left is returned as an empty string rather than "order=".
		return retainedBootDevices.isEmpty() ? "" : "order=" + String.join(";", retainedBootDevices);
	}

	/**
	 * Result of probing a node for a recorded VM.
	 */
	public enum VmPresence { PRESENT, ABSENT, UNKNOWN }

	/**
	 * A 404 from Proxmox, a reply without a config, and a reply whose UUID is not the one recorded
	 * are all reported as ABSENT.
	 */
	private static VmPresence probeOnNode(String recoveredVm, String nodeId, ProxmoxService service) throws Exception {
		// Looks the VM up on the node by the numeric id taken from the identifier and compares the
		// config's uuid with the whole identifier string. Not-found errors count as ABSENT, while
		// other exceptions reach the caller.
		try {
			GetVirtualMachineConfigResponse response = service.getVirtualMachineConfig(
					new GetVirtualMachineConfigRequest(nodeId, ProxmoxIdentifierUtil.getVmIdAsLong(recoveredVm)));
			VirtualMachineConfig config = null == response ? null : response.getVmConfig();
			if (null == config) {
				return VmPresence.ABSENT;
			}
			return recoveredVm.equals(config.getUuid()) ? VmPresence.PRESENT : VmPresence.ABSENT;
		} catch (ProxmoxNotFoundException ex) {
			return VmPresence.ABSENT;
		}
	}

	/**
	 * Returns only PRESENT or UNKNOWN: an ABSENT probe and any probe error are both reported as
	 * UNKNOWN and logged, so callers never treat a VM as gone from this result.
	 */
	public static VmPresence probeVmPresence(String recoveredVm, String nodeId, ProxmoxService service) {
		try {
			if (VmPresence.PRESENT == probeOnNode(recoveredVm, nodeId, service)) {
				return VmPresence.PRESENT;
			}
			PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
					"VM \"" + recoveredVm + "\" is not on node \"" + nodeId + "\". It may have been removed, or moved to "
							+ "another node while still running, so it is not treated as gone.");
			return VmPresence.UNKNOWN;
		} catch (Throwable t) {
			PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
					"Could not determine whether VM \"" + recoveredVm + "\" still exists", t);
			return VmPresence.UNKNOWN;
		}
	}

	/**
	 * True only when Proxmox confirms that a VM with the recorded id and UUID is on {@code nodeId}.
	 * A missing id, no recorded UUID, or a probe that does not confirm the VM returns false.
	 */
	public static boolean isConfirmedVm(String vmIdentifier, String nodeId, ProxmoxService service) {
		// Null, empty or blank identifiers are not confirmed.
		if (null == vmIdentifier || vmIdentifier.trim().isEmpty()) {
			return false;
		}
		// Identifiers whose uuid part is blank are not confirmed, since only the id could be
		// matched.
		if (ProxmoxIdentifierUtil.getVmUuid(vmIdentifier).trim().isEmpty()) {
			PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
					"VM \"{0}\" was recorded without a BIOS UUID, so it cannot be told apart from any other VM "
							+ "reusing its id and is left alone.",
					vmIdentifier);
			return false;
		}
		return VmPresence.PRESENT == probeVmPresence(vmIdentifier, nodeId, service);
	}

	/**
	 * Set the VM identity (SMBIOS) with a freshly generated UUID. For a new VM it is always set; otherwise
	 * only when the source smbios1 has attributes other than the uuid.
	 */
	static void applyRestoreSmbios1(JsonObject restoreVmJsonConfig, String sourceSmbios1, boolean isNewVm) {
		// New VMs always get smbios1, built by buildRestoreSmbios1 even when the source has none.
		if (isNewVm) {
			restoreVmJsonConfig.addProperty("smbios1", buildRestoreSmbios1(sourceSmbios1));
			return;
		}
		// An existing VM with no source smbios1 gets no smbios1 property.
		if (StringUtils.isEmpty(sourceSmbios1)) {
			return;
		}
		// Drops every part containing "uuid" anywhere; if nothing else remains, no smbios1 is sent
		// and the VM keeps its current value.
		List<String> subAttributes = Arrays.stream(sourceSmbios1.split(","))
				.filter(sub -> !sub.contains("uuid"))
				.collect(Collectors.toCollection(ArrayList::new));
		if (!subAttributes.isEmpty()) {
			subAttributes.add("uuid=" + UUID.randomUUID());
			restoreVmJsonConfig.addProperty("smbios1", String.join(",", subAttributes));
		}
	}

	/**
	 * Build the restored VM smbios1 value: take the attributes from the source config but drop
	 * uuid=, then append a freshly generated uuid.
	 */
	static String buildRestoreSmbios1(String sourceSmbios1) {
		// Keeps the source parts except those starting with "uuid=" and appends a new random uuid:
		// "manufacturer=X,uuid=<old>" becomes "manufacturer=X,uuid=<new>", and an empty source
		// gives just "uuid=<new>".
		List<String> attributes = new ArrayList<>();
		if (!StringUtils.isEmpty(sourceSmbios1)) {
			attributes = Arrays.stream(sourceSmbios1.split(","))
					.filter(sub -> !sub.startsWith("uuid="))
					.collect(Collectors.toCollection(ArrayList::new));
		}
		attributes.add("uuid=" + UUID.randomUUID());
		return String.join(",", attributes);
	}

}
