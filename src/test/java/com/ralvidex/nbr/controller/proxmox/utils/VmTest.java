/*
 * Tests Vm's static helpers against a ProxmoxService that each test seeds with the same storages,
 * source VM 100 and its firewall. Backup turns the VM config and firewall into a serialized
 * ProxmoxBackup config held by an OperationTicket. createVm, replicate and replicateFromBackup
 * build VM 101 from that backup or from the live config, steered by the ticket's disk, NIC and
 * VLAN maps. Results are read back through the service, and tests that pass the transporter host
 * info check afterwards that its lock is free, including after failures. Further tests cover disk
 * path resolution, reconfiguration, task outcomes, snapshots, state checks and presence probing.
 */
package com.ralvidex.nbr.controller.proxmox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.plugins.proxmox.job.common.ProxmoxNicVlanSpec;
import com.company.product.api.plugin.plugins.proxmox.transporter.model.ProxmoxTransporterHostInfo;
import com.company.product.libs.proxmox.model.FirewallAlias;
import com.company.product.libs.proxmox.model.FirewallIpSet;
import com.company.product.libs.proxmox.model.FirewallIpSetDetail;
import com.company.product.libs.proxmox.model.FirewallOption;
import com.company.product.libs.proxmox.model.FirewallRule;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.NetworkRequest;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.TaskResponse;
import com.company.product.libs.proxmox.model.TaskStatus;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.model.VirtualMachine;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.company.product.libs.proxmox.util.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.proxmox.backup.remote.protocol.ProxmoxBackup;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;

class VmTest {

    private static final String NODE = "pve";

    /**
     * One host info shared by all create and replicate calls in a test; assertTransporterUnlocked
     * checks that its lock is free after each call.
     */
    private final ProxmoxTransporterHostInfo transporter = new ProxmoxTransporterHostInfo();
    private ProxmoxService service;

    @BeforeEach
    void cluster() throws Exception {
        // Each test gets a newly seeded service, so the VMs created in these tests get id 101.
        service = cluster(new ProxmoxService());
    }

    /**
     * Two storages and the source VM 100: scsi0 and efidisk0 on LVM-thin, an empty CD drive, two
     * NICs, protection on, and a firewall with an alias, an IP set with one entry, two rules and
     * options.
     */
    private static ProxmoxService cluster(ProxmoxService service) throws Exception {
        // LVM-thin storage with volume group pve-data, and a directory storage under /var/lib/vz;
        // the disk paths checked below are derived from these two.
        service.addStorage(JsonUtils.fromJson(json("{'storage':'local-lvm','type':'lvmthin','vgname':'pve-data'}"), Storage.class));
        service.addStorage(JsonUtils.fromJson(json("{'storage':'local','type':'dir','path':'/var/lib/vz'}"), Storage.class));
        // The status is checked so that a setup failure stops the test here rather than in a later
        // lookup.
        assertEquals(200, service.createVirtualMachine(NODE, json("{'vmid':100,'name':'web','cores':2,'memory':'2048',"
                + "'sockets':1,'cpu':'host,flags=+md-clear;+pcid','ostype':'l26','scsihw':'virtio-scsi-pci',"
                + "'boot':'order=scsi0;net0','bios':'ovmf','machine':'q35','smbios1':'manufacturer=acme',"
                + "'scsi0':'local-lvm:8,cache=writeback','efidisk0':'local-lvm:0,efitype=4m,pre-enrolled-keys=1',"
                + "'ide2':'none,media=cdrom','net0':'virtio,bridge=vmbr0,firewall=1,tag=10',"
                + "'net1':'e1000,bridge=vmbr0','protection':1}")).getStatusCode());
        VirtualMachineRequest vm = new VirtualMachineRequest(NODE, "100");
        // Backup copies these firewall pieces and createVm restores them: one alias, IP set
        // trusted with a single CIDR, rules at positions 0 and 1, and options.
        service.createFirewallAliases(JsonUtils.fromJson(json("{'name':'db','cidr':'10.0.0.5'}"), FirewallAlias.class), vm);
        service.createFirewallIpSet(JsonUtils.fromJson(json("{'name':'trusted'}"), FirewallIpSet.class), vm);
        service.createFirewallIpSetDetail(JsonUtils.fromJson(json("{'cidr':'10.0.0.0/24'}"), FirewallIpSetDetail.class), vm, "trusted");
        service.createFirewallRule(JsonUtils.fromJson(json("{'pos':0,'type':'in','action':'ACCEPT','dport':'22'}"), FirewallRule.class), vm);
        service.createFirewallRule(JsonUtils.fromJson(json("{'pos':1,'type':'in','action':'DROP'}"), FirewallRule.class), vm);
        service.createFirewallOption(JsonUtils.fromJson(json("{'enable':1,'policy_in':'DROP'}"), FirewallOption.class), vm);
        return service;
    }

    private static String json(String text) {
        // Lets the test JSON use single quotes; any single quote inside a value would become a
        // double quote too.
        return text.replace('\'', '"');
    }

    private GetVirtualMachineConfigResponse read(long vmId) throws Exception {
        return service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(NODE, vmId));
    }

    private String value(long vmId, String key) throws Exception {
        JsonObject config = read(vmId).getConfig();
        // Null when the key is absent, which the tests use to show that a key was removed or never
        // set.
        return config.has(key) ? config.get(key).getAsString() : null;
    }

    private String mac(long vmId, String nic) throws Exception {
        // get() throws NoSuchElementException when the VM has no NIC of that name.
        return read(vmId).getVmConfig().getNetworks().stream().filter(n -> n.getName().equals(nic)).findFirst().get().getMac();
    }

    private String volume(long vmId, String disk) throws Exception {
        // The volume id is the part before the first comma, e.g. "local:101/vm-101-disk-0.raw"
        // from the restored scsi0 value checked below.
        return value(vmId, disk).split(",")[0];
    }

    private ProxmoxBackup.Vm.Config backup() throws Exception {
        // Runs Vm.backup into a new ticket and parses the stored bytes back, so tests restore from
        // the config as it is serialized.
        Vm.OperationTicket ticket = new Vm.OperationTicket();
        Vm.backup(read(100), service.getFirewallConfig(NODE, "100"), ticket);
        return ProxmoxBackup.Vm.parseFrom(ticket.getVmConfig()).getConfig();
    }

    /**
     * The lock is free when it can be taken again at once.
     */
    private void assertTransporterUnlocked() {
        // If another thread still held the lock, lock() would block and the two-second limit would
        // fail the test.
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> transporter.getLock().lock());
        transporter.getLock().unlock();
    }

    @Test
    void backupStoresTheConfigWithTheFreezeFlagTheFirewallAndTheNics() throws Exception {
        // With the manual-freeze flag set, backup writes freeze=1 into both the stored JSON and
        // the config object it was given, but not into the VM on the host.
        Vm.OperationTicket ticket = new Vm.OperationTicket().setSourceIsFrozenByManually(true);
        GetVirtualMachineConfigResponse vm = read(100);

        assertTrue(Vm.backup(vm, service.getFirewallConfig(NODE, "100"), ticket));

        ProxmoxBackup.Vm.Config config = ProxmoxBackup.Vm.parseFrom(ticket.getVmConfig()).getConfig();
        JsonObject json = JsonUtils.fromJson(config.getJsonData(), JsonObject.class);
        assertEquals("1", json.get("freeze").getAsString());
        assertEquals("1", vm.getVmConfig().getFreeze());
        assertEquals(value(100, "scsi0"), json.get("scsi0").getAsString());
        assertNull(value(100, "freeze"), "the VM on the host keeps its config");
        JsonArray ipSets = JsonUtils.fromJson(config.getFirewallIpset(), JsonArray.class);
        // The IP set's entries are kept as a JSON string in its detail field, not as a nested
        // array.
        assertEquals("[{\"cidr\":\"10.0.0.0/24\"}]", ipSets.get(0).getAsJsonObject().get("detail").getAsString());
        assertEquals(2, JsonUtils.fromJson(config.getFirewallRules(), JsonArray.class).size());
        // One NIC ticket per NIC in config order, each carrying that NIC's MAC.
        assertEquals(List.of("net0", "net1"), ticket.getNicsTickets().stream().map(Vm.NicTicket::getLabel).toList());
        assertEquals(mac(100, "net0"), ticket.getNicsTickets().get(0).getMac());
    }

    @Test
    void resolvesDiskPathsAndCapacitiesOfTheMappedDisks() throws Exception {
        // Adds a disk on the directory storage, so both storage types are resolved.
        service.updateVirtualMachine(NODE, "100", json("{'scsi1':'local:1'}"));
        GetVirtualMachineConfigResponse vm = read(100);
        String scsi0 = volume(100, "scsi0");
        String scsi1 = volume(100, "scsi1");
        HashMap<String, DiskState> disks = new HashMap<>();

        // The keys here are volume ids; efidisk0 is mapped to false, so the result holds only
        // scsi0 and scsi1, keyed by label.
        Vm.resolveLabeledDisks(service, vm, disks, Map.of(scsi0, true, scsi1, true, volume(100, "efidisk0"), false), NODE);

        assertEquals(List.of("scsi0", "scsi1"), disks.keySet().stream().sorted().toList());
        DiskState lvm = disks.get("scsi0");
        // An LVM-thin disk resolves to its device-mapper path, with each hyphen doubled: pve-data
        // becomes pve--data and vm-100-disk-0 becomes vm--100--disk--0.
        assertEquals("/dev/mapper/pve--data-vm--100--disk--0", lvm.getSourceBase());
        // 8L << 30 = 8589934592 bytes, the 8 GiB given by "local-lvm:8".
        assertEquals(8L << 30, lvm.getCapacity());
        assertEquals("drive-scsi0", lvm.getDriveLabel());
        assertEquals(scsi0, lvm.getSourceDiskUuid());
        // The block device needs no NBD mount and isSupportCbt is true, while the qcow2 file on
        // dir storage does need NBD.
        assertFalse(lvm.shouldMountNbd());
        assertTrue(lvm.isSupportCbt());
        assertEquals("/var/lib/vz/images/100/vm-100-disk-0.qcow2", disks.get("scsi1").getSourceBase());
        assertTrue(disks.get("scsi1").shouldMountNbd());

        // resolveDisks builds tickets only for disks in the ticket's disk map, here scsi1, giving
        // it capacity 1L << 30 = 1073741824 and the file as its latest file name.
        Vm.OperationTicket ticket = new Vm.OperationTicket().setDisksMap(Map.of(scsi1, "local"));
        Vm.resolveDisks(ticket, vm, service, NODE);
        assertEquals(1, ticket.getDisksTickets().size());
        assertEquals(1L << 30, ticket.getDiskTicket(scsi1).getCapacity());
        assertEquals("/var/lib/vz/images/100/vm-100-disk-0.qcow2", ticket.getDiskTicket(scsi1).getLatestFileName());
    }

    @Test
    void diskOnAStorageTypeWithoutPathRulesFailsWithGetDiskPathFailed() throws Exception {
        // pbs storage has no path rule, so building the path fails with a Proxmox reason.
        service.addStorage(JsonUtils.fromJson(json("{'storage':'backup','type':'pbs'}"), Storage.class));
        service.updateVirtualMachine(NODE, "100", json("{'scsi1':'backup:1'}"));
        VirtualDisk disk = read(100).getVmConfig().getDisks().stream().filter(d -> d.getName().equals("scsi1")).findFirst().get();

        ProxmoxActionException ex = assertThrows(ProxmoxActionException.class, () -> Vm.buildDiskPath(disk, service, NODE));

        assertEquals(ProxmoxFailureReason.GET_DISK_PATH_FAILED, ex.getProxmoxReason());
    }

    @Test
    void createVmRestoresTheBackedUpVmWithItsDisksNicsProtectionAndFirewall() throws Exception {
        String mac = mac(100, "net0");
        // For a restore the disk map is keyed by label and maps each disk to a target storage; the
        // NIC map is keyed by MAC, and net1's MAC is not in it, so net1 is not restored.
        Vm.OperationTicket ticket = new Vm.OperationTicket().setName("web restored").setNodeId(NODE)
                .setDisksMap(Map.of("scsi0", "local", "efidisk0", "local-lvm")).setNicsMap(Map.of(mac, "vmbr1"))
                .setVlanSpecs(Map.of(mac, new ProxmoxNicVlanSpec(ProxmoxNicVlanSpec.Mode.SET, 20)));
        // Only efidisk0 gets a capacity: 4L << 20 = 4 MiB becomes size=4M, while scsi0's size=8G
        // comes from the backed-up config.
        ticket.setDisksTickets(new HashMap<>(Map.of("scsi0", new Vm.DiskTicket().setLabel("scsi0"),
                "efidisk0", new Vm.DiskTicket().setLabel("efidisk0").setCapacity(4L << 20))));

        GetVirtualMachineConfigResponse restored = Vm.createVm(ticket, backup(), service, transporter, false);

        // The new VM takes id 101, and the space in its name becomes a hyphen: "web restored" is
        // stored as "web-restored".
        assertEquals(101L, restored.getVmConfig().getVmId());
        assertEquals("web-restored", value(101, "name"));
        assertEquals("host,flags=+md-clear;+pcid", value(101, "cpu"));
        // On dir storage the restored disk becomes a raw file under 101/ and keeps
        // cache=writeback; replicate below makes a qcow2 file instead.
        assertEquals("local:101/vm-101-disk-0.raw,cache=writeback,size=8G", value(101, "scsi0"));
        assertEquals("local-lvm:vm-101-disk-0,efitype=4m,pre-enrolled-keys=1,size=4M", value(101, "efidisk0"));
        assertEquals("none,media=cdrom", value(101, "ide2"));
        // net0 keeps its MAC and firewall flag, moves to vmbr1, and the SET spec turns tag=10 into
        // tag=20.
        assertEquals("virtio=" + mac + ",bridge=vmbr1,firewall=1,tag=20", value(101, "net0"));
        assertNull(value(101, "net1"));
        assertEquals("1", value(101, "protection"));
        // smbios1 keeps the manufacturer but gets a uuid different from the source's.
        assertTrue(value(101, "smbios1").startsWith("manufacturer=acme,uuid="));
        assertNotEquals(value(100, "smbios1"), value(101, "smbios1"));
        assertEquals(service.getFirewallConfig(NODE, "100").getIpSet(), service.getFirewallConfig(NODE, "101").getIpSet());
        assertEquals(service.getFirewallConfig(NODE, "100").getRules(), service.getFirewallConfig(NODE, "101").getRules());
        assertEquals(service.getFirewallConfig(NODE, "100").getOptions(), service.getFirewallConfig(NODE, "101").getOptions());
        assertTransporterUnlocked();
    }

    @Test
    void createVmReportsTheReasonOfTheFailedProtectionCall() throws Exception {
        // Only the protection call fails, returning 403 with a body that the test expects as the
        // cause message.
        service = cluster(new ProxmoxService() {
            @Override
            public synchronized ProxmoxHttpResponse setVmProtectionMode(VirtualMachineRequest request, int mode) {
                return new ProxmoxHttpResponse(403, "Permission check failed (VM.Config.Options)");
            }
        });
        Vm.OperationTicket ticket = new Vm.OperationTicket().setName("web").setNodeId(NODE)
                .setDisksMap(Map.of("scsi0", "local-lvm", "efidisk0", "local-lvm")).setNicsMap(Map.of());
        ticket.setDisksTickets(new HashMap<>(Map.of("scsi0", new Vm.DiskTicket().setLabel("scsi0"),
                "efidisk0", new Vm.DiskTicket().setLabel("efidisk0"))));

        ProxmoxActionException ex = assertThrows(ProxmoxActionException.class,
                () -> Vm.createVm(ticket, backup(), service, transporter));

        assertEquals(ProxmoxFailureReason.VM_CREATION_FAILED, ex.getProxmoxReason());
        assertEquals("Permission check failed (VM.Config.Options)", ex.getCause().getMessage());
        // The lock is released even though creation failed.
        assertTransporterUnlocked();
    }

    @Test
    void replicateCreatesTheReplicaAndThenUpdatesOnlyWhatChanged() throws Exception {
        // The disk map is keyed by volume id and is a mutable HashMap because a new disk is added
        // to it before the second run.
        Vm.OperationTicket ticket = new Vm.OperationTicket().setName("web-replica").setNodeId(NODE)
                .setDisksMap(new HashMap<>(Map.of(volume(100, "scsi0"), "local", volume(100, "efidisk0"), "local-lvm")))
                .setNicsMap(Map.of(mac(100, "net0"), "vmbr1", mac(100, "net1"), "vmbr1"));

        Vm.replicate(ticket, read(100).getVmConfig(), service, transporter);

        // On dir storage the replica disk is a qcow2 file, and the replica has onboot set to 0.
        assertEquals("local:101/vm-101-disk-0.qcow2,cache=writeback,size=8G", value(101, "scsi0"));
        assertEquals("0", value(101, "onboot"));
        assertTrue(value(101, "net1").contains("bridge=vmbr1"));

        // Between the runs the source gains scsi1 on local-lvm and loses net1.
        service.updateVirtualMachine(NODE, "100", json("{'scsi1':'local-lvm:2'}"));
        service.removeNetworkFromVm(removal("net1"));
        ticket.getDisksMap().put(volume(100, "scsi1"), "local-lvm");
        // Pointing the ticket at VM 101 makes the second replicate update that replica instead of
        // creating a new one.
        ticket.setVm(new VirtualMachine(101L));

        Vm.replicate(ticket, read(100).getVmConfig(), service, transporter);

        // scsi0 is unchanged, the new disk arrives as vm-101-disk-1 with size=2G, net1 is dropped,
        // and no old disk is left as unused0.
        assertEquals("local:101/vm-101-disk-0.qcow2,cache=writeback,size=8G", value(101, "scsi0"));
        assertEquals("local-lvm:vm-101-disk-1,size=2G", value(101, "scsi1"));
        assertNull(value(101, "net1"));
        assertNull(value(101, "unused0"));
        assertTransporterUnlocked();
    }

    private static NetworkRequest removal(String nic) {
        NetworkRequest request = new NetworkRequest();
        request.setNode(NODE);
        request.setVmId("100");
        request.setNetworkProtocol(nic);
        return request;
    }

    @Test
    void replicateFromBackupCreatesTheReplicaAndThenUpdatesIt() throws Exception {
        // Unlike replicate, this disk map is keyed by label, as with createVm.
        Vm.OperationTicket ticket = new Vm.OperationTicket().setName("web-dr").setNodeId(NODE)
                .setDisksMap(Map.of("scsi0", "local-lvm", "efidisk0", "local-lvm"))
                .setNicsMap(Map.of(mac(100, "net0"), "vmbr1", mac(100, "net1"), "vmbr1"));
        ProxmoxBackup.Vm.Config backup = backup();

        Vm.replicateFromBackup(ticket, backup, service, transporter);

        String scsi0 = value(101, "scsi0");
        assertEquals("local-lvm:vm-101-disk-1,cache=writeback,size=8G", scsi0);
        assertEquals("0", value(101, "onboot"));

        // The second run targets VM 101 with a new name: the name changes, scsi0 keeps the same
        // volume and no disk is left as unused0.
        ticket.setName("web-dr2").setVm(new VirtualMachine(101L));
        Vm.replicateFromBackup(ticket, backup, service, transporter);

        assertEquals("web-dr2", value(101, "name"));
        assertEquals(scsi0, value(101, "scsi0"));
        assertNull(value(101, "unused0"));
        assertTransporterUnlocked();
    }

    @Test
    void restoreAndReplicateFromACorruptBackupFailAndReleaseTheTransporter() throws Exception {
        // The JSON data is cut off after "cores", so it cannot be parsed.
        ProxmoxBackup.Vm.Config corrupt = backup().toBuilder().setJsonData("{\"cores\": ").build();
        Vm.OperationTicket ticket = new Vm.OperationTicket().setName("web").setNodeId(NODE)
                .setDisksMap(Map.of()).setNicsMap(Map.of());

        // Each entry point fails with a Proxmox exception and still releases the transporter lock.
        assertThrows(ProxmoxActionException.class, () -> Vm.createVm(ticket, corrupt, service, transporter, false));
        assertTransporterUnlocked();
        assertThrows(ProxmoxActionException.class, () -> Vm.createVm(ticket, corrupt, service, transporter));
        assertTransporterUnlocked();
        assertThrows(ProxmoxActionException.class, () -> Vm.replicateFromBackup(ticket, corrupt, service, transporter));
        assertTransporterUnlocked();
    }

    @Test
    void reconfigRenamesTheVmAndRemapsItsNic() throws Exception {
        String mac = mac(100, "net0");
        Vm.OperationTicket ticket = new Vm.OperationTicket().setName("web-recovered").setNodeId(NODE)
                .setNicsMap(Map.of(mac, "vmbr2"))
                .setVlanSpecs(Map.of(mac, new ProxmoxNicVlanSpec(ProxmoxNicVlanSpec.Mode.UNTAGGED, null)));

        assertTrue(Vm.reconfig("100", ticket, service));

        assertEquals("web-recovered", value(100, "name"));
        // net0 moves to vmbr2 and the UNTAGGED spec removes its tag; net1, missing from the NIC
        // map, stays on vmbr0 instead of being dropped as in createVm.
        assertEquals("virtio=" + mac + ",bridge=vmbr2,firewall=1", value(100, "net0"));
        assertTrue(value(100, "net1").contains("bridge=vmbr0"));
    }

    @Test
    void reconfigFailsOnABadArgumentAVlanSpecThatCannotBeMetAndAMissingVm() throws Exception {
        String mac = mac(100, "net0");
        // VLAN 5000 lies outside 1 to 4094, the ids IEEE 802.1Q allows.
        Vm.OperationTicket ticket = new Vm.OperationTicket().setName("web").setNodeId(NODE).setNicsMap(Map.of(mac, "vmbr2"))
                .setVlanSpecs(Map.of(mac, new ProxmoxNicVlanSpec(ProxmoxNicVlanSpec.Mode.SET, 5000)));

        // An empty VM id is rejected as an invalid argument.
        assertEquals(ActionException.FailureReason.INVALID_ARGUMENT,
                assertThrows(ActionException.class, () -> Vm.reconfig("", ticket, service)).getReason());
        assertEquals(ProxmoxFailureReason.VM_UPDATE_FAILED,
                assertThrows(ProxmoxActionException.class, () -> Vm.reconfig("100", ticket, service)).getProxmoxReason());
        // A missing VM fails with the same reason as the bad VLAN, and none of the failures
        // changes net0.
        assertEquals(ProxmoxFailureReason.VM_UPDATE_FAILED,
                assertThrows(ProxmoxActionException.class, () -> Vm.reconfig("999", ticket, service)).getProxmoxReason());
        assertTrue(value(100, "net0").contains("bridge=vmbr0"));
    }

    @Test
    void powerFreezeAndLockGiveTheirOutcomes() throws Exception {
        TaskOutcome on = Vm.powerOnVmWithOutcome(service, NODE, "100");
        assertEquals(TaskOutcome.STATE.SUCCEEDED, on.getState());
        // A successful start returns its task id.
        assertTrue(on.getUpId().startsWith("UPID:pve:"));
        assertTrue(Vm.isRunning(read(100).getVmConfig()));

        TaskOutcome again = Vm.powerOnVmWithOutcome(service, NODE, "100");
        // Starting the VM again fails with the task's own reason.
        assertEquals(TaskOutcome.STATE.FAILED, again.getState());
        assertEquals("VM 100 already running", again.getReason());

        // Freezing is accepted without a task id.
        assertEquals(TaskOutcome.STATE.ACCEPTED_WITHOUT_TASK_ID, Vm.freezeVmWithOutcome(service, NODE, "100").getState());
        assertTrue(Vm.lockVmForBackup(service, NODE, "100"));
        VirtualMachineConfig locked = read(100).getVmConfig();
        assertTrue(Vm.isFrozen(locked));
        assertTrue(Vm.isLockedForBackup(locked));

        TaskOutcome relock = Vm.lockVmForBackupWithOutcome(service, NODE, "100");
        // A second backup lock is rejected with its reason, and power-off fails while the VM is
        // locked.
        assertEquals(TaskOutcome.STATE.REJECTED, relock.getState());
        assertEquals("VM is locked (backup)", relock.getReason());
        assertFalse(Vm.powerOffVm(service, NODE, "100"));

        // Unlocking and unfreezing come before a power-off that succeeds.
        assertTrue(Vm.unlockVm(service, NODE, "100"));
        assertTrue(Vm.unFreezeVm(service, NODE, "100"));
        assertTrue(Vm.powerOffVm(service, NODE, "100"));
        VirtualMachineConfig stopped = read(100).getVmConfig();
        assertTrue(Vm.isStopped(stopped.getStatus()));
        assertFalse(Vm.isFrozen(stopped) || Vm.isLockedForBackup(stopped));

        TaskOutcome missing = Vm.powerOnVmWithOutcome(service, NODE, "999");
        // An unknown VM is rejected with a reason naming its missing config file.
        assertEquals(TaskOutcome.STATE.REJECTED, missing.getState());
        assertTrue(missing.getReason().contains("999.conf' does not exist"));
    }

    @Test
    void runTaskReportsATimeoutAndAnUnknownOutcome() throws Exception {
        ProxmoxService host = new ProxmoxService() {
            @Override
            public synchronized TaskStatus getTaskStatus(String node, String upId) {
                // The status stays running for UPIDs ending in "running"; any other task is
                // stopped with a blank exit status.
                return new TaskStatus(upId.endsWith("running") ? "running" : "stopped", " ");
            }
        };

        TaskOutcome running = Vm.runTask(host, NODE, new TaskResponse(true, "UPID:running", null), true, 2, 0, 3);
        TaskOutcome unknown = Vm.runTask(host, NODE, new TaskResponse(true, "UPID:stopped", null), true, 2, 0, 3);

        // A task that never leaves running times out and is not a success; a stopped task with a
        // blank exit status gives UNAVAILABLE.
        assertEquals(TaskOutcome.STATE.TIMED_OUT, running.getState());
        assertFalse(running.isSuccess());
        assertEquals(TaskOutcome.STATE.UNAVAILABLE, unknown.getState());
    }

    @Test
    void snapshotIsTakenAndRolledBackAndAFailedRollbackCarriesTheTaskLog() throws Exception {
        assertTrue(Vm.createVmSnapshot(service, NODE, "100", json("{'snapname':'before'}")));
        // A second snapshot with the same name fails.
        assertFalse(Vm.createVmSnapshot(service, NODE, "100", json("{'snapname':'before'}")));
        service.updateVirtualMachine(NODE, "100", json("{'name':'changed'}"));

        // Rolling back restores the name the VM had when the snapshot was taken.
        assertTrue(Vm.rollbackVmToSnapshot(service, NODE, "100", "before", null));
        assertEquals("web", value(100, "name"));

        ProxmoxActionException ex = assertThrows(ProxmoxActionException.class,
                () -> Vm.rollbackVmToSnapshotOrThrow(service, NODE, "100", "nope", null));
        assertEquals(ProxmoxFailureReason.SNAPSHOT_REVERT_FAILED, ex.getProxmoxReason());
        // The hint joins the error message and the task log line with a newline.
        assertEquals("snapshot 'nope' does not exist\nTASK ERROR: snapshot 'nope' does not exist", ex.getHint());
    }

    @Test
    void stateChecksReadStatusTemplateAndLock() throws Exception {
        VirtualMachineConfig vm = read(100).getVmConfig();
        assertFalse(Vm.isRunning(vm) || Vm.isVmTemplate(vm) || Vm.isLockedForRollback(vm));
        // Status strings match in any case, and null is neither running nor stopped.
        assertTrue(Vm.isRunning("RUNNING") && Vm.isStopped("Stopped"));
        assertFalse(Vm.isRunning((String) null) || Vm.isStopped(null));

        // Setting template and a rollback lock turns those two checks true but not the backup-lock
        // check.
        service.updateVirtualMachine(NODE, "100", json("{'template':1,'lock':'rollback'}"));
        VirtualMachineConfig template = read(100).getVmConfig();
        assertTrue(Vm.isVmTemplate(template) && Vm.isLockedForRollback(template));
        assertFalse(Vm.isLockedForBackup(template));
    }

    @Test
    void presenceIsConfirmedOnlyForTheRecordedVmOnItsNode() throws Exception {
        // The recorded value has the form vmid:uuid, which the split below relies on.
        String recorded = read(100).getVmConfig().getUuid();

        assertEquals(Vm.VmPresence.PRESENT, Vm.probeVmPresence(recorded, NODE, service));
        assertTrue(Vm.isConfirmedVm(recorded, NODE, service));
        // The same uuid under another VM id, or the right VM on another node, gives UNKNOWN rather
        // than PRESENT.
        assertEquals(Vm.VmPresence.UNKNOWN, Vm.probeVmPresence("999:" + recorded.split(":")[1], NODE, service));
        assertEquals(Vm.VmPresence.UNKNOWN, Vm.probeVmPresence(recorded, "other", service));
        // A different uuid, or an id with no uuid part, is not confirmed.
        assertFalse(Vm.isConfirmedVm("100:00000000-0000-0000-0000-000000000000", NODE, service));
        assertFalse(Vm.isConfirmedVm("100", NODE, service));
    }
}
