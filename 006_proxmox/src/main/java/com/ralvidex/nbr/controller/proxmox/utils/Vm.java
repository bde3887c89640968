package com.ralvidex.nbr.controller.proxmox.utils;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class Vm {

    private final static long STATUS_CHECK_WAITING = 3000;
    private final static int STATUS_CHECK_MAX_ATTEMPT = 600;
    private final static int STATUS_ANOMALY_RETRIES = 3;
    private final static String STORPOOL_DEVICE_DIR = "/dev/storpool-byid/";
    /**
     * Captures the three dot-separated lowercase alphanumeric groups that follow "-sp-" right
     * before a trailing ".raw". For example, "x-sp-ab1.cd2.ef3.raw" yields "ab1.cd2.ef3".
     */
    private final static Pattern STORPOOL_GLOBAL_ID = Pattern.compile("-sp-([a-z0-9]+\\.[a-z0-9]+\\.[a-z0-9]+)\\.raw$");

    /**
     * Mutates the given vm by writing the freeze flag into both its typed config and its JSON
     * config. This happens before serializing, because only the JSON from getConfig is stored. It
     * always returns true.
     */
    public static boolean backup(GetVirtualMachineConfigResponse vm, FirewallConfig firewallConfig, OperationTicket ticket) throws ActionException {
        ProxmoxBackup.Vm.Config.Builder builder = ProxmoxBackup.Vm.Config.newBuilder();
        if (ticket.sourceIsFrozenByManually()) {
            vm.getVmConfig().setFreeze("1");
            vm.getConfig().addProperty("freeze", "1");
        } else {
            vm.getVmConfig().setFreeze("0");
            vm.getConfig().addProperty("freeze", "0");
        }
        // Must come after the freeze property is added, or the stored JSON would carry the old
        // value.
        builder.setJsonData(vm.getConfig().toString());
        builder.setFirewallAliases(firewallConfig.getAliases().toString());
        builder.setFirewallIpset(firewallConfig.getIpSet().toString());
        builder.setFirewallRules(firewallConfig.getRules().toString());
        builder.setFirewallOptions(firewallConfig.getOptions().toString());
        ProxmoxBackup.Vm.Builder vmBuilder = ProxmoxBackup.Vm.newBuilder();
        vmBuilder.setConfig(builder);
        // The ticket keeps the config only as serialized protobuf bytes.
        ticket.setVmConfig(vmBuilder.setConfig(builder).build().toByteString());
        // NICs are appended, not replaced, so calling backup twice on one ticket lists every NIC
        // twice.
        for (VirtualNic nic : vm.getVmConfig().getNetworks()) {
            ticket.addNic(new NicTicket(nic.getName(), nic.getMac()));
        }
        return true;
    }

    /**
     * Per-disk state for one operation. Setters return this so they can be chained.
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

        /**
         * Only some fields are printed. Storage, shouldMountNbd and supportCbt are left out.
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
     * Records a NIC by name and MAC as read from the VM config in backup.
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
     * Per-operation state shared across steps. Most setters return this for chaining, while setVm,
     * setDeviceTree and setDiskTicket return nothing.
     */
    public static class OperationTicket extends Attribute.OperationTicket {
        private String name;
        private String host;
        private String nodeId;
        private String poolId;
        private boolean versionChanged;
        private boolean shouldGenerateMac;
        private boolean forceThinDisks;
        private boolean skipRemapping;
        /**
         * Both flags start false. flashBoot can only be turned on, never back off.
         */
        private boolean flashBoot = false;
        private boolean sourceIsFrozenByManually = false;
        private IStopToken stopToken;
        /**
         * Starts empty, so getDiskTicket returns null for unknown UUIDs instead of throwing.
         */
        private Map<String, DiskTicket> disksTickets = new HashMap<>();
        private Map<String, String> disksMap;
        private Map<String, String> nicsMap;
        private VirtualMachine vm;
        private ByteString vmConfig;
        /**
         * Final and only ever appended to through addNic.
         */
        private final List<NicTicket> nicsTickets = new ArrayList<>();
        private Map<String, List<String>> deviceTree;
        private PluginEventListener eventListener;
        private ByteString firewallAliases;
        private ByteString firewallIpset;
        private ByteString firewallRules;
        private ByteString firewallOptions;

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
            // The map is kept by reference, so later setDiskTicket calls write into the caller's
            // map.
            this.disksTickets = disksTickets;
            // This overwrites any earlier setSkipRemapping call, making an empty map mean skip.
            // Call setSkipRemapping afterwards to override.
            this.skipRemapping = disksTickets.isEmpty();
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

        public String getDevice(String key, int index) {
            // Returns null when there is no tree, no such key, or the index is past the end. The
            // index must not be negative, because List.get would throw.
            if (null == deviceTree || false == deviceTree.containsKey(key) || index >= deviceTree.get(key).size()) {
                return null;
            }
            return deviceTree.get(key).get(index);
        }

        /**
         * Returns the first index whose entry equals id, or -1 if there is no tree or key or no
         * match. id must not be null.
         */
        public int findDevice(String key, String id) {
            if (null == deviceTree || false == deviceTree.containsKey(key)) {
                return -1;
            }
            List<String> branch = deviceTree.get(key);
            for (int index = 0; index < branch.size(); index++) {
                if (id.equals(branch.get(index))) {
                    return index;
                }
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
     * Fills labeledDisks in place, adding new entries and overwriting fields of existing ones.
     * Disks that are not selected leave their earlier entries untouched.
     */
    public static void resolveLabeledDisks(ProxmoxService service, GetVirtualMachineConfigResponse vm, HashMap<String, DiskState> labeledDisks, Map<String, Boolean> diskMapping, String nodeId) throws ActionException {
        for (VirtualDisk virtualDisk : vm.getVmConfig().getDisks()) {
            // Only disks present in diskMapping and mapped to true are handled. Because && binds
            // tighter than ||, the cdrom test needs a non-null media, so any disk with media
            // "cdrom" is skipped whatever its mapping says.
            if (!diskMapping.containsKey(virtualDisk.getUuid()) || !diskMapping.get(virtualDisk.getUuid()) || null != virtualDisk.getMedia() && virtualDisk.getMedia().equals("cdrom")) {
                continue;
            }
            String label = virtualDisk.getName();
            DiskState state = labeledDisks.get(label);
            // A zero sizeInBytes falls back to size times 1024. For example, size 2048 gives
            // 2,097,152, while sizeInBytes 10,737,418,240 is used as is.
            long capacity = 0 != virtualDisk.getSizeInBytes().longValue() ? virtualDisk.getSizeInBytes().longValue() : virtualDisk.getSize().longValue() * 1024L;
            // Disks are keyed by their name, so a label seen before keeps its state and UUID. Only
            // an unseen label gets a fresh random UUID and drive label.
            if (null == state) {
                state = new DiskState();
                state.setUuid(UUID.randomUUID().toString());
                state.setDriveLabel(StringUtils.getDriveLabel(label));
                labeledDisks.put(label, state);
            } else if (capacity < 4194304L && state.getCapacity() > capacity) {
                // A small reported capacity that shrank keeps the previously known one
                PluginInfoService.getService().warn(
                    PluginInfoService.Component.TRANSPORTER,
                    "Use previous disk capacity. Disk capacity was changed from {0} -> {1}",
                    new Object[]{capacity, state.getCapacity()}
                );
                // 4194304 is 4 * 1024 * 1024. The previous capacity replaces the reported one only
                // when both the reported value is below that and the stored value is larger.
                capacity = state.getCapacity();
            }
            String diskPath = buildDiskPath(virtualDisk, service, nodeId);
            // Base and current source both point at the same path built for this node. The
            // capacity written here is the one possibly replaced above.
            state.setSourceDiskUuid(virtualDisk.getUuid()).setLabel(label).setSourceBase(diskPath).setSourceCurrent(diskPath).setCapacity(capacity);
            state.setShouldMountNbd(virtualDisk.isShouldMountNbd()).setSupportCbt(virtualDisk.isSupportCbt());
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
         * Boxes the int address, so the result is never null.
         */
        public Integer getControllerAddress() {
            return address;
        }
    }
}
