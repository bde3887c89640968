/*
 * Tests Vm's backup, NIC and disk bookkeeping, restore and update, each against a NutanixCluster
 * reached through a NutanixService. Backup turns the VM config that sourceVm describes into
 * serialized NutanixBackup.Vm bytes, and fills an OperationTicket with those bytes, an API version
 * and one NIC ticket per NIC. Restore reads such a backup and a ticket that maps NICs to networks
 * and disks to tickets. It creates the VM and queues the settings it did not send in the
 * RecoveryState, where updateVm can apply them later. Disk tests snapshot a VM built by createVm
 * and check that tickets or DiskState entries follow each snapshot's files. Clusters at 6.1 and at
 * 6.5 or later are compared to show which fields each keeps.
 */
package com.ralvidex.nbr.controller.nutanix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nutanix.backup.remote.protocol.NutanixBackup;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;
import com.ralvidex.nbr.controller.nutanix.state.DiskState;
import com.ralvidex.nbr.controller.nutanix.state.RecoveryState;
import com.ralvidex.nbr.controller.nutanix.state.RecoveryState.RecoverConfigTypeEnum;

import io.swagger.client.NutanixCluster;
import io.swagger.client.model.AffinityConfigDTO;
import io.swagger.client.model.CreateDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;
import io.swagger.client.model.CreateDtoUhuraVmConfigDTO;
import io.swagger.client.model.CreateDtoUhuraVmDiskCreateDTO;
import io.swagger.client.model.GetDtoAcropolisBootConfigDTO;
import io.swagger.client.model.GetDtoAcropolisFileToInjectDTO;
import io.swagger.client.model.GetDtoAcropolisVMCustomizationConfigDTO;
import io.swagger.client.model.GetDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.GetDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationVirtualDiskDTO;
import io.swagger.client.model.GetDtoUhuraGPUConfigDTO;
import io.swagger.client.model.GetDtoUhuraSerialPortConfigDTO;
import io.swagger.client.model.GetDtoUhuraVMDiskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskCloneDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskCreateDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;
import io.swagger.client.model.ManageGuestToolConfigDTO;
import io.swagger.client.model.UpdateDtoAcropolisBootConfigDTO;
import io.swagger.client.model.UpdateDtoUhuraVmConfigDTO;
import io.swagger.client.model.VmSnapshotDefStatusSnapshotFileList;
import io.swagger.client.model.VmSnapshotIntentResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Every test builds its own cluster, service and tickets, so no state carries over between tests.
 * Only the two constants below are shared.
 */
class VmTest {

    /**
     * 2^30 bytes. It is long because sizes such as 10 * GIB = 10737418240 already exceed the int
     * range.
     */
    private static final long GIB = 1L << 30;
    /**
     * Used as the NIC's MAC in sourceVm and as the nicsMap key in restoreTicket. It is also the
     * MAC expected in NIC tickets and on the restored NIC. A restore with generateMac set must
     * produce a different one.
     */
    private static final String MAC = "50:6b:8d:00:00:01";

    /**
     * Builds the label from the lowercased bus name and the index, so SCSI with index 1 gives
     * "scsi.1". IDE addresses are flagged as CD-ROM, which matches the empty ide.0 drive in
     * sourceVm. Labels in this form are what vmdiskAt and the disk tickets search by.
     */
    private static GetDtoAcropolisVMDiskAddressDTO address(GetDtoAcropolisVMDiskAddressDTO.DeviceBusEnum bus, int index,
                                                           String vmdiskUuid) {
        return new GetDtoAcropolisVMDiskAddressDTO().deviceBus(bus).deviceIndex(index).vmdiskUuid(vmdiskUuid)
                .diskLabel(bus.name().toLowerCase() + "." + index).isCdrom(bus == GetDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.IDE);
    }

    /**
     * A VM as the cluster reports it: two disks and an empty CD-ROM, one NIC, a GPU, UEFI boot
     * from the first disk, cloud-init and an affinity to one host.
     */
    private static GetDtoUhuraVmConfigDTO sourceVm(String networkUuid) {
        // scsi0 is also the boot disk address and the source of scsi1's clone. That is why the
        // backup test expects the clone address to carry "disk-0".
        GetDtoAcropolisVMDiskAddressDTO scsi0 = address(GetDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.SCSI, 0, "disk-0");
        GetDtoAcropolisVMDiskAddressDTO scsi1 = address(GetDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.SCSI, 1, "disk-1");
        GetDtoAcropolisVMDiskAddressDTO ide0 = address(GetDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.IDE, 0, "cdrom-0");
        // vmDisks lists only the two SCSI disks, while vmDiskInfo also lists the empty CD-ROM. A
        // 6.5 backup is therefore expected to keep 2 and 3 entries. clearAffinity is set to false
        // here so the backup test can check that the field is kept even at false.
        return new GetDtoUhuraVmConfigDTO().uuid("vm-1").name("web").description("web server").memoryMb(4096L)
                .memoryReservationMb(0L).numVcpus(2L).numCoresPerVcpu(2L).vcpuReservationHz(0L).haPriority(100L)
                .timezone("Europe/Berlin").allowLiveMigrate(true).clearAffinity(false).gpusAssigned(true)
                .hostUuid("host-1").vmLogicalTimestamp(7L).guestDriverVersion("535.54")
                .powerState(GetDtoUhuraVmConfigDTO.PowerStateEnum.ON)
                .toolsRunningStatus(GetDtoUhuraVmConfigDTO.ToolsRunningStatusEnum.GUEST_TOOLS_RUNNING)
                .toolsInstallerMounted(false)
                .machineType(GetDtoUhuraVmConfigDTO.MachineTypeEnum.Q35)
                .boot(new GetDtoAcropolisBootConfigDTO().bootDeviceType(GetDtoAcropolisBootConfigDTO.BootDeviceTypeEnum.DISK)
                        .diskAddress(scsi0).uefiBoot(true).secureBoot(true).hardwareVirtualization(false)
                        .bootDeviceOrder(List.of(GetDtoAcropolisBootConfigDTO.BootDeviceOrderEnum.DISK,
                                GetDtoAcropolisBootConfigDTO.BootDeviceOrderEnum.CDROM,
                                GetDtoAcropolisBootConfigDTO.BootDeviceOrderEnum.NIC)))
                .serialPorts(List.of(new GetDtoUhuraSerialPortConfigDTO().index(0)
                        .type(GetDtoUhuraSerialPortConfigDTO.TypeEnum.SERVER)))
                .vmCustomizationConfig(new GetDtoAcropolisVMCustomizationConfigDTO()
                        .datasourceType(GetDtoAcropolisVMCustomizationConfigDTO.DatasourceTypeEnum.V2)
                        .freshInstall(false).userdata("#cloud-config").userdataPath("adsf:///ctr/user-data")
                        .filesToInjectList(List.of(new GetDtoAcropolisFileToInjectDTO()
                                .destinationPath("/etc/motd").sourcePath("adsf:///ctr/motd"))))
                .vmDisks(List.of(
                        new GetDtoUhuraVMDiskDTO().diskAddress(scsi0).isThinProvisioned(true).isCdrom(false)
                                .vmDiskCreate(new GetDtoUhuraVmDiskCreateDTO().size(10 * GIB).storageContainerUuid("ctr-1")),
                        new GetDtoUhuraVMDiskDTO().diskAddress(scsi1).isCdrom(false).isScsiPassThrough(true)
                                .vmDiskClone(new GetDtoUhuraVmDiskCloneDTO().diskAddress(scsi0).minimumSize(20 * GIB))))
                .vmDiskInfo(List.of(
                        new GetDtoUhuraVmDiskInfoDTO().diskAddress(scsi0).isCdrom(false).size(10 * GIB)
                                .storageContainerUuid("ctr-1").isHotRemoveEnabled(true).datasourceUuid("ds-1"),
                        new GetDtoUhuraVmDiskInfoDTO().diskAddress(scsi1).isCdrom(false).size(20 * GIB)
                                .storageContainerUuid("ctr-1").flashModeEnabled(true),
                        new GetDtoUhuraVmDiskInfoDTO().diskAddress(ide0).isCdrom(true).isEmpty(true)))
                .vmFeatures(Map.of("VGA_CONSOLE", true))
                .vmGpus(List.of(new GetDtoUhuraGPUConfigDTO().deviceId(7864).deviceName("A40")
                        .gpuMode(GetDtoUhuraGPUConfigDTO.GpuModeEnum.USED_FOR_PASSTHROUGH)
                        .gpuType(GetDtoUhuraGPUConfigDTO.GpuTypeEnum.PASS_THROUGH_GRAPHICS)
                        .gpuVendor(GetDtoUhuraGPUConfigDTO.GpuVendorEnum.NVIDIA).maxInstancesPerVm(1)
                        .licenses(List.of("vws")).vmUuids(List.of("vm-1")).inUse(true)))
                .vmNics(List.of(new GetDtoAcropolisVMNicSpecDTO().networkUuid(networkUuid).macAddress(MAC)
                        .adapterType(GetDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.E1000E).model("virtio")
                        .requestIp(true).ipAddress("192.0.2.10").ipAddresses(List.of("192.0.2.10"))
                        .isConnected(true).nicUuid("nic-1").vlanMode(GetDtoAcropolisVMNicSpecDTO.VlanModeEnum.TRUNKED)))
                .affinity(new AffinityConfigDTO().setPolicy(AffinityConfigDTO.AffinityPolicyEnum.AFFINITY)
                        .setHostUuids(List.of("host-1")));
    }

    /**
     * Backs up sourceVm on a cluster of the given version, whose guest tools are enabled with the
     * given applications.
     */
    private static Vm.OperationTicket backup(String clusterVersion, Map<String, Boolean> guestToolApplications)
            throws ActionException {
        // The version string decides which fields survive. The ticket's API version keeps only the
        // major and minor parts, for example "6.5.2" becomes "6.5".
        NutanixCluster cluster = new NutanixCluster(clusterVersion);
        // addNetwork returns the new network's uuid. The NIC is put on that uuid, so NIC tickets
        // can report the name "lan".
        String lan = cluster.addNetwork("lan");
        ManageGuestToolConfigDTO guestTools = new ManageGuestToolConfigDTO().setEnabled(true);
        guestTools.setApplications(guestToolApplications);
        // The guest tools are registered under "vm-1", the uuid sourceVm reports, so backup can
        // read them for that VM. A null application map here is the case the 6.1 test uses.
        cluster.setGuestTools("vm-1", guestTools);
        Vm.OperationTicket ticket = new Vm.OperationTicket();
        // backup returns nothing; all of its results land in the ticket passed in.
        Vm.backup(sourceVm(lan), ticket, new NutanixService(cluster));
        return ticket;
    }

    private static NutanixBackup.Vm backupOf(String clusterVersion) throws Exception {
        // The two-entry application map is fixed here, and the restore test expects both entries
        // back in the queued GUEST_TOOL config.
        return NutanixBackup.Vm.parseFrom(backup(clusterVersion, Map.of("VSS_SNAPSHOT", true, "FILE_LEVEL_RESTORE", false))
                .getVmConfig());
    }

    @Test
    void backupStoresTheConfigAndTheNicTickets() throws Exception {
        // A 6.5 cluster, so every field sourceVm sets is expected to survive the round trip
        // through the backup bytes.
        Vm.OperationTicket ticket = backup("6.5.2", Map.of("VSS_SNAPSHOT", true));

        // The patch part of "6.5.2" is dropped from the API version.
        assertEquals("6.5", ticket.getApiVersion());
        NutanixBackup.Vm.Config config = NutanixBackup.Vm.parseFrom(ticket.getVmConfig()).getConfig();
        assertEquals("web", config.getName());
        assertEquals(4096, config.getMemoryMb());
        assertEquals(NutanixBackup.Vm.Config.PowerStateEnum.ON, config.getPowerState());
        assertEquals(NutanixBackup.Vm.Config.ToolsRunningStatusEnum.GUEST_TOOLS_RUNNING, config.getToolsRunningStatus());
        // The Q35 enum of the source is stored as the lowercase string "q35", not as an enum.
        assertEquals("q35", config.getMachineType());
        // clearAffinity was false in sourceVm, yet the field is present, so presence is recorded
        // independently of its value.
        assertTrue(config.hasClearAffinity());

        NutanixBackup.Vm.Config.BootConfigDTO boot = config.getBoot();
        assertEquals(NutanixBackup.Vm.Config.BootConfigDTO.BootDeviceTypeEnum.DISK, boot.getBootDeviceType());
        // The boot order is stored with BootDeviceTypeEnum values, one entry per source entry, in
        // the same order.
        assertEquals(List.of(NutanixBackup.Vm.Config.BootConfigDTO.BootDeviceTypeEnum.DISK,
                NutanixBackup.Vm.Config.BootConfigDTO.BootDeviceTypeEnum.CDROM,
                NutanixBackup.Vm.Config.BootConfigDTO.BootDeviceTypeEnum.NIC), boot.getBootDeviceOrderList());
        assertEquals(NutanixBackup.Vm.Config.VMDiskAddressDTO.DeviceBusEnum.SCSI, boot.getDiskAddress().getDeviceBus());
        assertTrue(boot.getUefiBoot());

        // vmDisks keeps both SCSI entries, including the clone that only refers to scsi0.
        // vmDiskInfo adds the CD-ROM as a third entry.
        assertEquals(2, config.getVmDisksCount());
        assertEquals(10 * GIB, config.getVmDisks(0).getVmDiskCreate().getSize());
        assertEquals("disk-0", config.getVmDisks(1).getVmDiskClone().getDiskAddress().getVmdiskUuid());
        assertEquals(3, config.getVmDiskInfoCount());
        assertEquals("ds-1", config.getVmDiskInfo(0).getDatasourceUuid());
        assertTrue(config.getVmDiskInfo(2).getIsCdrom());
        assertEquals(NutanixBackup.Vm.Config.VMDiskAddressDTO.DeviceBusEnum.IDE,
                config.getVmDiskInfo(2).getDiskAddress().getDeviceBus());

        assertEquals(NutanixBackup.Vm.Config.GPUConfigDTO.GpuVendorEnum.NVIDIA, config.getVmGpus(0).getGpuVendor());
        assertEquals(1, config.getVmGpus(0).getMaxInstancesPerVm());
        NutanixBackup.Vm.Config.VMNicSpecDTO nic = config.getVmNics(0);
        assertEquals(NutanixBackup.Vm.Config.VMNicSpecDTO.AdapterTypeEnum.E1000E, nic.getAdapterType());
        assertEquals(NutanixBackup.Vm.Config.VMNicSpecDTO.VlanModeEnum.TRUNKED, nic.getVlanMode());
        assertTrue(nic.getIsConnected());
        // The vmFeatures map is stored as repeated key/value entries, read here by position.
        assertEquals("VGA_CONSOLE", config.getVmFeatures(0).getKey());
        assertEquals(List.of("host-1"), config.getAffinity().getHostUuidsList());
        assertEquals(NutanixBackup.Vm.Config.VMCustomizationConfigDTO.DatasourceTypeEnum.V2,
                config.getVmCustomizationConfig().getDatasourceType());
        assertEquals(NutanixBackup.Vm.Config.SerialPortConfigDTO.TypeEnum.SERVER, config.getSerialPorts(0).getType());
        // The guest tool section comes from the cluster's setGuestTools call in backup, not from
        // sourceVm.
        assertTrue(config.getGuestTool().getEnabled());
        assertEquals("VSS_SNAPSHOT", config.getGuestTool().getApplications(0).getKey());

        // One NIC ticket for the single NIC. Its label is the network's name, looked up from the
        // NIC's network uuid.
        assertEquals(1, ticket.getNicsTickets().length);
        assertEquals("lan", ticket.getNicsTickets()[0].getLabel());
        assertEquals(MAC, ticket.getNicsTickets()[0].getMac());
    }

    /**
     * The same VM backed up from a 6.1 cluster, with a null guest tool application map.
     */
    @Test
    void backupBelow65LeavesOutTheNewerFieldsAndABrokenGuestToolAnswer() throws Exception {
        // enabled, but without its application list: the guest tool section is dropped
        Vm.OperationTicket ticket = backup("6.1.3", null);

        // "6.1.3" is reduced to "6.1" the same way as in the 6.5 test.
        assertEquals("6.1", ticket.getApiVersion());
        NutanixBackup.Vm.Config config = NutanixBackup.Vm.parseFrom(ticket.getVmConfig()).getConfig();
        // Below 6.5 the whole vmDisks list is left out, while vmDiskInfo still keeps all 3
        // entries.
        assertEquals(0, config.getVmDisksCount());
        assertEquals(3, config.getVmDiskInfoCount());
        // Each of these fields is set in sourceVm and present in the 6.5 backup, but absent here.
        assertFalse(config.getVmDiskInfo(0).hasDatasourceUuid());
        assertFalse(config.hasClearAffinity());
        assertFalse(config.getVmNics(0).hasVlanMode());
        assertFalse(config.getVmNics(0).hasIsConnected());
        assertFalse(config.getVmGpus(0).hasMaxInstancesPerVm());
        assertFalse(config.hasGuestTool());
        // Dropping the guest tool section does not fail the backup; the NIC ticket is still
        // produced.
        assertEquals(1, ticket.getNicsTickets().length);
    }

    @Test
    void enumNicsNamesEachNicByItsNetwork() throws Exception {
        // Two networks on one cluster let the test tell the NIC tickets apart by label.
        NutanixCluster cluster = new NutanixCluster("6.5.2");
        String lan = cluster.addNetwork("lan");
        String dmz = cluster.addNetwork("dmz");
        NutanixService service = new NutanixService(cluster);
        GetDtoUhuraVmConfigDTO vm = new GetDtoUhuraVmConfigDTO().vmNics(List.of(
                new GetDtoAcropolisVMNicSpecDTO().networkUuid(lan).macAddress("m-1"),
                new GetDtoAcropolisVMNicSpecDTO().networkUuid(dmz).macAddress("m-2")));
        Vm.OperationTicket ticket = new Vm.OperationTicket();

        Vm.enumNics(vm, ticket, service);

        // Tickets follow the order of vmNics, and each label is the name given to addNetwork,
        // joined to the MAC for comparison.
        assertEquals(List.of("lan:m-1", "dmz:m-2"), List.of(ticket.getNicsTickets()).stream()
                .map(t -> t.getLabel() + ":" + t.getMac()).collect(Collectors.toList()));

        // a VM without a NIC list keeps the tickets; an unknown network fails
        Vm.NicTicket[] tickets = ticket.getNicsTickets();
        Vm.enumNics(new GetDtoUhuraVmConfigDTO(), ticket, service);
        // assertSame checks identity, so the existing array is neither rebuilt nor cleared when
        // vmNics is null.
        assertSame(tickets, ticket.getNicsTickets());
        GetDtoUhuraVmConfigDTO lost = new GetDtoUhuraVmConfigDTO().vmNics(List.of(
                new GetDtoAcropolisVMNicSpecDTO().networkUuid("gone").macAddress("m-3")));
        // "gone" was never added to the cluster, so resolving the network name fails with
        // NutanixActionException.
        assertThrows(NutanixActionException.class, () -> Vm.enumNics(lost, ticket, service));
    }

    private static CreateDtoUhuraVMDiskDTO disk(CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum bus, int index, long size) {
        // The address carries only a bus and an index, with no label or vmdisk uuid. Tests then
        // find the created disks by labels such as "scsi.0" through vmdiskAt.
        return new CreateDtoUhuraVMDiskDTO().diskAddress(new CreateDtoAcropolisVMDiskAddressDTO().deviceBus(bus).deviceIndex(index))
                .vmDiskCreate(new CreateDtoUhuraVmDiskCreateDTO().size(size).storageContainerUuid("ctr-1"));
    }

    /**
     * A VM on the cluster with disks scsi.0 (10 GiB) and scsi.1 (20 GiB) and a CD-ROM ide.0.
     */
    private static GetDtoUhuraVmConfigDTO createVm(NutanixCluster cluster) {
        CreateDtoUhuraVmConfigDTO spec = new CreateDtoUhuraVmConfigDTO().name("db");
        spec.setVmDisks(List.of(disk(CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.SCSI, 0, 10 * GIB),
                disk(CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.SCSI, 1, 20 * GIB),
                new CreateDtoUhuraVMDiskDTO().isCdrom(true).isEmpty(true).diskAddress(
                        new CreateDtoAcropolisVMDiskAddressDTO().deviceBus(CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.IDE)
                                .deviceIndex(0))));
        // Returns the VM as the cluster reports it after creation. Its vmDiskInfo gives the vmdisk
        // uuid behind each label.
        return cluster.createVm(spec);
    }

    private static String vmdiskAt(GetDtoUhuraVmConfigDTO vm, String label) {
        // Takes the first vmDiskInfo entry whose address label matches. Optional.get throws
        // NoSuchElementException when none matches, which fails the calling test.
        return vm.getVmDiskInfo().stream().map(GetDtoUhuraVmDiskInfoDTO::getDiskAddress)
                .filter(a -> a.getDiskLabel().equals(label)).findFirst().get().getVmdiskUuid();
    }

    private static VmSnapshotDefStatusSnapshotFileList fileOf(VmSnapshotIntentResponse snapshot, String vmdiskUuid) {
        // Snapshot file paths are matched by their ending. The leading "/" keeps a uuid from
        // matching a longer name that only ends with the same characters.
        return snapshot.getStatus().getSnapshotFileList().stream()
                .filter(f -> f.getSnapshotFilePath().endsWith("/" + vmdiskUuid)).findFirst().get();
    }

    @Test
    void resolveDisksKeepsOneTicketPerBaseFileAcrossSnapshots() throws Exception {
        NutanixCluster cluster = new NutanixCluster("6.5.2");
        NutanixService service = new NutanixService(cluster);
        GetDtoUhuraVmConfigDTO vm = createVm(cluster);
        String disk0 = vmdiskAt(vm, "scsi.0");
        // Only scsi.0 is mapped from its vmdisk uuid to a label. Both maps are copied into
        // HashMaps because resolveDisks adds to or changes the ticket map, and Map.of results are
        // immutable.
        Vm.OperationTicket ticket = new Vm.OperationTicket().setDisksMap(new HashMap<>(Map.of(disk0, "scsi.0")))
                .setDisksTickets(new HashMap<>());

        VmSnapshotIntentResponse first = cluster.snapshotVm(vm.getUuid());
        // The first snapshot has no ticket yet for the disk's base file, so resolveDisks creates
        // one from the mapping.
        Vm.resolveDisks(first, ticket, service);

        // Tickets are keyed by the disk's base file path (getFilePath), not by the snapshot file
        // path.
        String base = fileOf(first, disk0).getFilePath();
        // The VM has three disks but only one is in disksMap, so exactly one ticket is created.
        assertEquals(1, ticket.getDisksTickets().size());
        Vm.DiskTicket diskTicket = ticket.getDiskTicket(base);
        assertEquals(disk0, diskTicket.getBaseFileUuid());
        assertEquals(fileOf(first, disk0).getSnapshotFilePath(), diskTicket.getLatestFileName());
        // The capacity is the disk's size at creation, 10 * GIB.
        assertEquals(10 * GIB, diskTicket.getCapacity());
        assertEquals("scsi.0", diskTicket.getLabel());

        VmSnapshotIntentResponse second = cluster.snapshotVm(vm.getUuid());
        Vm.resolveDisks(second, ticket, service);
        // A later snapshot reuses the same ticket object under the same base key, and only the
        // latest file name moves on.
        assertSame(diskTicket, ticket.getDiskTicket(base));
        assertEquals(fileOf(second, disk0).getSnapshotFilePath(), diskTicket.getLatestFileName());

        // a ticket kept under an earlier base file is found by the disk's uuid and moved on
        Vm.DiskTicket moved = new Vm.DiskTicket().setUuid("t-1").setBaseFileName("/old/base").setBaseFileUuid(disk0);
        ticket.setDisksTickets(new HashMap<>(Map.of("/old/base", moved)));
        Vm.resolveDisks(second, ticket, service);
        // The size stays 1, so the disk found by uuid gets no second ticket next to the moved one.
        assertEquals(1, ticket.getDisksTickets().size());
        assertEquals(base, moved.getBaseFileName());
        assertEquals(fileOf(second, disk0).getSnapshotFilePath(), moved.getLatestFileName());
    }

    @Test
    void resolveLabeledDisksFillsTheMappedDisksOnly() throws Exception {
        NutanixCluster cluster = new NutanixCluster("6.5.2");
        NutanixService service = new NutanixService(cluster);
        GetDtoUhuraVmConfigDTO vm = createVm(cluster);
        String disk0 = vmdiskAt(vm, "scsi.0");
        String disk1 = vmdiskAt(vm, "scsi.1");
        // scsi.1 is mapped to false. The CD-ROM is mapped to true but is still expected to be left
        // out, so only scsi.0 should appear.
        Map<String, Boolean> mapping = Map.of(disk0, true, disk1, false, vmdiskAt(vm, "ide.0"), true);
        // Keyed by disk label and filled in place by resolveLabeledDisks.
        HashMap<String, DiskState> labeledDisks = new HashMap<>();

        VmSnapshotIntentResponse first = cluster.snapshotVm(vm.getUuid());
        Vm.resolveLabeledDisks(first, labeledDisks, service, vm.getUuid(), mapping);

        assertEquals(List.of("scsi.0"), List.copyOf(labeledDisks.keySet()));
        DiskState state = labeledDisks.get("scsi.0");
        assertEquals(disk0, state.getSourceDiskUuid());
        assertEquals("scsi.0", state.getLabel());
        // The source base is the snapshot entry's file path, and the source current is its
        // snapshot file path, the same split as in DiskTicket.
        assertEquals(fileOf(first, disk0).getFilePath(), state.getSourceBase());
        assertEquals(fileOf(first, disk0).getSnapshotFilePath(), state.getSourceCurrent());
        assertEquals(10 * GIB, state.getCapacity());

        String uuid = state.getUuid();
        VmSnapshotIntentResponse second = cluster.snapshotVm(vm.getUuid());
        Vm.resolveLabeledDisks(second, labeledDisks, service, vm.getUuid(), mapping);
        // The DiskState keeps its uuid across snapshots, so a second call does not replace it with
        // a new identity.
        assertEquals(uuid, labeledDisks.get("scsi.0").getUuid());
        // state was fetched before the second call, so this check proves the existing entry is
        // updated in place.
        assertEquals(fileOf(second, disk0).getSnapshotFilePath(), state.getSourceCurrent());
    }

    /**
     * A restore ticket for the backup of sourceVm: its NIC goes to the given network, disk scsi.0
     * is created empty and scsi.1 comes from the backup's files.
     */
    private static Vm.OperationTicket restoreTicket(String networkUuid, boolean fullRestore) {
        // base-0 carries a storage container and no latest file, while base-1 carries a latest
        // file and no container. The restore tests expect only base-0 to become a new disk on the
        // cluster.
        Vm.OperationTicket ticket = new Vm.OperationTicket().setName("web-restored").setNicsMap(Map.of(MAC, networkUuid))
                .setDisksTickets(new HashMap<>(Map.of(
                        "base-0", new Vm.DiskTicket().setLabel("scsi.0").setCapacity(10 * GIB).setStorageContainerUuid("ctr-2"),
                        "base-1", new Vm.DiskTicket().setLabel("scsi.1").setCapacity(20 * GIB).setLatestFileName("snap-1"))));
        // With fullRestore false, the 6.1 test expects only basic VM fields and nothing queued.
        ticket.setFullRestore(fullRestore);
        return ticket;
    }

    @Test
    void restoreAbove65CreatesTheVmAndQueuesItsSettings() throws Exception {
        NutanixCluster cluster = new NutanixCluster("6.7.1");
        String prod = cluster.addNetwork("prod");
        NutanixService service = new NutanixService(cluster);
        RecoveryState state = new RecoveryState();
        Vm.OperationTicket ticket = restoreTicket(prod, true);

        // A backup taken at 6.5.2 is restored onto a 6.7.1 cluster.
        GetDtoUhuraVmConfigDTO restored = Vm.restore(state, backupOf("6.5.2"), ticket, service);

        // The VM is read back from the cluster, so the checks cover what the cluster stored, not
        // just the object restore returned.
        GetDtoUhuraVmConfigDTO vm = service.getVm(restored.getUuid(), true, true);
        assertEquals("web-restored", vm.getName());
        assertEquals(4096L, vm.getMemoryMb());
        assertEquals(100L, vm.getHaPriority());
        assertEquals("Europe/Berlin", vm.getTimezone());
        assertEquals(GetDtoUhuraGPUConfigDTO.GpuVendorEnum.NVIDIA, vm.getVmGpus().get(0).getGpuVendor());
        assertTrue(vm.getBoot().isUefiBoot());
        assertEquals(GetDtoUhuraVmConfigDTO.MachineTypeEnum.Q35, vm.getMachineType());
        assertEquals("#cloud-config", vm.getVmCustomizationConfig().getUserdata());
        GetDtoAcropolisVMNicSpecDTO nic = vm.getVmNics().get(0);
        assertEquals(prod, nic.getNetworkUuid());
        assertEquals(MAC, nic.getMacAddress());
        // The backed-up ipAddress becomes the requested IP of the new NIC.
        assertEquals("192.0.2.10", nic.getRequestedIpAddress());
        assertEquals(GetDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.E1000E, nic.getAdapterType());
        assertEquals(GetDtoAcropolisVMNicSpecDTO.VlanModeEnum.TRUNKED, nic.getVlanMode());
        // scsi.1's ticket is not created here, so only the new scsi.0 disk and the CD-ROM remain.
        // The CD-ROM is recreated empty.
        assertEquals(List.of("scsi.0", "ide.0"), vm.getVmDiskInfo().stream()
                .map(d -> d.getDiskAddress().getDiskLabel()).collect(Collectors.toList()));
        assertTrue(vm.getVmDiskInfo().get(1).isIsEmpty());

        GetDtoApplianceConfigurationVirtualDiskDTO disk0 = service.getVirtualDisk(vmdiskAt(vm, "scsi.0"));
        assertEquals(10 * GIB, disk0.getDiskCapacityInBytes());
        // The created ticket takes the new disk's uuid. Its target base and latest file names are
        // both the new disk's NFS path, because a fresh disk has only one file.
        Vm.DiskTicket created = ticket.getDiskTicket("base-0");
        assertEquals(disk0.getUuid(), created.getUuid());
        assertEquals(disk0.getNutanixNfsfilePath(), created.getTargetBaseFileName());
        assertEquals(disk0.getNutanixNfsfilePath(), created.getTargetLatestFileName());
        // base-1 was not created, so its target file names stay unset.
        assertNull(ticket.getDiskTicket("base-1").getTargetBaseFileName());

        // Settings not sent with the create call are queued in the RecoveryState under their type,
        // for a later update.
        Map<RecoverConfigTypeEnum, Object> configs = state.getRecoverConfigs();
        assertEquals(Map.of("VGA_CONSOLE", true), configs.get(RecoverConfigTypeEnum.VM_FEATURES));
        assertEquals(List.of("host-1"), ((AffinityConfigDTO) configs.get(RecoverConfigTypeEnum.AFFINITY)).getHostUuids());
        assertEquals(Map.of("VSS_SNAPSHOT", true, "FILE_LEVEL_RESTORE", false),
                ((ManageGuestToolConfigDTO) configs.get(RecoverConfigTypeEnum.GUEST_TOOL)).getApplications());
        UpdateDtoAcropolisBootConfigDTO boot = (UpdateDtoAcropolisBootConfigDTO) configs.get(RecoverConfigTypeEnum.BOOT);
        assertEquals(UpdateDtoAcropolisBootConfigDTO.BootDeviceTypeEnum.DISK, boot.getBootDeviceType());
        // Index 0 comes from the backed-up boot disk address scsi.0.
        assertEquals(0, boot.getDiskAddress().getDeviceIndex());
        assertEquals(3, boot.getBootDeviceOrder().size());
        // The machine type is queued as the "q35" string taken from the backup.
        assertEquals("q35", configs.get(RecoverConfigTypeEnum.MACHINE_TYPE));
    }

    @Test
    void restoreGivesEachTicketTheNewDiskOnItsOwnBusAndIndex() throws Exception {
        NutanixCluster cluster = new NutanixCluster("6.7.1");
        NutanixService service = new NutanixService(cluster);
        NutanixBackup.Vm.Builder backup = backupOf("6.5.2").toBuilder();
        // Moves the backed-up CD-ROM to ide.1. Afterwards no backed-up disk sits at ide.0, the
        // address the "boot" ticket asks for.
        backup.getConfigBuilder().getVmDiskInfoBuilder(2).getDiskAddressBuilder().setDeviceIndex(1).setDiskLabel("ide.1");
        // These two tickets replace the defaults and ask for disks of 60 GiB (64424509440 bytes)
        // on ide.0 and 200 GiB on scsi.0.
        Vm.OperationTicket ticket = restoreTicket(cluster.addNetwork("prod"), true).setDisksTickets(new HashMap<>(Map.of(
                "boot", new Vm.DiskTicket().setLabel("ide.0").setCapacity(60 * GIB).setStorageContainerUuid("ctr-2"),
                "data", new Vm.DiskTicket().setLabel("scsi.0").setCapacity(200 * GIB).setStorageContainerUuid("ctr-2"))));

        GetDtoUhuraVmConfigDTO vm = Vm.restore(new RecoveryState(), backup.build(), ticket, service);

        // Each ticket is checked against the disk at its own label. A size mismatch would show if
        // new disks were assigned to tickets in map order instead.
        for (Map.Entry<String, String> labelOfTicket : Map.of("boot", "ide.0", "data", "scsi.0").entrySet()) {
            GetDtoApplianceConfigurationVirtualDiskDTO disk = service.getVirtualDisk(vmdiskAt(vm, labelOfTicket.getValue()));
            Vm.DiskTicket restored = ticket.getDiskTicket(labelOfTicket.getKey());
            assertEquals(restored.getCapacity(), disk.getDiskCapacityInBytes());
            assertEquals(disk.getUuid(), restored.getUuid());
            assertEquals(disk.getNutanixNfsfilePath(), restored.getTargetBaseFileName());
        }
    }

    @Test
    void restoreBelow65OfAPartialRestoreSendsTheBasicsOnly() throws Exception {
        NutanixCluster cluster = new NutanixCluster("6.1.3");
        String prod = cluster.addNetwork("prod");
        NutanixService service = new NutanixService(cluster);
        RecoveryState state = new RecoveryState();
        // generateMac set means the restored NIC must not reuse the backed-up MAC.
        Vm.OperationTicket ticket = restoreTicket(prod, false).setGenerateMac(true);
        NutanixBackup.Vm.Builder backup = backupOf("6.5.2").toBuilder();
        // With no boot device type left in the backup, the restored VM is expected to have no boot
        // section at all.
        backup.getConfigBuilder().getBootBuilder().clearBootDeviceType();

        GetDtoUhuraVmConfigDTO vm = Vm.restore(state, backup.build(), ticket, service);

        assertEquals(4096L, vm.getMemoryMb());
        // At 6.1, HA priority, GPUs, boot and VLAN mode are not sent, although the backup holds
        // them.
        assertNull(vm.getHaPriority());
        assertTrue(vm.getVmGpus().isEmpty());
        assertNull(vm.getBoot());
        GetDtoAcropolisVMNicSpecDTO nic = vm.getVmNics().get(0);
        assertEquals(prod, nic.getNetworkUuid());
        assertNotEquals(MAC, nic.getMacAddress());
        assertNull(nic.getVlanMode());
        // The new scsi.0 disk and the empty CD-ROM make 2 entries.
        assertEquals(2, vm.getVmDiskInfo().size());
        // With fullRestore false on a 6.1 cluster, nothing is queued for a later update.
        assertTrue(state.getRecoverConfigs().isEmpty());
    }

    @Test
    void restoreQueuesNoBootFromANicOrFromTheEmptiedCdrom() throws Exception {
        NutanixBackup.Vm backup = backupOf("6.5.2");
        NutanixBackup.Vm.Builder nicBoot = backup.toBuilder();
        // The first variant boots from a NIC.
        nicBoot.getConfigBuilder().getBootBuilder()
                .setBootDeviceType(NutanixBackup.Vm.Config.BootConfigDTO.BootDeviceTypeEnum.NIC);
        NutanixBackup.Vm.Builder cdromBoot = backup.toBuilder();
        // The second variant points the boot disk at the backed-up CD-ROM address ide.0, whose
        // drive is recreated empty.
        cdromBoot.getConfigBuilder().getBootBuilder()
                .setDiskAddress(backup.getConfig().getVmDiskInfo(2).getDiskAddress());

        // Each variant gets a fresh cluster, service and RecoveryState, so a queue from one cannot
        // satisfy the other's check.
        for (NutanixBackup.Vm.Builder refused : List.of(nicBoot, cdromBoot)) {
            NutanixCluster cluster = new NutanixCluster("6.5.2");
            RecoveryState state = new RecoveryState();
            Vm.restore(state, refused.build(), restoreTicket(cluster.addNetwork("prod"), true), new NutanixService(cluster));
            // Neither variant queues a boot config, and the machine type is expected to be left
            // out along with it.
            assertFalse(state.getRecoverConfigs().containsKey(RecoverConfigTypeEnum.BOOT));
            assertFalse(state.getRecoverConfigs().containsKey(RecoverConfigTypeEnum.MACHINE_TYPE));
        }
    }

    @Test
    void restoreFailsWhenTheClusterRefusesTheVm() throws Exception {
        NutanixCluster cluster = new NutanixCluster("6.5.2");
        NutanixBackup.Vm backup = backupOf("6.5.2");
        // The ticket sends the NIC to a network the cluster never created, so the cluster refuses
        // the create call.
        Vm.OperationTicket ticket = restoreTicket("no-such-network", true);

        NutanixActionException e = assertThrows(NutanixActionException.class,
                () -> Vm.restore(new RecoveryState(), backup, ticket, new NutanixService(cluster)));

        // The cluster's IllegalArgumentException is kept as the cause, with failure reason NESTED
        // and Nutanix reason GENERIC.
        assertEquals(NutanixActionException.NutanixFailureReason.GENERIC, e.getNutanixReason());
        assertEquals(ActionException.FailureReason.NESTED, e.getReason());
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
        // The failed create leaves the disk ticket without a target file name.
        assertNull(ticket.getDiskTicket("base-0").getTargetBaseFileName());
    }

    @Test
    void updateVmAppliesTheQueuedBootSettings() throws Exception {
        NutanixCluster cluster = new NutanixCluster("6.7.1");
        NutanixService service = new NutanixService(cluster);
        RecoveryState state = new RecoveryState();
        // The restore queues a BOOT config that this test then sends by hand.
        GetDtoUhuraVmConfigDTO vm = Vm.restore(state, backupOf("6.5.2"),
                restoreTicket(cluster.addNetwork("prod"), true), service);
        // The update combines the queued boot config with a machine type of "pc", which differs
        // from the backed-up "q35".
        UpdateDtoUhuraVmConfigDTO update = new UpdateDtoUhuraVmConfigDTO().uuid(vm.getUuid())
                .boot((UpdateDtoAcropolisBootConfigDTO) state.getRecoverConfigs().get(RecoverConfigTypeEnum.BOOT))
                .machineType("pc");

        Vm.updateVm(update, service);

        GetDtoUhuraVmConfigDTO updated = service.getVm(vm.getUuid(), true, false);
        // The boot points at the restored scsi.0 disk and starts with DISK in its order.
        assertEquals(GetDtoAcropolisBootConfigDTO.BootDeviceTypeEnum.DISK, updated.getBoot().getBootDeviceType());
        assertEquals(vmdiskAt(vm, "scsi.0"), updated.getBoot().getDiskAddress().getVmdiskUuid());
        assertEquals(GetDtoAcropolisBootConfigDTO.BootDeviceOrderEnum.DISK, updated.getBoot().getBootDeviceOrder().get(0));
        // secureBoot comes from the backup through the queued boot config.
        assertTrue(updated.getBoot().isSecureBoot());
        // The "pc" string is stored as the PC machine type.
        assertEquals(GetDtoUhuraVmConfigDTO.MachineTypeEnum.PC, updated.getMachineType());
        // The read-back was fetched with its third argument false, and the test expects no NIC
        // list in it.
        assertNull(updated.getVmNics());

        // An unknown VM uuid fails with NutanixActionException.
        assertThrows(NutanixActionException.class,
                () -> Vm.updateVm(new UpdateDtoUhuraVmConfigDTO().uuid("gone"), service));
    }

    @Test
    void resolvesBusesAddressesAndLabels() throws Exception {
        // Bus names are matched regardless of case, and an unknown name fails with
        // NutanixActionException.
        assertEquals(CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.SCSI, Vm.resolveDeviceBusType("Scsi"));
        assertEquals(CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.NVME, Vm.resolveDeviceBusType("nvme"));
        assertThrows(NutanixActionException.class, () -> Vm.resolveDeviceBusType("floppy"));

        GetDtoAcropolisVMDiskAddressDTO own = new GetDtoAcropolisVMDiskAddressDTO().vmdiskUuid("d-1");
        GetDtoAcropolisVMDiskAddressDTO bare = new GetDtoAcropolisVMDiskAddressDTO().diskLabel("scsi.2");
        GetDtoAcropolisVMDiskAddressDTO source = new GetDtoAcropolisVMDiskAddressDTO().vmdiskUuid("d-0");
        GetDtoUhuraVmDiskCloneDTO clone = new GetDtoUhuraVmDiskCloneDTO().diskAddress(source);
        // The disk's own address wins when it has a vmdisk uuid. Otherwise the clone's source
        // address is used, and with no clone the bare address itself is returned.
        assertSame(own, Vm.resolveDiskAddress(new GetDtoUhuraVmDiskInfoDTO().diskAddress(own).vmDiskClone(clone)));
        assertSame(source, Vm.resolveDiskAddress(new GetDtoUhuraVmDiskInfoDTO().diskAddress(bare).vmDiskClone(clone)));
        assertSame(bare, Vm.resolveDiskAddress(new GetDtoUhuraVmDiskInfoDTO().diskAddress(bare)));

        // A label splits at the dot into index 3 (getOne) and bus "sata" (getTwo).
        Pair<Integer, String> info = Vm.resolveDiskInfo("sata.3");
        assertEquals(3, info.getOne());
        assertEquals("sata", info.getTwo());
        // A label with no dot, or with a non-numeric index, fails with NutanixActionException.
        assertThrows(NutanixActionException.class, () -> Vm.resolveDiskInfo("sata"));
        assertThrows(NutanixActionException.class, () -> Vm.resolveDiskInfo("sata.x"));
    }
}
