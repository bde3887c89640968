package com.ralvidex.nbr.controller.proxmox.utils;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.plugins.proxmox.job.common.ProxmoxNicVlanSpec;
import com.company.product.libs.proxmox.model.FirewallConfig;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.model.VirtualMachine;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.proxmox.backup.remote.protocol.ProxmoxBackup;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.utils.Attribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class Vm {

    private static final long STATUS_CHECK_WAITING = TimeUnit.SECONDS.toMillis(3);
    /**
     * 1800 seconds divided by the 3-second wait gives 600 attempts, so polling spans 30 minutes in
     * total.
     */
    private static final int STATUS_CHECK_MAX_ATTEMPT = (int) TimeUnit.MINUTES.toSeconds(30) / 3;
    private static final int TASK_LOG_TAIL_LINES = 10;
    private static final int STATUS_ANOMALY_RETRIES = 3;

    private static final String STORPOOL_DEVICE_DIR = "/dev/storpool-byid/";
    /**
     * Captures the three dot-separated lowercase alphanumeric parts before a trailing ".raw", e.g.
     * "abc.def.ghi" from "vm-100-disk-0-sp-abc.def.ghi.raw".
     */
    private static final Pattern STORPOOL_GLOBAL_ID =
            Pattern.compile("-sp-([a-z0-9]+\\.[a-z0-9]+\\.[a-z0-9]+)\\.raw$");

    /**
     * Below this size (4,194,304 bytes), a labeled disk reported smaller than its stored capacity
     * keeps the stored capacity.
     */
    public static final long SMALL_DISK_THRESHOLD_BYTES = 4 * 1024 * 1024L; // 4 MiB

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

    public static class DiskTicket {

        private String uuid;

        private String baseFileName;
        private String targetBaseFileName;
        private String baseFileUuid;

        private String latestFileName;
        private String targetLatestFileName;

        private String label;
        private String parent;
        private String addressOnParent;

        private long capacity;
        private boolean shouldSkip;
        private boolean forceRebuild;
        private boolean shouldMountNbd;
        private boolean supportCbt;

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

        @Override
        public String toString() {
            // storage, shouldMountNbd and supportCbt are left out of this text.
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

    public static class OperationTicket extends Attribute.OperationTicket {

        private String name;
        private String host;
        private String nodeId;
        private String poolId;
        private boolean versionChanged;
        private boolean shouldGenerateMac;
        private boolean forceThinDisks;
        private boolean skipRemapping;
        private boolean flashBoot = false;
        private boolean sourceIsFrozenByManually = false;
        private boolean failback = false;
        private IStopToken stopToken;

        private Map<String, DiskTicket> disksTickets = new HashMap<>();
        private Map<String, String> disksMap;
        private Map<String, String> nicsMap;
        private Map<String, ProxmoxNicVlanSpec> vlanSpecs;
        private VirtualMachine vm;
        private ByteString vmConfig;
        private final List<NicTicket> nicsTickets;
        private Map<String, List<String>> deviceTree;
        private PluginEventListener eventListener;
        private ByteString firewallAliases;
        private ByteString firewallIpset;
        private ByteString firewallRules;
        private ByteString firewallOptions;

        /**
         * Only the NIC list is created here; the disk ticket map starts empty, while the other
         * maps and the VM stay null until set.
         */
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

        /**
         * One-way: flash boot cannot be cleared once set.
         */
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
            // Derived from the map, so this overwrites any earlier setSkipRemapping call; the
            // order of the two setters decides the final value. A null map throws here.
            skipRemapping = disksTickets.isEmpty();
            return this;
        }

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
            ProxmoxNicVlanSpec spec = vlanSpecs == null ? null : vlanSpecs.get(mac);
            if (spec == null) {
                return inheritedTag;
            }
            // Blank or non-numeric inherited tags reach the spec as null; numeric ones are trimmed
            // first, so " 10 " becomes 10.
            Integer inheritedInt = null;
            if (!StringUtils.isEmpty(inheritedTag)) {
                try {
                    inheritedInt = Integer.valueOf(inheritedTag.trim());
                } catch (NumberFormatException e) {
                    // non-numeric inherited tag is passed on as null
                }
            }
            Integer resolved = spec.resolveTag(inheritedInt);
            // The spec may resolve to no tag, in which case null is returned rather than the
            // inherited tag.
            return resolved == null ? null : String.valueOf(resolved);
        }

        public List<NicTicket> getNicsTickets() {
            return nicsTickets;
        }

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
         * Returns null when there is no tree, no such key, or the index is at or past the end of
         * that branch.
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
         * Index of the first entry equal to id, or -1 when the tree, key or entry is absent. id
         * must not be null.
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
     * Packs the VM's JSON config and the four firewall sections into a serialized message on the
     * ticket and records each NIC's name and MAC. Always returns true, and changes the freeze
     * value of the config passed in.
     */
    public static boolean backup(GetVirtualMachineConfigResponse vmConfig, FirewallConfig firewallConfig, OperationTicket ticket) throws ActionException {
        final ProxmoxBackup.Vm.Config.Builder configBuilder = ProxmoxBackup.Vm.Config.newBuilder();

        // The freeze flag goes into both the typed config and the JSON object, and this has to
        // happen before the JSON is serialized below, since only the JSON text is stored in the
        // message.
        if (ticket.sourceIsFrozenByManually()) {
            vmConfig.getVmConfig().setFreeze("1");
            vmConfig.getConfig().addProperty("freeze", "1");
        } else {
            vmConfig.getVmConfig().setFreeze("0");
            vmConfig.getConfig().addProperty("freeze", "0");
        }

        configBuilder.setJsonData(vmConfig.getConfig().toString());
        configBuilder.setFirewallAliases(firewallConfig.getAliases().toString());
        configBuilder.setFirewallIpset(firewallConfig.getIpSet().toString());
        configBuilder.setFirewallRules(firewallConfig.getRules().toString());
        configBuilder.setFirewallOptions(firewallConfig.getOptions().toString());

        final ProxmoxBackup.Vm.Builder builder = ProxmoxBackup.Vm.newBuilder();

        builder.setConfig(configBuilder);
        ticket.setVmConfig(builder.setConfig(configBuilder).build().toByteString());

        // NICs are appended, so calling backup twice with the same ticket lists every NIC twice.
        for (VirtualNic nic : vmConfig.getVmConfig().getNetworks()) {
            ticket.addNic(new NicTicket(nic.getName(), nic.getMac()));
        }

        return true;
    }

    public static void resolveLabeledDisks(ProxmoxService service,
                                           GetVirtualMachineConfigResponse vmConfig,
                                           HashMap<String, DiskState> labeledDisks,
                                           Map<String, Boolean> diskMapping,
                                           String nodeId) throws ActionException {
        for (VirtualDisk vd : vmConfig.getVmConfig().getDisks()) {
            // Only disks whose UUID maps to true are processed; a key mapped to null would fail on
            // unboxing.
            if (!diskMapping.containsKey(vd.getUuid()) || !diskMapping.get(vd.getUuid())) {
                continue;
            }

            // Only an exact, case-sensitive "cdrom" media value is skipped; disks with empty or
            // any other media are processed.
            if (StringUtils.isEmpty(vd.getMedia()) || !vd.getMedia().equals("cdrom")) { // skip CDROMs
                final String label = vd.getName();
                DiskState state = labeledDisks.get(label);
                // Falls back to the size field scaled by 1024 when the byte size is reported as
                // zero; for example a size of 2048 gives 2,097,152 bytes.
                long capacity = vd.getSizeInBytes() != 0 ? vd.getSizeInBytes() : vd.getSize() * 1024;

                // A label seen for the first time gets a fresh random UUID; an existing entry
                // keeps its UUID and is updated in place, so the map passed in is both read and
                // written.
                if (null == state) {
                    state = new DiskState();
                    state.setUuid(UUID.randomUUID().toString());
                    state.setDriveLabel(StringUtils.getDriveLabel(label));
                    labeledDisks.put(label, state);
                } else {
                    // a small disk reported smaller than before keeps the previously stored capacity
                    if (capacity < Vm.SMALL_DISK_THRESHOLD_BYTES && state.getCapacity() > capacity) {
                        // Only applies below the threshold; a larger disk that shrank takes its
                        // new, smaller capacity.
                        PluginInfoService.getService().warn(
                                PluginInfoService.Component.TRANSPORTER,
                                "Use previous disk capacity. Disk capacity was changed from {0} -> {1}",
                                capacity, state.getCapacity()
                        );
                        capacity = state.getCapacity();
                    }
                }

                final String diskPath = Vm.buildDiskPath(vd, service, nodeId);
                state.setSourceDiskUuid(vd.getUuid())
                        .setLabel(label)
                        .setSourceBase(diskPath)
                        .setSourceCurrent(diskPath)
                        .setCapacity(capacity);
                state.setShouldMountNbd(vd.isShouldMountNbd()).setSupportCbt(vd.isSupportCbt());
            }
        }
    }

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
         * Boxed from an int, so never null.
         */
        public Integer getControllerAddress() {
            return address;
        }
    }

    /**
     * Hands out device names and controller slots for disks to attach, walking the controllers in
     * insertion order.
     */
    public static class DiskAttachIterator implements Iterator<DiskAttachToken> {
        private static final String devicePrefix = "/dev/sd";
        private LinkedHashSet<ScsiController> controllers;
        private ScsiController current;
        private char position = 'a';

        /**
         * Starts at the first non-full controller in the set's insertion order, and moves the
         * device letter past every slot already in use on all controllers. For example,
         * controllers with 2 and 1 used slots start at 'a' + 3, so the first token names /dev/sdd.
         */
        public DiskAttachIterator(LinkedHashSet<ScsiController> scsi) {
            controllers = scsi;
            controllers.stream().forEach(controller -> {
                if (null == current
                        && false == controller.isFull()) {
                    current = controller;
                }
                position += controller.getCount();
            });
        }

        /**
         * Same controller choice as above, but the letter offset comes from the given disk count
         * instead of the controllers' slot maps.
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
            // Letters stop before 'z', so at most 25 devices, /dev/sda to /dev/sdy, are handed
            // out, and a starting offset at or past 'z' yields nothing.
            if (position >= 'z') {
                return false;
            }
            if (null != current
                    && false == current.isFull()) {
                return true;
            } else {
                // Only here does the iterator move on to the next non-full controller; next() does
                // not, so callers call hasNext() before every next() or get null once the current
                // controller fills.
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
            // Each token claims a slot in the controller's map, so iterating changes the
            // controllers passed in. Returns null instead of throwing when no slot can be claimed;
            // the letter advances only when a token is returned.
            int address = 0;
            if (null != current
                    && false == current.isFull()) {
                try {
                    address = current.markFree();
                } catch (ActionException e) {
                    return null;
                }
                return new DiskAttachToken(new StringBuilder(devicePrefix).append(position++).toString(), current.getInstanceId(), address);
            }
            return null;
        }

        /**
         * Tokens cannot be removed; this does nothing.
         */
        @Override
        public void remove() {
        }
    }

    /**
     * Tracks which of the 16 slots on one controller are in use: bit i of busMap set means slot i
     * is taken, so the controller is full exactly when the low 16 bits are all set.
     */
    private static class ScsiController {
        private final int CONTROLLER_SLOTS = 16;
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
         * Addresses of 16 and above leave the map unchanged; the returned value is the updated
         * map.
         */
        public int markAddress(int address) {
            if (address < CONTROLLER_SLOTS) {
                busMap |= (1 << address);
            }
            return busMap;
        }

        /**
         * Claims the lowest free slot and returns its index; for example busMap 0b0111 returns 3
         * and leaves 0b1111. Throws INTERNAL_ERROR once all 16 slots are taken.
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
         * Number of used slots, counted over the low 16 bits only.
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

}
