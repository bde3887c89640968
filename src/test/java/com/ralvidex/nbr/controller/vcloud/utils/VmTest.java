/*
 * Exercises the static helpers of Vm against an in-memory vCenter that setUp rebuilds before each
 * test. It holds a datacenter, a cluster with host esx1, a VMFS datastore ds1, an NFS datastore
 * nfs1, and the VM web01 from sourceConfig together with its nvram file. Backup turns the VM's
 * config into a VcloudBackup.Vm message kept as bytes on an OperationTicket, along with disk, NIC
 * and file tickets; restore builds a new VM from such a message. Other tests cover reconfig,
 * power, destroy, snapshot lookup and revert, the SAN and hot-add checks, and flash-boot and
 * encryption detection. The private helpers at the end build the source VM's devices and options.
 */
package com.ralvidex.nbr.controller.vcloud.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.vcloud.backup.remote.protocol.VcloudBackup;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException;
import com.ralvidex.nbr.controller.vcloud.state.DiskState;
import com.vmware.vcenter.InMemoryVcenter;
import com.vmware.vim25.CryptoKeyId;
import com.vmware.vim25.Description;
import com.vmware.vim25.HostCpuInfo;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostScsiTopology;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyLun;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.VAppPropertyInfo;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualCdromIsoBackingInfo;
import com.vmware.vim25.VirtualCdromRemotePassthroughBackingInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualMachineVideoCard;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.VirtualVmxnet3;
import com.vmware.vim25.VmConfigInfo;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.VvolDatastoreInfo;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

class VmTest {

    /**
     * The L forces long arithmetic. 1024*1024*1024 is 1073741824 and still fits an int, but 100 *
     * GB is 107374182400 and would overflow as an int.
     */
    private static final long GB = 1024L * 1024 * 1024;
    /**
     * BASE is the parent file of Hard disk 1 and DELTA is its current child file. Disk tickets are
     * keyed by BASE, while the backed-up device names DELTA.
     */
    private static final String BASE = "[ds1] web01/web01.vmdk";
    private static final String DELTA = "[ds1] web01/web01-000001.vmdk";
    /**
     * setUp writes these bytes beside the VMX, and they are expected back byte for byte from
     * resolveRelatedFiles and from restore.
     */
    private static final byte[] NVRAM = "nvram v1".getBytes(StandardCharsets.UTF_8);

    private InMemoryVcenter vcenter;
    private VcloudService service;
    private ManagedObjectReference cluster;
    private ManagedObjectReference host;
    private ManagedObjectReference pool;
    private ManagedObjectReference ds1;
    private ManagedObjectReference nfs;
    private ManagedObjectReference vm;

    @BeforeEach
    void setUp() throws Exception {
        // The version given here is what backup records as the ticket's API version.
        vcenter = new InMemoryVcenter("6.7");
        service = new VcloudService(vcenter.connect());
        // The name must be escaped in the query of the datastore file URLs.
        ManagedObjectReference dc = vcenter.datacenter("R&D");
        cluster = vcenter.cluster(dc, "cluster1");
        host = vcenter.host(cluster, "esx1", 4);
        // The cluster's resource pool holds the source VM and is also the pool that restore is
        // told to use.
        pool = (ManagedObjectReference) vcenter.get(cluster, "resourcePool");
        // ds1 (100 GB) and nfs1 (50 GB) hold the source disks. Later tests add larger VMFS
        // datastores to check which one restore and createDatastoreHolder pick.
        ds1 = vcenter.datastore("ds1", "VMFS", 100 * GB, cluster);
        nfs = vcenter.datastore("nfs1", "NFS", 50 * GB, cluster);
        vm = vcenter.vm(pool, host, sourceConfig());
        // The source's nvram option names web01.nvram, so the file sits in the VM folder on ds1.
        vcenter.putFile("[ds1] web01/web01.nvram", NVRAM);
    }

    @AfterEach
    void tearDown() {
        vcenter.close();
    }

    @Test
    void backupStoresConfigOptionsAndDevicesWithStableDiskUuids() throws Exception {
        Vm.OperationTicket ticket = new Vm.OperationTicket();
        // Backup reads the VM through the ticket, so the VM has to be set on the ticket before the
        // call.
        ticket.setVm(Vm.newObject(vm.getVal(), service));

        assertTrue(Vm.backup(snapshot("backup"), ticket, service));

        VcloudBackup.Vm backup = VcloudBackup.Vm.parseFrom(ticket.getVmConfig());
        assertEquals("6.7", ticket.getApiVersion());
        assertEquals("web01", backup.getConfig().getName());
        assertEquals(4, backup.getConfig().getNumCpus());
        assertEquals(2, backup.getConfig().getNumCoresPerSocket());
        assertEquals("vmx-13", backup.getConfig().getVersion());
        assertTrue(backup.getConfig().getVAppConfig().toStringUtf8().contains("appliance.ip"));
        List<String> options = backup.getExtraOptionList().stream().map(VcloudBackup.Vm.ExtraOption::getName)
                .collect(Collectors.toList());
        // Of the five vmx options on the source, ralvidex.uuid is dropped and the other four keep
        // their order.
        assertEquals(List.of("nvram", "ctkEnabled", "sched.swap.derivedName", "uuid.action"), options);
        // Nine devices are kept: the controller, all three disks including the independent one,
        // three NICs, the video card and the CD-ROM.
        assertEquals(9, backup.getDevicesCount());
        VcloudBackup.Vm.Device disk = backup.getDevices(1);
        assertEquals(VirtualDisk.class.getName(), disk.getType());
        assertEquals("Hard disk 1", disk.getDeviceInfo().getLabel());
        assertEquals(10 * GB, disk.getCapacityInBytes());
        // The device keeps its current delta file as the file name, while its disk uuid comes from
        // the ticket stored under the base file name.
        assertEquals(DELTA, disk.getBacking().getFileName());
        assertEquals(ticket.getDisksTickets().get(BASE).getUuid(), disk.getBacking().getDiskUuid());
        assertEquals("noSharing", backup.getDevices(0).getSharedBus());
        assertEquals(3, ticket.getNicsTickets().size());
        assertEquals("00:50:56:aa:bb:01", ticket.getNicsTickets().get(0).getMac());

        // A base disk renamed since keeps its uuid: the ticket is found by the base file's uuid.
        Vm.DiskTicket first = ticket.getDisksTickets().remove(BASE);
        // The ticket is moved to a key and base file name that no longer match the disk, as a
        // rename would leave them.
        first.setBaseFileName("[ds1] old/web01.vmdk");
        ticket.getDisksTickets().put("[ds1] old/web01.vmdk", first);
        Vm.backup(snapshot("again"), ticket, service);
        // The same ticket object is updated in place with the current base file name, and the
        // device in the new backup carries its uuid.
        assertEquals(BASE, first.getBaseFileName());
        assertEquals(first.getUuid(), VcloudBackup.Vm.parseFrom(ticket.getVmConfig()).getDevices(1).getBacking()
                .getDiskUuid());
    }

    @Test
    void resolveRelatedFilesAttachesContentOnlyWhenNewOrChanged() throws Exception {
        Vm.OperationTicket ticket = new Vm.OperationTicket();
        ticket.setVm(Vm.newObject(vm.getVal(), service));
        VirtualMachineSnapshot snapshot = snapshot("backup");

        // On a first run no hash is known, so the content is attached and the label is the file's
        // own name.
        Vm.resolveRelatedFiles(snapshot, ticket, service, false);
        Vm.FileTicket nvram = ticket.getFiles().get("nvram");
        assertEquals("web01.nvram", nvram.getLabel());
        assertArrayEquals(NVRAM, nvram.getContent().toByteArray());

        // The next run knows the hash: the unchanged file is not attached again, a changed one is.
        ticket.getFiles().put("nvram", new Vm.FileTicket("nvram").setHash(nvram.getHashNew()));
        // Each pass gets a fresh FileTicket that carries only the earlier hash, so any content
        // seen afterwards was attached by this call.
        Vm.resolveRelatedFiles(snapshot, ticket, service, false);
        assertNull(ticket.getFiles().get("nvram").getContent());
        // Changing the file makes its hash differ from the stored one, so its content is attached
        // again.
        vcenter.putFile("[ds1] web01/web01.nvram", "nvram v2".getBytes(StandardCharsets.UTF_8));
        // The stored hash is still the one from the first run, taken of the old content.
        ticket.getFiles().put("nvram", new Vm.FileTicket("nvram").setHash(nvram.getHashNew()));
        Vm.resolveRelatedFiles(snapshot, ticket, service, false);
        assertEquals("nvram v2", ticket.getFiles().get("nvram").getContent().toStringUtf8());
    }

    @Test
    void uploadFilesPutsFilesBesideAVmxWithoutFolder() throws Exception {
        VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) vcenter.get(vm, "config");
        // A VMX at the datastore root has no folder part, so the nvram file has to go straight
        // under [ds1].
        config.getFiles().setVmPathName("[ds1] web01.vmx");
        vcenter.set(vm, "config", config);
        Map<String, Vm.FileTicket> files = Map.of("nvram",
                new Vm.FileTicket("nvram").setLabel("web01.nvram").setContent(ByteString.copyFromUtf8("root")));

        // The file name comes from the ticket's label, placed in the directory of the VMX.
        Vm.uploadFiles(Vm.newObject(vm.getVal(), service), files, service);

        assertEquals("root", new String(vcenter.getFile("[ds1] web01.nvram"), StandardCharsets.UTF_8));
    }

    @Test
    void resolveDisksLabeledDisksAndNicsSkipIndependentDisksAndFlagNfs() throws Exception {
        VirtualMachineSnapshot snapshot = snapshot("backup");
        Vm.OperationTicket ticket = new Vm.OperationTicket();
        // The keys are device keys written as strings. The map names all three disks, yet only two
        // of them get tickets.
        ticket.setDisksMap(Map.of("2000", "a", "2001", "b", "2002", "c"));

        Vm.resolveDisks(snapshot, ticket);

        // Hard disk 3 is independent_persistent, so it gets no ticket even though the map names
        // it.
        assertEquals(2, ticket.getDisksTickets().size());
        Vm.DiskTicket disk = ticket.getDisksTickets().get(BASE);
        assertEquals(DELTA, disk.getLatestFileName());
        assertEquals("Hard disk 1", disk.getLabel());
        assertEquals(2000, disk.getDeviceKey());
        assertEquals("52 aa/7", disk.getChangeId());
        assertEquals(10 * GB, disk.getCapacity());
        // The base file uuid expected here is the one on the delta backing, which is the disk's
        // current file.
        assertEquals("6000C29-delta", disk.getBaseFileUuid());
        // Initial CBT is skipped only for the disk on the NFS datastore, not for the one on VMFS.
        assertFalse(disk.shouldSkipInitialCbt());
        assertTrue(ticket.getDisksTickets().get("[nfs1] web01/web01_1.vmdk").shouldSkipInitialCbt());

        HashMap<String, DiskState> states = new HashMap<>();
        // Disk states are keyed by label, and they also leave out the independent disk.
        Vm.resolveLabeledDisks(snapshot, states);
        assertEquals(2, states.size());
        assertEquals(BASE, states.get("Hard disk 1").getSourceBase());
        assertEquals(DELTA, states.get("Hard disk 1").getSourceCurrent());
        assertEquals(2000, states.get("Hard disk 1").getDeviceKey());

        Vm.enumNics(snapshot, ticket);
        assertEquals("Network adapter 1", ticket.getNicsTickets().get(0).getLabel());
    }

    @Test
    void restoreCreatesTheVmOnThePolicysFreestDatastoreWithDevicesCpusOptionsAndFiles() throws Exception {
        // ds2 has 300 GB and ds3 has 900 GB, but only ds1 and ds2 are in the Gold policy. The
        // freest allowed datastore is therefore ds2, not the larger ds3.
        ManagedObjectReference ds2 = vcenter.datastore("ds2", "VMFS", 300 * GB, cluster);
        vcenter.datastore("ds3", "VMFS", 900 * GB, cluster);
        vcenter.profile("Gold", ds1, ds2);
        Vm.OperationTicket ticket = new Vm.OperationTicket();
        VcloudBackup.Vm backup = backupForRestore(ticket, "Gold");
        ManagedObjectReference portgroup = vcenter.portgroup(vcenter.distributedSwitch("dvs1"), "pg-prod");
        // Only the first NIC's MAC is mapped, to a distributed port group; the other two MACs are
        // absent from the map.
        ticket.getNicsMap().put("00:50:56:aa:bb:01", portgroup.getVal());

        ManagedObjectReference restored = Vm.restore(Vm.VM_VERSION_13, backup, ticket, service);

        VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) vcenter.get(restored, "config");
        // The requested name is kept as a prefix, followed by a suffix in parentheses.
        assertTrue(config.getName().startsWith("web01-restored ("));
        assertTrue(config.getFiles().getVmPathName().startsWith("[ds2] "));
        assertEquals(4, config.getHardware().getNumCPU());
        assertEquals(4096, config.getHardware().getMemoryMB());
        assertEquals("appliance.ip", config.getVAppConfig().getProperty()[0].getId());
        Map<String, Object> options = Arrays.stream(config.getExtraConfig())
                .collect(Collectors.toMap(OptionValue::getKey, OptionValue::getValue));
        // The nvram option follows the new VM name, and uuid.action changes from keep on the
        // source to create. ralvidex.uuid, which backup dropped, is set again, and the swap path
        // option is not carried over.
        assertEquals("web01-restored.nvram", options.get("nvram"));
        assertEquals("create", options.get("uuid.action"));
        assertEquals("TRUE", options.get("ctkEnabled"));
        assertNotNull(options.get("ralvidex.uuid"));
        assertFalse(options.containsKey("sched.swap.derivedName"));
        List<String> types = Arrays.stream(config.getHardware().getDevice()).map(d -> d.getClass().getSimpleName())
                .collect(Collectors.toList());
        // Only one of the three backed-up disks is created, matching the single entry of the disks
        // map. All three NICs are kept.
        assertEquals(List.of("VirtualLsiLogicController", "VirtualDisk", "VirtualVmxnet3", "VirtualVmxnet3",
                "VirtualVmxnet3", "VirtualMachineVideoCard", "VirtualCdrom"), types);
        VirtualEthernetCard mapped = (VirtualEthernetCard) config.getHardware().getDevice()[2];
        assertEquals("00:50:56:aa:bb:01", mapped.getMacAddress());
        assertEquals(portgroup.getVal(), ((VirtualEthernetCardDistributedVirtualPortBackingInfo) mapped.getBacking())
                .getPort().getPortgroupKey());
        VirtualEthernetCard unmapped = (VirtualEthernetCard) config.getHardware().getDevice()[3];
        assertEquals("00:50:56:aa:bb:02", unmapped.getMacAddress());
        // A NIC with no mapping keeps its MAC, but its network backing's device name becomes none.
        assertEquals("none", ((VirtualEthernetCardNetworkBackingInfo) unmapped.getBacking()).getDeviceName());
        VirtualDisk disk = (VirtualDisk) config.getHardware().getDevice()[1];
        // substring(6) skips the six characters of "[ds2] " and stops at the first slash, so
        // "[ds2] f/x.vmx" gives "f".
        String folder = config.getFiles().getVmPathName().substring(6, config.getFiles().getVmPathName().indexOf('/'));
        // The base disk is created in the new VM's folder and named after that folder.
        assertEquals("[ds2] " + folder + "/" + folder + ".vmdk", ((VirtualDeviceFileBackingInfo) disk.getBacking())
                .getFileName());
        assertEquals(10 * GB, disk.getCapacityInBytes());
        // The source CD-ROM's ISO backing is replaced with a remote passthrough backing.
        assertTrue(config.getHardware().getDevice()[6].getBacking() instanceof VirtualCdromRemotePassthroughBackingInfo);
        // The nvram content from the ticket is written into the new folder under the name from the
        // new nvram option.
        assertArrayEquals(NVRAM, vcenter.getFile("[ds2] " + folder + "/web01-restored.nvram"));
        // The single disk ticket records where its base file was created and which datastore that
        // is.
        Vm.DiskTicket target = ticket.getDisksTickets().values().iterator().next();
        assertEquals("[ds2] " + folder + "/" + folder + ".vmdk", target.getTargetBaseFileName());
        assertEquals("ds2", target.extractTargetDatastoreName());
        // Here no event is posted; in the next test, a host with too few threads does post one.
        assertTrue(ticket.getEventListener().getPosted().isEmpty());
    }

    @Test
    void restoreKeepsOneCpuAndPostsTheEventWhenTheHostHasTooFew() throws Exception {
        // The host reports two CPU threads, fewer than the four vCPUs of the source.
        HostHardwareInfo hardware = new HostHardwareInfo();
        hardware.setCpuInfo(new HostCpuInfo());
        hardware.getCpuInfo().setNumCpuThreads((short) 2);
        vcenter.set(host, "hardware", hardware);
        // The storage policy "*" resolves through the default policy, which is set here on ds1
        // only.
        vcenter.defaultProfile(ds1, vcenter.profile("Default"));
        Vm.OperationTicket ticket = new Vm.OperationTicket();
        VcloudBackup.Vm backup = backupForRestore(ticket, "*");

        ManagedObjectReference restored = Vm.restore(Vm.VM_VERSION_13, backup, ticket, service);

        // Restore still goes ahead, with the VM reduced to a single CPU.
        assertEquals(1, ((VirtualMachineConfigInfo) vcenter.get(restored, "config")).getHardware().getNumCPU());
        assertEquals(NotificationService.ID.joex129, ticket.getEventListener().getPosted().get(0).getId());
    }

    @Test
    void createDatastoreHolderUsesTheDefaultPolicysFreestDatastoreForAny() throws Exception {
        // Both VMFS datastores get the default policy and nfs1 gets none, so the choice is between
        // ds1 at 100 GB and ds2 at 300 GB.
        ManagedObjectReference ds2 = vcenter.datastore("ds2", "VMFS", 300 * GB, cluster);
        String profile = vcenter.profile("vSAN Default");
        vcenter.defaultProfile(ds1, profile);
        vcenter.defaultProfile(ds2, profile);

        DatastoreHolder holder = Vm.createDatastoreHolder("*", service.newClusterObject(cluster.getVal()), service);

        // ds2 wins as the freest of the two, and the holder carries the policy's ID.
        assertEquals("ds2", holder.getDatastoreName());
        assertEquals(profile, holder.getSpbmProfile().getProfileId());
        // No policy named Silver exists, so the call ends in INTERNAL_ERROR.
        ActionException ex = assertThrows(ActionException.class,
                () -> Vm.createDatastoreHolder("Silver", service.newClusterObject(cluster.getVal()), service));
        assertEquals(ActionException.FailureReason.INTERNAL_ERROR, ex.getReason());
    }

    @Test
    void reconfigRenamesRemapsNicsAndGeneratesMacs() throws Exception {
        ManagedObjectReference dvs = vcenter.distributedSwitch("dvs1");
        ManagedObjectReference portgroup = vcenter.portgroup(dvs, "pg-prod");
        Map<String, String> mapping = new HashMap<>();
        mapping.put("00:50:56:aa:bb:01", portgroup.getVal());
        // A null value maps this MAC to no network.
        mapping.put("00:50:56:aa:bb:02", null);
        ManagedObjectReference backupNet = vcenter.network("Backup Net");
        mapping.put("00:50:56:aa:bb:03", backupNet.getVal());
        // the unmapped NIC is on a distributed port group
        VirtualMachineConfigInfo before = (VirtualMachineConfigInfo) vcenter.get(vm, "config");
        ((VirtualEthernetCard) device(before, 4001))
                .setBacking(new VirtualEthernetCardDistributedVirtualPortBackingInfo());
        // The edited config is written back so that the second NIC starts on a distributed port
        // before reconfig runs.
        vcenter.set(vm, "config", before);

        assertTrue(Vm.reconfig(vm.getVal(), "web/02", mapping, true, service, null));

        VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) vcenter.get(vm, "config");
        // The slash in the requested name web/02 is stored as %2f.
        assertEquals("web%2f02", config.getName());
        VirtualEthernetCard first = (VirtualEthernetCard) device(config, 4000);
        VirtualEthernetCardDistributedVirtualPortBackingInfo port =
                (VirtualEthernetCardDistributedVirtualPortBackingInfo) first.getBacking();
        assertEquals(portgroup.getVal(), port.getPort().getPortgroupKey());
        // A distributed port backing needs both the port group key and the switch's uuid; here the
        // uuid is read from the switch object.
        assertEquals(vcenter.get(dvs, "uuid"), port.getPort().getSwitchUuid());
        // The mapped NIC gets a new, non-empty MAC in place of its old one.
        assertNotEquals("00:50:56:aa:bb:01", first.getMacAddress());
        assertFalse(first.getMacAddress().isEmpty());
        VirtualEthernetCard second = (VirtualEthernetCard) device(config, 4001);
        // The NIC mapped to null, which sat on a distributed port, gets a network backing with
        // this fixed device name.
        assertEquals("4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5",
                ((VirtualEthernetCardNetworkBackingInfo) second.getBacking()).getDeviceName());
        VirtualEthernetCardNetworkBackingInfo third = (VirtualEthernetCardNetworkBackingInfo) device(config, 4002)
                .getBacking();
        assertEquals("Backup Net", third.getDeviceName());
        // A mapping to a standard network sets both the device name and the network reference.
        assertEquals(backupNet, third.getNetwork());
    }

    @Test
    void powerOnAndOffHonourTheStopTokenAndReportFaults() throws Exception {
        // A stop token that is already true ends powerOn with StoppedActionException and leaves
        // the VM powered off.
        assertThrows(StoppedActionException.class,
                () -> Vm.powerOn(Vm.newObject(vm.getVal(), service), service, () -> true));
        assertEquals(VirtualMachinePowerState.poweredOff, powerState(vm));

        assertTrue(Vm.powerOn(Vm.newObject(vm.getVal(), service), service, () -> false));
        assertEquals(VirtualMachinePowerState.poweredOn, powerState(vm));
        // Powering on a VM that is already on fails with GENERIC and the task name as hint; a null
        // stop token is accepted.
        VcloudActionException ex = assertThrows(VcloudActionException.class,
                () -> Vm.powerOn(Vm.newObject(vm.getVal(), service), service, null));
        assertEquals(VcloudActionException.VcloudFailureReason.GENERIC, ex.getVcloudReason());
        assertEquals("PowerOnVm", ex.getHint());

        assertTrue(Vm.powerOff(vm, true, service, null));
        assertEquals(VirtualMachinePowerState.poweredOff, powerState(vm));
    }

    @Test
    void destroyDeletesTheVmAndItsFiles() throws Exception {
        Vm.destroy(vm.getVal(), service, null);

        // Destroy removes the VM's files too, here its nvram file.
        assertFalse(vcenter.exists(vm));
        assertNull(vcenter.getFile("[ds1] web01/web01.nvram"));
    }

    @Test
    void findSnapshotPrefersTheShallowestMatchAndRevertRestoresIt() throws Exception {
        // Each new snapshot becomes a child of the current one: base, then x under base, then the
        // first dup under x at depth 3.
        ManagedObjectReference base = vcenter.snapshot(vm, "base");
        vcenter.snapshot(vm, "x");
        ManagedObjectReference deep = vcenter.snapshot(vm, "dup");
        // Reverting to base makes it current, so the next dup becomes a second child of base, at
        // depth 2.
        Vm.revert(vm.getVal(), "base", service, null);
        ManagedObjectReference shallow = vcenter.snapshot(vm, "dup");
        VirtualMachineConfigInfo changed = (VirtualMachineConfigInfo) vcenter.get(vm, "config");
        // The CPU count changes after the last snapshot, so reverting to x has to bring back the 4
        // CPUs captured with it.
        changed.getHardware().setNumCPU(2);
        vcenter.set(vm, "config", changed);

        // Of the two snapshots named dup, the shallower one is returned.
        assertEquals(shallow, Vm.findSnapshot(vm.getVal(), "dup", service).getSnapshot());
        VirtualMachineSnapshotTree[] tree = Vm.newObject(vm.getVal(), service).getSnapshot().getRootSnapshotList();
        // findByMor matches on the reference value, so it reaches the deeper dup that a lookup by
        // name passes over.
        assertEquals("dup", Vm.findByMor(tree, deep.getVal()).getName());
        assertEquals(base, Vm.findByMor(tree, base.getVal()).getSnapshot());
        // An unknown name gives null here, while revert throws SNAPSHOT_MISSING with the name as
        // hint.
        assertNull(Vm.findSnapshot(vm.getVal(), "missing", service));

        Vm.revert(vm.getVal(), "x", service, null);
        assertEquals(4, ((VirtualMachineConfigInfo) vcenter.get(vm, "config")).getHardware().getNumCPU());
        VcloudActionException ex = assertThrows(VcloudActionException.class,
                () -> Vm.revert(vm.getVal(), "missing", service, null));
        assertEquals(VcloudActionException.VcloudFailureReason.SNAPSHOT_MISSING, ex.getVcloudReason());
        assertEquals("missing", ex.getHint());

        // 'monthly' at depth 4 under the first branch of "base" and at depth 3 under the second
        vcenter.snapshot(vm, "y");
        // y was added under x just above, and this monthly goes under y, giving the path base, x,
        // y, monthly.
        vcenter.snapshot(vm, "monthly");
        // Revert by name also lands on the shallower dup, which is why the second monthly sits at
        // depth 3.
        Vm.revert(vm.getVal(), "dup", service, null);
        ManagedObjectReference monthly = vcenter.snapshot(vm, "monthly");
        // The later monthly wins because it is shallower, not because it was created later.
        assertEquals(monthly, Vm.findSnapshot(vm.getVal(), "monthly", service).getSnapshot());
    }

    @Test
    void sanAndHotAddTransportChecksAndHotAddCleanup() throws Exception {
        // The storage info below chains ds1 to a Fibre Channel adapter. ds1's VMFS extent names
        // disk naa.600, and that LUN has key key-lun-0. The SCSI topology lists key-lun-0 under
        // adapter key-vmhba2, and the HBA's device is vmhba2.
        HostStorageDeviceInfo storage = new HostStorageDeviceInfo();
        HostFibreChannelHba hba = new HostFibreChannelHba();
        hba.setDevice("vmhba2");
        storage.setHostBusAdapter(new HostHostBusAdapter[] {hba});
        HostScsiDisk lun = new HostScsiDisk();
        lun.setKey("key-lun-0");
        lun.setCanonicalName("naa.600");
        storage.setScsiLun(new ScsiLun[] {lun});
        HostScsiTopologyLun topologyLun = new HostScsiTopologyLun();
        topologyLun.setScsiLun("key-lun-0");
        HostScsiTopologyTarget target = new HostScsiTopologyTarget();
        target.setLun(new HostScsiTopologyLun[] {topologyLun});
        HostScsiTopologyInterface adapter = new HostScsiTopologyInterface();
        adapter.setKey("key-vmhba2");
        adapter.setTarget(new HostScsiTopologyTarget[] {target});
        storage.setScsiTopology(new HostScsiTopology());
        storage.getScsiTopology().setAdapter(new HostScsiTopologyInterface[] {adapter});
        ManagedObjectReference storageSystem = ((com.vmware.vim25.HostConfigManager) vcenter.get(host,
                "configManager")).getStorageSystem();
        vcenter.set(storageSystem, "storageDeviceInfo", storage);
        VmfsDatastoreInfo vmfs = (VmfsDatastoreInfo) vcenter.get(ds1, "info");
        vmfs.setVmfs(new HostVmfsVolume());
        HostScsiDiskPartition extent = new HostScsiDiskPartition();
        extent.setDiskName("naa.600");
        vmfs.getVmfs().setExtent(new HostScsiDiskPartition[] {extent});
        vcenter.set(ds1, "info", vmfs);
        // vvol1 is attached to the host only and carries VVOL info instead of VMFS info.
        vcenter.set(vcenter.datastore("vvol1", "VVOL", GB, host), "info", new VvolDatastoreInfo());

        // ds1, reached through the Fibre Channel path, needs SAN, while nfs1 does not.
        assertTrue(Vm.requiresSan(vm.getVal(), List.of("ds1"), true, service));
        assertFalse(Vm.requiresSan(vm.getVal(), List.of("nfs1"), true, service));
        // With the flag true, a VVOL datastore throws with hint vvol. With the flag false, the
        // same datastore next to ds1 gives false without throwing.
        ActionException ex = assertThrows(ActionException.class,
                () -> Vm.requiresSan(vm.getVal(), List.of("vvol1"), true, service));
        assertEquals("vvol", ex.getHint());
        assertFalse(Vm.requiresSan(vm.getVal(), List.of("vvol1", "ds1"), false, service));

        // esx2 is a second host, and local2 is attached to it alone, unlike ds1 and nfs1, which
        // are attached to the whole cluster.
        ManagedObjectReference otherHost = vcenter.host(cluster, "esx2", 4);
        vcenter.datastore("local2", "VMFS", GB, otherHost);
        // ds1 plus nfs1 gives true with the flag set, while the result for ds1 plus local2 flips
        // with the flag.
        assertTrue(Vm.requiresHotAdd(vm.getVal(), List.of("ds1", "nfs1"), true, service));
        assertFalse(Vm.requiresHotAdd(vm.getVal(), List.of("ds1", "local2"), true, service));
        assertTrue(Vm.requiresHotAdd(vm.getVal(), List.of("ds1", "local2"), false, service));

        // A disk the VM does not have fails testHotAdd, yet cleanupHotAdd still reports true for
        // it.
        List<String> attached = List.of("[ds1] other/other.vmdk");
        assertFalse(Vm.testHotAdd(vm.getVal(), attached, service));
        assertTrue(Vm.cleanupHotAdd(vm.getVal(), attached, service));
        // DELTA is the current file of Hard disk 1, so the test passes until cleanup detaches it.
        assertTrue(Vm.testHotAdd(vm.getVal(), List.of(DELTA), service));
        assertTrue(Vm.cleanupHotAdd(vm.getVal(), List.of(DELTA), service));
        assertFalse(Vm.testHotAdd(vm.getVal(), List.of(DELTA), service));
        // Cleanup removes device 2000 from the config but leaves the VM's other files, such as the
        // nvram, on the datastore.
        assertNull(device((VirtualMachineConfigInfo) vcenter.get(vm, "config"), 2000));
        assertNotNull(vcenter.getFile("[ds1] web01/web01.nvram"));
    }

    @Test
    void flashBootedAndEncryptedAreReadFromDisksAndKeys() throws Exception {
        assertFalse(Vm.isFlashBooted(vm.getVal(), service));
        assertFalse(Vm.isEncrypted(vm.getVal(), service));

        VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) vcenter.get(vm, "config");
        // A CryptoKeyId with no key ID set does not count as encryption.
        CryptoKeyId noKey = new CryptoKeyId();
        ((VirtualDiskFlatVer2BackingInfo) device(config, 2000).getBacking()).setKeyId(noKey);
        vcenter.set(vm, "config", config);
        assertFalse(Vm.isEncrypted(vm.getVal(), service));
        // The same object is changed after the first set and written back again before the next
        // check.
        noKey.setKeyId("key-1");
        vcenter.set(vm, "config", config);
        assertTrue(Vm.isEncrypted(vm.getVal(), service));

        VirtualDiskRawDiskMappingVer1BackingInfo rdm = new VirtualDiskRawDiskMappingVer1BackingInfo();
        rdm.setFileName("[ds1] web01/web01-rdm.vmdk");
        rdm.setDiskMode("persistent");
        // An RDM backing on Hard disk 2 is what makes isFlashBooted return true here.
        device(config, 2001).setBacking(rdm);
        vcenter.set(vm, "config", config);
        assertTrue(Vm.isFlashBooted(vm.getVal(), service));
    }

    private VirtualMachineSnapshot snapshot(final String name) {
        // Each call takes a new snapshot of web01 as a child of the current one and wraps its
        // reference for the Vm helpers.
        return new VirtualMachineSnapshot(service.getServerConnection(), vcenter.snapshot(vm, name));
    }

    /**
     * A backup of the source, and the ticket of a full restore of its first disk with the nvram
     * file that the backup read.
     */
    private VcloudBackup.Vm backupForRestore(final Vm.OperationTicket ticket, final String storageProfile)
            throws Exception {
        Vm.OperationTicket source = new Vm.OperationTicket();
        // The backup runs on its own ticket, so the restore ticket holds only what is set below.
        Vm.backup(snapshot("backup"), source, service);
        ticket.setName("web01-restored").setResourcePool(pool.getVal()).setDatastore(storageProfile)
                .setFullRestore(true);
        ticket.setEventListener(new PluginEventListener());
        ticket.setNicsMap(new HashMap<>());
        String uuid = source.getDisksTickets().get(BASE).getUuid();
        // The map key is the lower-case label, while the device label is Hard disk 1. The value is
        // the uuid that backup gave the base disk.
        ticket.setDisksMap(Map.of("hard disk 1", uuid));
        // The disk ticket is stored under the same uuid that the disks map points to.
        ticket.setDiskTicket(uuid, new Vm.DiskTicket().setUuid(uuid));
        // The nvram content is placed on the ticket directly, so restore can write it without
        // reading the source file.
        ticket.getFiles().put("nvram", new Vm.FileTicket("nvram").setContent(ByteString.copyFrom(NVRAM)));
        return VcloudBackup.Vm.parseFrom(source.getVmConfig());
    }

    private VirtualMachinePowerState powerState(final ManagedObjectReference mor) {
        // Reads the power state from the runtime property held by the in-memory vCenter.
        return ((VirtualMachineRuntimeInfo) vcenter.get(mor, "runtime")).getPowerState();
    }

    private static VirtualDevice device(final VirtualMachineConfigInfo config, final int key) {
        // Returns null when no device has the key, which the hot-add test uses to confirm a disk
        // was removed.
        return Arrays.stream(config.getHardware().getDevice()).filter(d -> d.getKey() == key).findFirst()
                .orElse(null);
    }

    /**
     * web01: 4 vCPUs, a SCSI controller, a delta disk on ds1, a disk on NFS, an independent disk,
     * three NICs, a video card and a CD-ROM; vApp options and a few vmx options.
     */
    private VirtualMachineConfigInfo sourceConfig() {
        VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
        config.setName("web01");
        config.setVersion("vmx-13");
        config.setGuestId("ubuntu64Guest");
        config.setFiles(new VirtualMachineFileInfo());
        config.getFiles().setVmPathName("[ds1] web01/web01.vmx");
        config.setHardware(new VirtualHardware());
        config.getHardware().setNumCPU(4);
        config.getHardware().setNumCoresPerSocket(2);
        config.getHardware().setMemoryMB(4096);
        // Device keys follow ranges: 500 for the video card, 1000 for the controller, 2000 and up
        // for disks, 3000 for the CD-ROM and 4000 and up for NICs.
        VirtualLsiLogicController scsi = device(new VirtualLsiLogicController(), 1000, "SCSI controller 0");
        scsi.setSharedBus(VirtualSCSISharing.noSharing);
        VirtualMachineVideoCard video = device(new VirtualMachineVideoCard(), 500, "Video card");
        video.setUseAutoDetect(true);
        video.setNumDisplays(2);
        VirtualCdrom cdrom = device(new VirtualCdrom(), 3000, "CD/DVD drive 1");
        cdrom.setBacking(new VirtualCdromIsoBackingInfo());
        ((VirtualCdromIsoBackingInfo) cdrom.getBacking()).setFileName("[ds1] iso/ubuntu.iso");
        VirtualDiskFlatVer2BackingInfo base = backing(BASE, "persistent", "6000C29-base", ds1);
        // Hard disk 1 is a delta over BASE. The parent backing holds the base file, and the change
        // ID set here is the one resolveDisks reports.
        VirtualDisk disk = disk(2000, "Hard disk 1", backing(DELTA, "persistent", "6000C29-delta", ds1));
        ((VirtualDiskFlatVer2BackingInfo) disk.getBacking()).setParent(base);
        ((VirtualDiskFlatVer2BackingInfo) disk.getBacking()).setChangeId("52 aa/7");
        // Device order fixes the indexes the backup test reads: the controller at 0 and Hard disk
        // 1 at 1. The third disk, independent_persistent and with no uuid, is the one that disk
        // resolution leaves out.
        config.getHardware().setDevice(new VirtualDevice[] {scsi, disk,
                disk(2001, "Hard disk 2", backing("[nfs1] web01/web01_1.vmdk", "persistent", "6000C29-nfs", nfs)),
                disk(2002, "Hard disk 3", backing("[ds1] web01/web01_2.vmdk", "independent_persistent", null, ds1)),
                nic(4000, "00:50:56:aa:bb:01"), nic(4001, "00:50:56:aa:bb:02"), nic(4002, "00:50:56:aa:bb:03"),
                video, cdrom});
        // Of these five options, backup keeps all but ralvidex.uuid. Restore rewrites nvram and
        // uuid.action and drops the swap path.
        config.setExtraConfig(new OptionValue[] {option("nvram", "web01.nvram"), option("ralvidex.uuid", "old"),
                option("ctkEnabled", "TRUE"), option("sched.swap.derivedName", "[ds1] web01/web01.vswp"),
                option("uuid.action", "keep")});
        config.setVAppConfig(new VmConfigInfo());
        VAppPropertyInfo property = new VAppPropertyInfo();
        property.setKey(1);
        property.setId("appliance.ip");
        property.setValue("10.0.0.5");
        // This property's ID is what the backup bytes and the restored config are both checked
        // for.
        config.getVAppConfig().setProperty(new VAppPropertyInfo[] {property});
        return config;
    }

    private static <T extends VirtualDevice> T device(final T device, final int key, final String label) {
        device.setKey(key);
        device.setDeviceInfo(new Description());
        device.getDeviceInfo().setLabel(label);
        // The summary is set to the label as well.
        device.getDeviceInfo().setSummary(label);
        return device;
    }

    private static VirtualDisk disk(final int key, final String label, final VirtualDiskFlatVer2BackingInfo backing) {
        VirtualDisk disk = device(new VirtualDisk(), key, label);
        disk.setControllerKey(1000);
        // Unit numbers follow the key on controller 1000: 2000 gives 0, 2001 gives 1 and 2002
        // gives 2.
        disk.setUnitNumber(key - 2000);
        // 10 * 1024 * 1024 KB equals 10 GB, matching capacityInBytes, and the product 10485760
        // still fits an int.
        disk.setCapacityInKB(10 * 1024 * 1024);
        disk.setCapacityInBytes(10 * GB);
        disk.setBacking(backing);
        return disk;
    }

    private static VirtualDiskFlatVer2BackingInfo backing(final String file, final String mode, final String uuid,
                                                          final ManagedObjectReference datastore) {
        VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
        backing.setFileName(file);
        backing.setDiskMode(mode);
        // All disks are thin. The uuid may be null, as it is for the independent disk.
        backing.setThinProvisioned(true);
        backing.setUuid(uuid);
        backing.setDatastore(datastore);
        return backing;
    }

    private static VirtualEthernetCard nic(final int key, final String mac) {
        // Subtracting 3999 from the key numbers the labels from 1, so key 4000 gives Network
        // adapter 1.
        VirtualVmxnet3 nic = device(new VirtualVmxnet3(), key, "Network adapter " + (key - 3999));
        nic.setMacAddress(mac);
        nic.setAddressType("assigned");
        VirtualEthernetCardNetworkBackingInfo backing = new VirtualEthernetCardNetworkBackingInfo();
        // Every NIC starts on VM Network, a standard network backing that restore and reconfig
        // replace according to the MAC map.
        backing.setDeviceName("VM Network");
        nic.setBacking(backing);
        return nic;
    }

    private static OptionValue option(final String key, final String value) {
        OptionValue option = new OptionValue();
        option.setKey(key);
        option.setValue(value);
        return option;
    }
}
