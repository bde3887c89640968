// Stand-in for the Proxmox VE API client library: an in-memory Proxmox VE cluster that keeps storages and their volumes, pools, VMs with their configs, firewall sections, snapshots, locks and power state, and tasks; it applies each change at once and answers from what it holds.
package com.company.product.libs.proxmox.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.company.product.libs.proxmox.ProxmoxConstants;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.ExecStatus;
import com.company.product.libs.proxmox.model.FirewallAlias;
import com.company.product.libs.proxmox.model.FirewallConfig;
import com.company.product.libs.proxmox.model.FirewallIpSet;
import com.company.product.libs.proxmox.model.FirewallIpSetDetail;
import com.company.product.libs.proxmox.model.FirewallOption;
import com.company.product.libs.proxmox.model.FirewallRule;
import com.company.product.libs.proxmox.model.GetMachineTypesRequest;
import com.company.product.libs.proxmox.model.GetMachineTypesResponse;
import com.company.product.libs.proxmox.model.GetPoolRequest;
import com.company.product.libs.proxmox.model.GetThawStatusResponse;
import com.company.product.libs.proxmox.model.GetVirtualDiskContentRequest;
import com.company.product.libs.proxmox.model.GetVirtualDiskContentResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.MachineType;
import com.company.product.libs.proxmox.model.NetworkRequest;
import com.company.product.libs.proxmox.model.ProxmoxVersion;
import com.company.product.libs.proxmox.model.Snapshot;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.StorageContent;
import com.company.product.libs.proxmox.model.TaskLogLine;
import com.company.product.libs.proxmox.model.TaskResponse;
import com.company.product.libs.proxmox.model.TaskStatus;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.model.VirtualDiskContent;
import com.company.product.libs.proxmox.model.VirtualDiskRequest;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualMachineStatus;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.company.product.libs.proxmox.util.JsonUtils;
import com.company.product.libs.proxmox.util.ProxmoxApiUtils;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * VM ids are unique in the cluster and each VM lives on one node. Storages are shared by all nodes.
 * A value "storage:32" of a disk key allocates a new 32 GiB volume ("storage:0" for efidisk0,
 * "storage:1" for tpmstate0 and "storage:cloudinit" take their fixed sizes); a disk replaced by an
 * update becomes an "unusedN" disk. Tasks finish when they are started.
 */
public class ProxmoxService {

    private static final int OK = 200;
    private static final int ERROR = 500;
    private static final long GIB = 1L << 30;
    private static final Pattern ALLOCATION = Pattern.compile("([^:]+):(\\d+(?:\\.\\d+)?|cloudinit)");
    private static final Pattern DISK_KEY = Pattern.compile("(ide|sata|scsi|virtio)\\d+|efidisk0|tpmstate0");
    private static final String[] QEMU_MACHINE_VERSIONS = {"8.0", "8.1", "8.2", "9.0", "9.1", "9.2"};

    /**
     * A fixed version that never changes, whereas a Proxmox VE cluster reports the version that is
     * actually installed.
     */
    private final ProxmoxVersion version = new ProxmoxVersion("9.1", "9.1.2");
    private final Map<String, Storage> storages = new LinkedHashMap<>();
    private final Map<String, Volume> volumes = new LinkedHashMap<>();
    private final Set<String> pools = new HashSet<>();
    private final Map<Long, Guest> guests = new TreeMap<>();
    private final Map<String, TaskStatus> tasks = new HashMap<>();
    private final Map<String, List<TaskLogLine>> taskLogs = new HashMap<>();

    private static final class Volume {
        private final String volid;
        private final String storage;
        private long size;

        private Volume(String volid, String storage, long size) {
            this.volid = volid;
            this.storage = storage;
            this.size = size;
        }
    }

    private static final class Guest {
        private final long vmId;
        private final String node;
        private JsonObject config = new JsonObject();
        private boolean running;
        private final Map<String, JsonObject> snapshots = new LinkedHashMap<>();
        private final JsonArray aliases = new JsonArray();
        private final Map<String, JsonObject> ipSets = new LinkedHashMap<>();
        private final JsonArray rules = new JsonArray();
        private final JsonObject options = new JsonObject();
        // the kernel that the QEMU guest agent in the guest reports; null while the guest has no agent
        private String agentKernel;
        private final Set<String> guestFiles = new HashSet<>();
        private boolean fsFrozen;

        private Guest(long vmId, String node) {
            this.vmId = vmId;
            this.node = node;
        }
    }

    public synchronized void addStorage(Storage storage) {
        storages.put(storage.getStorage(), storage);
    }

    public synchronized void addPool(String poolId) {
        pools.add(poolId);
    }

    public synchronized ProxmoxVersion getVersion() {
        return version;
    }

    public synchronized String getNextId() {
        long vmId = 100;
        while (guests.containsKey(vmId)) {
            vmId++;
        }
        return String.valueOf(vmId);
    }

    public synchronized void getPool(GetPoolRequest request) throws ProxmoxNotFoundException {
        if (!pools.contains(request.getPoolId())) {
            throw new ProxmoxNotFoundException("pool '" + request.getPoolId() + "' does not exist");
        }
    }

    public synchronized Storage getStorageConfig(String storageId) {
        return storages.get(storageId);
    }

    public synchronized GetVirtualDiskContentResponse getVirtualDiskContent(GetVirtualDiskContentRequest request) {
        Volume volume = volumes.get(request.getStorage() + ":" + request.getVolume());
        return new GetVirtualDiskContentResponse(volume == null ? null : new VirtualDiskContent(path(volume), volume.size));
    }

    public synchronized List<StorageContent> getStorageContents(String node, String storage) {
        // The node argument is ignored, so a storage's volumes are listed for any node name, even
        // one that is not in the cluster.
        return volumes.values().stream()
                .filter(volume -> volume.storage.equals(storage))
                .map(volume -> new StorageContent(volume.volid, volume.size / 1024))
                .collect(Collectors.toList());
    }

    public synchronized GetMachineTypesResponse getMachineTypes(GetMachineTypesRequest request) {
        // The request is ignored and every node gets the same twelve types (six QEMU versions,
        // each in an i440fx and a q35 form), whereas Proxmox VE lists the machine types that the
        // node's own QEMU build supports.
        List<MachineType> machineTypes = new ArrayList<>();
        for (String qemuVersion : QEMU_MACHINE_VERSIONS) {
            machineTypes.add(new MachineType("pc-i440fx-" + qemuVersion));
            machineTypes.add(new MachineType("pc-q35-" + qemuVersion));
        }
        return new GetMachineTypesResponse(machineTypes);
    }

    /**
     * A copy of the VM's config: changing it changes nothing on the host.
     */
    public synchronized GetVirtualMachineConfigResponse getVirtualMachineConfig(GetVirtualMachineConfigRequest request)
            throws ProxmoxNotFoundException {
        Guest guest = request.getVmId() == null ? null : guests.get(request.getVmId());
        if (guest == null || !guest.node.equals(request.getNode())) {
            throw new ProxmoxNotFoundException(missing(request.getNode(), String.valueOf(request.getVmId())));
        }
        JsonObject config = guest.config.deepCopy();
        JsonObject typed = config.deepCopy();
        typed.addProperty("vmid", guest.vmId);
        typed.addProperty("node", guest.node);
        typed.addProperty("status", guest.running ? "running" : "stopped");
        typed.addProperty("uuid", ProxmoxIdentifierUtil.getVmIdentifier(guest.vmId, biosUuid(config)));
        VirtualMachineConfig vmConfig = JsonUtils.fromJsonObject(typed, VirtualMachineConfig.class);
        vmConfig.setDisks(ProxmoxApiUtils.getVirtualDiskList(config));
        vmConfig.setUnusedDisks(ProxmoxApiUtils.getUnusedDiskList(config));
        vmConfig.setNetworks(ProxmoxApiUtils.getVirtualNicList(config));
        vmConfig.setCloudInitIpconfigs(ProxmoxApiUtils.getCloudInitIpconfigs(config));
        vmConfig.setSerialPorts(ProxmoxApiUtils.getSerialPorts(config));
        vmConfig.setUsbDevices(ProxmoxApiUtils.getUSBDevices(config));
        vmConfig.setHostPCIs(ProxmoxApiUtils.getHostPCI(config));
        vmConfig.setVmCpuInfo(ProxmoxApiUtils.getVmCpuInfo(config));
        return new GetVirtualMachineConfigResponse(vmConfig, config);
    }

    /**
     * Takes "vmid" and the config keys; "node" and "pool" are call parameters. A VM made without a
     * BIOS UUID in smbios1 gets a fresh one.
     */
    public synchronized ProxmoxHttpResponse createVirtualMachine(String node, String jsonParams) {
        // The node is not checked, so any name becomes the VM's node. Proxmox VE answers a create
        // call with a task id, while here the VM exists as soon as the call returns and the body
        // is just OK.
        JsonObject params = JsonUtils.fromJson(jsonParams, JsonObject.class);
        long vmId = params.remove("vmid").getAsLong();
        params.remove("node");
        JsonElement pool = params.remove("pool");
        if (guests.containsKey(vmId)) {
            return error("VM " + vmId + " already exists");
        }
        if (pool != null && !pools.contains(pool.getAsString())) {
            return error("pool '" + pool.getAsString() + "' does not exist");
        }
        String problem = check(params);
        if (problem != null) {
            return error(problem);
        }
        Guest guest = new Guest(vmId, node);
        guests.put(vmId, guest);
        apply(guest, params);
        if (biosUuid(guest.config).isEmpty()) {
            String smbios1 = string(guest.config, "smbios1");
            guest.config.addProperty("smbios1", (smbios1 == null ? "" : smbios1 + ",") + "uuid=" + UUID.randomUUID());
        }
        return new ProxmoxHttpResponse(OK, "OK");
    }

    public synchronized ProxmoxHttpResponse updateVirtualMachine(String node, String vmId, String jsonParams) {
        Guest guest = find(node, vmId);
        if (guest == null) {
            return error(missing(node, vmId));
        }
        if (guest.config.has("lock")) {
            return error(locked(guest));
        }
        JsonObject params = JsonUtils.fromJson(jsonParams, JsonObject.class);
        params.remove("node");
        String problem = check(params);
        if (problem != null) {
            return error(problem);
        }
        apply(guest, params);
        return new ProxmoxHttpResponse(OK, "OK");
    }

    public boolean isErrorCode(int statusCode) {
        return statusCode >= 400;
    }

    /**
     * Grows a disk to an absolute size ("4M") or by an amount ("+1G"); disks never shrink.
     */
    public synchronized ProxmoxHttpResponse resizeVmDisk(VirtualDiskRequest request) {
        Guest guest = find(request.getNode(), request.getVmId());
        if (guest == null) {
            return error(missing(request.getNode(), request.getVmId()));
        }
        String value = string(guest.config, request.getDiskProtocol());
        Volume volume = value == null ? null : volumes.get(value.split(",")[0]);
        if (volume == null) {
            return error("disk '" + request.getDiskProtocol() + "' does not exist");
        }
        String size = request.getSize();
        long bytes = size.startsWith("+") ? volume.size + ProxmoxApiUtils.parseSize(size.substring(1)) : ProxmoxApiUtils.parseSize(size);
        if (bytes < volume.size) {
            return error("shrinking disks is not supported");
        }
        volume.size = bytes;
        guest.config.addProperty(request.getDiskProtocol(), withSize(value, bytes));
        return new ProxmoxHttpResponse(OK, "OK");
    }

    public synchronized ProxmoxHttpResponse setVmProtectionMode(VirtualMachineRequest request, int mode) {
        Guest guest = find(request.getNode(), request.getVmId());
        if (guest == null) {
            return error(missing(request.getNode(), request.getVmId()));
        }
        guest.config.addProperty("protection", mode);
        return new ProxmoxHttpResponse(OK, "OK");
    }

    public synchronized ProxmoxHttpResponse removeNetworkFromVm(NetworkRequest request) {
        Guest guest = find(request.getNode(), request.getVmId());
        if (guest == null) {
            return error(missing(request.getNode(), request.getVmId()));
        }
        guest.config.remove(request.getNetworkProtocol());
        return new ProxmoxHttpResponse(OK, "OK");
    }

    /**
     * A disk in use becomes an "unusedN" disk; an "unusedN" disk is removed with its volume.
     */
    public synchronized ProxmoxHttpResponse detachDiskFromVm(VirtualDiskRequest request) {
        Guest guest = find(request.getNode(), request.getVmId());
        if (guest == null) {
            return error(missing(request.getNode(), request.getVmId()));
        }
        JsonElement value = guest.config.remove(request.getDiskProtocol());
        if (value != null) {
            String volid = value.getAsString().split(",")[0];
            if (request.getDiskProtocol().startsWith("unused")) {
                volumes.remove(volid);
            } else {
                unuse(guest, volid);
            }
        }
        return new ProxmoxHttpResponse(OK, "OK");
    }

    public synchronized FirewallConfig getFirewallConfig(String node, String vmId) throws ProxmoxNotFoundException {
        Guest guest = find(node, vmId);
        if (guest == null) {
            throw new ProxmoxNotFoundException(missing(node, vmId));
        }
        JsonArray ipSets = new JsonArray();
        for (JsonObject ipSet : guest.ipSets.values()) {
            JsonObject copy = ipSet.deepCopy();
            copy.addProperty("detail", ipSet.get("detail").toString());
            ipSets.add(copy);
        }
        return new FirewallConfig(guest.aliases.deepCopy(), ipSets, guest.rules.deepCopy(), guest.options.deepCopy());
    }

    public synchronized ProxmoxHttpResponse createFirewallAliases(FirewallAlias alias, VirtualMachineRequest request) {
        Guest guest = find(request.getNode(), request.getVmId());
        if (guest == null) {
            return error(missing(request.getNode(), request.getVmId()));
        }
        for (JsonElement existing : guest.aliases) {
            if (existing.getAsJsonObject().get("name").getAsString().equals(alias.getName())) {
                return error("alias '" + alias.getName() + "' already exists");
            }
        }
        guest.aliases.add(JsonUtils.toJsonTree(alias));
        return new ProxmoxHttpResponse(OK, "OK");
    }

    public synchronized ProxmoxHttpResponse createFirewallIpSet(FirewallIpSet ipSet, VirtualMachineRequest request) {
        Guest guest = find(request.getNode(), request.getVmId());
        if (guest == null) {
            return error(missing(request.getNode(), request.getVmId()));
        }
        if (guest.ipSets.containsKey(ipSet.getName())) {
            return error("IPSet '" + ipSet.getName() + "' already exists");
        }
        JsonObject created = JsonUtils.toJsonTree(ipSet).getAsJsonObject();
        created.add("detail", new JsonArray());
        guest.ipSets.put(ipSet.getName(), created);
        return new ProxmoxHttpResponse(OK, "OK");
    }

    public synchronized ProxmoxHttpResponse createFirewallIpSetDetail(FirewallIpSetDetail detail, VirtualMachineRequest request,
            String ipSetName) {
        Guest guest = find(request.getNode(), request.getVmId());
        if (guest == null) {
            return error(missing(request.getNode(), request.getVmId()));
        }
        JsonObject ipSet = guest.ipSets.get(ipSetName);
        if (ipSet == null) {
            return error("no such IPSet '" + ipSetName + "'");
        }
        ipSet.getAsJsonArray("detail").add(JsonUtils.toJsonTree(detail));
        return new ProxmoxHttpResponse(OK, "OK");
    }

    /**
     * Inserts the rule at its pos (at the top without one) and renumbers the rules.
     */
    public synchronized ProxmoxHttpResponse createFirewallRule(FirewallRule rule, VirtualMachineRequest request) {
        Guest guest = find(request.getNode(), request.getVmId());
        if (guest == null) {
            return error(missing(request.getNode(), request.getVmId()));
        }
        int pos = rule.getPos() == null ? 0 : Math.min(rule.getPos(), guest.rules.size());
        guest.rules.asList().add(pos, JsonUtils.toJsonTree(rule));
        for (int i = 0; i < guest.rules.size(); i++) {
            guest.rules.get(i).getAsJsonObject().addProperty("pos", i);
        }
        return new ProxmoxHttpResponse(OK, "OK");
    }

    public synchronized ProxmoxHttpResponse createFirewallOption(FirewallOption option, VirtualMachineRequest request) {
        Guest guest = find(request.getNode(), request.getVmId());
        if (guest == null) {
            return error(missing(request.getNode(), request.getVmId()));
        }
        for (Map.Entry<String, JsonElement> entry : JsonUtils.toJsonTree(option).getAsJsonObject().entrySet()) {
            guest.options.add(entry.getKey(), entry.getValue());
        }
        return new ProxmoxHttpResponse(OK, "OK");
    }

    public synchronized List<Snapshot> getVmSnapshots(String node, String vmId) throws ProxmoxNotFoundException {
        Guest guest = find(node, vmId);
        if (guest == null) {
            throw new ProxmoxNotFoundException(missing(node, vmId));
        }
        return guest.snapshots.keySet().stream().map(Snapshot::new).collect(Collectors.toList());
    }

    /**
     * True when one of the snapshots (only the named one, when a name is given) holds the disk's
     * volume.
     */
    public synchronized boolean isDiskSnapshotExists(String node, String vmId, String snapshotName, List<Snapshot> snapshots,
            VirtualDisk disk) {
        Guest guest = find(node, vmId);
        for (Snapshot snapshot : snapshots) {
            JsonObject config = guest == null ? null : guest.snapshots.get(snapshot.getName());
            if (config == null || (snapshotName != null && !snapshotName.equals(snapshot.getName()))) {
                continue;
            }
            for (Map.Entry<String, JsonElement> entry : config.entrySet()) {
                if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsString().split(",")[0].equals(disk.getUuid())) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized TaskResponse createVmSnapshot(String node, String vmId, String jsonData) {
        Guest guest = find(node, vmId);
        if (guest == null) {
            return new TaskResponse(false, null, missing(node, vmId));
        }
        if (guest.config.has("lock")) {
            return new TaskResponse(false, null, locked(guest));
        }
        // Only "snapname" is read, so a description or vmstate among the parameters is dropped,
        // whereas Proxmox VE stores the description and can save the RAM state with the snapshot.
        String name = JsonUtils.fromJson(jsonData, JsonObject.class).get("snapname").getAsString();
        if (guest.snapshots.containsKey(name)) {
            return task(guest, "qmsnapshot", "snapshot name '" + name + "' already used");
        }
        guest.snapshots.put(name, guest.config.deepCopy());
        return task(guest, "qmsnapshot", null);
    }

    /**
     * Puts the config of the snapshot back and stops the VM, or starts it when the parameters ask
     * for "start".
     */
    public synchronized TaskResponse rollbackVmToSnapshot(String node, String vmId, String snapshotName, String jsonData) {
        Guest guest = find(node, vmId);
        if (guest == null) {
            return new TaskResponse(false, null, missing(node, vmId));
        }
        if (guest.config.has("lock")) {
            return new TaskResponse(false, null, locked(guest));
        }
        JsonObject config = guest.snapshots.get(snapshotName);
        if (config == null) {
            return task(guest, "qmrollback", "snapshot '" + snapshotName + "' does not exist");
        }
        JsonObject params = jsonData == null ? new JsonObject() : JsonUtils.fromJson(jsonData, JsonObject.class);
        guest.config = config.deepCopy();
        guest.running = params.has("start") && params.get("start").getAsInt() == 1;
        return task(guest, "qmrollback", null);
    }

    public synchronized TaskResponse powerOnVm(VirtualMachineRequest request) {
        Guest guest = find(request.getNode(), request.getVmId());
        if (guest == null || guest.config.has("lock")) {
            return new TaskResponse(false, null, guest == null ? missing(request.getNode(), request.getVmId()) : locked(guest));
        }
        if (guest.running) {
            return task(guest, "qmstart", "VM " + guest.vmId + " already running");
        }
        guest.running = true;
        return task(guest, "qmstart", null);
    }

    public synchronized TaskResponse powerOffVm(VirtualMachineRequest request) {
        Guest guest = find(request.getNode(), request.getVmId());
        if (guest == null || guest.config.has("lock")) {
            return new TaskResponse(false, null, guest == null ? missing(request.getNode(), request.getVmId()) : locked(guest));
        }
        guest.running = false;
        return task(guest, "qmstop", null);
    }

    /**
     * Sets the config flag that keeps the CPU frozen at the next start; no task.
     */
    public synchronized TaskResponse freezeVm(VirtualMachineRequest request) {
        return setConfig(request, "freeze", "1");
    }

    public synchronized TaskResponse unFreezeVm(VirtualMachineRequest request) {
        return setConfig(request, "freeze", null);
    }

    public synchronized TaskResponse lockVmForBackup(VirtualMachineRequest request) {
        return setConfig(request, "lock", "backup");
    }

    public synchronized TaskResponse unLockVm(VirtualMachineRequest request) {
        Guest guest = find(request.getNode(), request.getVmId());
        if (guest == null) {
            return new TaskResponse(false, null, missing(request.getNode(), request.getVmId()));
        }
        guest.config.remove("lock");
        return new TaskResponse(true, null, null);
    }

    /**
     * What "qm disk rescan" does to the VM: a volume of the VM that its config does not name becomes an "unusedN"
     * disk.
     */
    public synchronized TaskResponse rescanVmDisks(VirtualMachineRequest request) {
        Guest guest = find(request.getNode(), request.getVmId());
        if (guest == null) {
            return new TaskResponse(false, null, missing(request.getNode(), request.getVmId()));
        }
        // Only "unusedN" entries are added here; unlike "qm disk rescan" in Proxmox VE, the size
        // written in each disk's config value is not refreshed from its volume.
        Set<String> named = guest.config.entrySet().stream().filter(entry -> entry.getValue().isJsonPrimitive())
                .map(entry -> entry.getValue().getAsString().split(",")[0]).collect(Collectors.toSet());
        for (String volid : volumes.keySet()) {
            if (!named.contains(volid) && volid.matches("[^:]+:(\\d+/)?vm-" + guest.vmId + "-.*")) {
                unuse(guest, volid);
            }
        }
        return new TaskResponse(true, null, null);
    }

    public synchronized VirtualMachineStatus getVirtualMachineStatusInfo(String node, Long vmId) throws Exception {
        return new VirtualMachineStatus(existing(node, String.valueOf(vmId)).running ? "running" : "stopped");
    }

    /**
     * Installs the QEMU guest agent in the VM's guest, which then reports the given kernel, and the given
     * executable files, such as the quiescing scripts.
     */
    public synchronized void installGuestAgent(String node, String vmId, String kernelVersion, String... files)
            throws ProxmoxNotFoundException {
        Guest guest = existing(node, vmId);
        guest.agentKernel = kernelVersion;
        guest.guestFiles.addAll(List.of(files));
    }

    public synchronized GetThawStatusResponse getThawStatus(VirtualMachineRequest request) throws ProxmoxNotFoundException {
        Guest guest = existing(request.getNode(), request.getVmId());
        String problem = agentProblem(guest);
        return new GetThawStatusResponse(problem != null ? problem
                : (guest.fsFrozen ? GetThawStatusResponse.THAW_STATUS.FROZEN : GetThawStatusResponse.THAW_STATUS.THAWED).getValue());
    }

    public synchronized String getKernelVersion(VirtualMachineRequest request) throws ProxmoxNotFoundException {
        return agent(request.getNode(), request.getVmId()).agentKernel;
    }

    /**
     * Freezes the guest's file systems through its agent: the OK key, or why the agent could not.
     */
    public synchronized String preFreezeFreezeVirtualMachine(VirtualMachineRequest request, long timeoutMs)
            throws ProxmoxNotFoundException {
        // The timeout is ignored: the freeze or thaw happens at once, and the call never waits on
        // the guest or times out.
        return setFsFrozen(existing(request.getNode(), request.getVmId()), true);
    }

    public synchronized String preFreezeThawVirtualMachine(VirtualMachineRequest request, long timeoutMs)
            throws ProxmoxNotFoundException {
        return setFsFrozen(existing(request.getNode(), request.getVmId()), false);
    }

    public List<String> getExecCommandParamsList(String command, String[] args) {
        List<String> params = new ArrayList<>(List.of(command));
        params.addAll(List.of(args));
        return params;
    }

    /**
     * The guest's shell: "sh -c FILE" runs one of the guest's executable files, and the two quiescing scripts
     * freeze and thaw its file systems.
     */
    public synchronized ExecStatus vmAgentExecuteCommandWaitForComplete(String node, String vmId, List<String> params)
            throws ProxmoxNotFoundException {
        Guest guest = agent(node, vmId);
        boolean shell = params.size() == 3 && ProxmoxConstants.SH_COMMAND.equals(params.get(0))
                && ProxmoxConstants.SH_PARAM.equals(params.get(1));
        if (!shell || !guest.guestFiles.contains(params.get(2))) {
            // The Proxmox VE guest agent runs any program in the guest, but here any command other
            // than "sh -c" with an installed file ends with exit code 127 and a "not found"
            // message.
            return new ExecStatus(127, "", "sh: " + params.get(params.size() - 1) + ": not found");
        }
        if (ProxmoxConstants.PRE_FREEZE_SCRIPT_PATH.equals(params.get(2))) {
            guest.fsFrozen = true;
        } else if (ProxmoxConstants.POST_THAW_SCRIPT_PATH.equals(params.get(2))) {
            guest.fsFrozen = false;
        }
        return new ExecStatus(0, "", "");
    }

    private String setFsFrozen(Guest guest, boolean frozen) {
        String problem = agentProblem(guest);
        if (problem == null) {
            guest.fsFrozen = frozen;
        }
        return problem == null ? ProxmoxConstants.API_RESPONSE_CODE.OK.getKey() : problem;
    }

    /**
     * Why the guest agent does not answer, or null when it does.
     */
    private static String agentProblem(Guest guest) {
        if (JsonUtils.fromJsonObject(guest.config, VirtualMachineConfig.class).isAgentDisabled()) {
            return ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_CONFIGURED.getKey();
        }
        return guest.running && guest.agentKernel != null ? null : ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_RUNNING.getKey();
    }

    private Guest agent(String node, String vmId) throws ProxmoxNotFoundException {
        Guest guest = existing(node, vmId);
        String problem = agentProblem(guest);
        if (problem != null) {
            throw new IllegalStateException(problem);
        }
        return guest;
    }

    private Guest existing(String node, String vmId) throws ProxmoxNotFoundException {
        Guest guest = find(node, vmId);
        if (guest == null) {
            throw new ProxmoxNotFoundException(missing(node, vmId));
        }
        return guest;
    }

    public synchronized TaskStatus getTaskStatus(String node, String upId) throws ProxmoxNotFoundException {
        // The node is ignored, so a task is found by its UPID alone under any node name.
        TaskStatus status = tasks.get(upId);
        if (status == null) {
            throw new ProxmoxNotFoundException("no such task '" + upId + "'");
        }
        return status;
    }

    public synchronized List<TaskLogLine> getTaskLogTail(String node, String upId, int lines) throws ProxmoxNotFoundException {
        List<TaskLogLine> log = taskLogs.get(upId);
        if (log == null) {
            throw new ProxmoxNotFoundException("no such task '" + upId + "'");
        }
        return new ArrayList<>(log.subList(Math.max(0, log.size() - lines), log.size()));
    }

    private TaskResponse setConfig(VirtualMachineRequest request, String key, String value) {
        Guest guest = find(request.getNode(), request.getVmId());
        if (guest == null || guest.config.has("lock")) {
            return new TaskResponse(false, null, guest == null ? missing(request.getNode(), request.getVmId()) : locked(guest));
        }
        if (value == null) {
            guest.config.remove(key);
        } else {
            guest.config.addProperty(key, value);
        }
        return new TaskResponse(true, null, null);
    }

    /**
     * Records a task that has already ended, OK or with the error as its exit status.
     */
    private TaskResponse task(Guest guest, String type, String error) {
        // The UPID keeps the Proxmox VE field order, but its PID field is a running count of tasks
        // and its process start time is 0, so no process stands behind it.
        String upId = String.format("UPID:%s:%08X:%08X:%08X:%s:%d:root@pam:", guest.node, tasks.size() + 1, 0,
                System.currentTimeMillis() / 1000, type, guest.vmId);
        List<TaskLogLine> log = new ArrayList<>();
        if (error != null) {
            log.add(new TaskLogLine(error));
        }
        log.add(new TaskLogLine(error == null ? "TASK OK" : "TASK ERROR: " + error));
        // Proxmox VE keeps a task "running" until its worker ends, but here each task is already
        // stopped when it is recorded, so getTaskStatus never reports one as running.
        tasks.put(upId, new TaskStatus("stopped", error == null ? "OK" : error));
        taskLogs.put(upId, log);
        return new TaskResponse(true, upId, null);
    }

    /**
     * The error that a change of the config would meet, or null.
     */
    private String check(JsonObject params) {
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            String value = entry.getValue().getAsString();
            if (!DISK_KEY.matcher(entry.getKey()).matches() || value.contains("media=cdrom")) {
                continue;
            }
            String volid = value.split(",")[0];
            Matcher allocation = ALLOCATION.matcher(volid);
            if (allocation.matches() && !storages.containsKey(allocation.group(1))) {
                return "storage '" + allocation.group(1) + "' does not exist";
            }
            if (!allocation.matches() && volid.contains(":") && !volumes.containsKey(volid)) {
                return "volume '" + volid + "' does not exist";
            }
        }
        return null;
    }

    private void apply(Guest guest, JsonObject params) {
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            String key = entry.getKey();
            if (DISK_KEY.matcher(key).matches()) {
                String value = disk(guest, key, entry.getValue().getAsString());
                String old = string(guest.config, key);
                guest.config.addProperty(key, value);
                if (old != null && !old.split(",")[0].equals(value.split(",")[0])) {
                    unuse(guest, old.split(",")[0]);
                }
            } else if (key.matches("net\\d+")) {
                guest.config.addProperty(key, nic(entry.getValue().getAsString()));
            } else {
                guest.config.add(key, entry.getValue());
            }
        }
    }

    /**
     * The config value of a disk, after allocating the volume that "storage:size" asks for.
     */
    private String disk(Guest guest, String key, String value) {
        JsonObject options = ProxmoxApiUtils.properties(value, "file");
        String volid = options.remove("file").getAsString();
        JsonElement format = options.remove("format");
        options.remove("size");
        Matcher allocation = ALLOCATION.matcher(volid);
        if (allocation.matches()) {
            boolean cloudInit = "cloudinit".equals(allocation.group(2));
            long size = cloudInit || "tpmstate0".equals(key) ? 4L << 20
                    : "efidisk0".equals(key) ? ("4m".equals(string(options, "efitype")) ? 540672L : 131072L)
                    : Math.round(Double.parseDouble(allocation.group(2)) * GIB);
            volid = allocate(guest.vmId, storages.get(allocation.group(1)), cloudInit, format == null ? null : format.getAsString(), size);
        }
        StringBuilder disk = new StringBuilder(volid);
        for (Map.Entry<String, JsonElement> option : options.entrySet()) {
            disk.append(',').append(option.getKey()).append('=').append(option.getValue().getAsString());
        }
        Volume volume = volumes.get(volid);
        return volume == null ? disk.toString() : withSize(disk.toString(), volume.size);
    }

    /**
     * Names the volume as PVE does: "vm-100-disk-0" on block storages, "100/vm-100-disk-0.qcow2"
     * on file storages.
     */
    private String allocate(long vmId, Storage storage, boolean cloudInit, String format, long size) {
        boolean files = storage.getPath() != null;
        String extension = !files ? "" : "." + (format != null ? format : storage.isQcow2Supported() ? "qcow2" : "raw");
        String prefix = storage.getStorage() + ":" + (files ? vmId + "/" : "") + "vm-" + vmId + "-";
        String volid = prefix + "cloudinit" + extension;
        for (int n = 0; !cloudInit; n++) {
            volid = prefix + "disk-" + n + extension;
            if (!volumes.containsKey(volid)) {
                break;
            }
        }
        volumes.put(volid, new Volume(volid, storage.getStorage(), size));
        return volid;
    }

    private String path(Volume volume) {
        Storage storage = storages.get(volume.storage);
        String name = volume.volid.substring(volume.volid.indexOf(':') + 1);
        switch (storage.getType()) {
            case "lvm":
            case "lvmthin":
                return "/dev/" + storage.getVgname() + "/" + name;
            case "zfspool":
                return "/dev/zvol/" + storage.getPool() + "/" + name;
            case "rbd":
                return "rbd:" + storage.getPool() + "/" + name;
            case "drbd":
                return "/dev/drbd/by-res/" + name + "/0";
            case "storpool":
                return "/dev/storpool-byid/" + name;
            case "zfs":
            case "iscsi":
                return "iscsi://" + storage.getStorage() + "/" + name;
            case "btrfs":
                return storage.getPath() + "/images/" + name.replaceFirst("\\.raw$", "") + "/disk.raw";
            default:
                return storage.getPath() + "/images/" + name;
        }
    }

    /**
     * A NIC given by its model alone gets a MAC: "virtio" becomes "virtio=BC:24:11:..".
     */
    private static String nic(String value) {
        String model = value.split(",")[0];
        if (model.contains("=")) {
            return value;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        String mac = String.format("BC:24:11:%02X:%02X:%02X", random.nextInt(256), random.nextInt(256), random.nextInt(256));
        return model + "=" + mac + value.substring(model.length());
    }

    private void unuse(Guest guest, String volid) {
        if (!volumes.containsKey(volid)) {
            return;
        }
        int n = 0;
        while (guest.config.has("unused" + n)) {
            n++;
        }
        guest.config.addProperty("unused" + n, volid);
    }

    private static String withSize(String value, long bytes) {
        String size = bytes % GIB == 0 ? bytes / GIB + "G" : bytes % (1 << 20) == 0 ? (bytes >> 20) + "M"
                : bytes % 1024 == 0 ? (bytes >> 10) + "K" : String.valueOf(bytes);
        return value.replaceAll(",size=[^,]*", "") + ",size=" + size;
    }

    private static String biosUuid(JsonObject config) {
        String smbios1 = string(config, "smbios1");
        String uuid = smbios1 == null ? null : string(ProxmoxApiUtils.properties(smbios1, "smbios1"), "uuid");
        return uuid == null ? "" : uuid;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private Guest find(String node, String vmId) {
        try {
            Guest guest = guests.get(Long.valueOf(vmId));
            return guest != null && guest.node.equals(node) ? guest : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String missing(String node, String vmId) {
        return "Configuration file 'nodes/" + node + "/qemu-server/" + vmId + ".conf' does not exist";
    }

    private static String locked(Guest guest) {
        return "VM is locked (" + string(guest.config, "lock") + ")";
    }

    private static ProxmoxHttpResponse error(String reason) {
        return new ProxmoxHttpResponse(ERROR, reason);
    }
}
