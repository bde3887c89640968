/*
 * Tests the Vm helper's backup, restore, replication, reconfiguration, disk attach and detach,
 * delete and query operations against a HypervHost and the HypervService built on it. Before each
 * test, a generation 2 source VM is defined through the management services. The private helpers
 * below read devices back by resource type, so assertions compare settings rather than instance
 * IDs. Backup tests parse the HypervBackup message that the operation ticket holds. Restore and
 * replication tests feed that message, or the live VM, back into Vm with tickets that map disks
 * and NICs to new targets. Tickets carry state across calls: a second backup or replication with
 * the same ticket is expected to reuse and re-key its disk tickets.
 */
package com.ralvidex.nbr.controller.hyperv.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException.HypervFailureReason;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;

import intel.management.wsman.constants.HypervJavaConstants.HYPERV_VERSION;
import intel.management.wsman.constants.HypervTypes.HYPERV_TYPE;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_SettingData;
import intel.management.wsman.core.model.hyperv.Msvm_BootSourceSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetSwitchPortVlanSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ProcessorSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_ImageManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.HypervHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VmTest {

    /**
     * Subtype string that isGen2 accepts; the backup and the replicas are expected to carry it
     * unchanged.
     */
    private static final String GEN2 = "Microsoft:Hyper-V:SubType:2";
    /**
     * Namespace prefix used to build the NIC's parent reference from the NIC class's simple name;
     * the other references go through the HYPERV_TYPE overload.
     */
    private static final String NAMESPACE = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/";
    private static final String WEB_DISK = "C:\\VMs\\Web\\Web.vhdx";
    /**
     * MAC of the source NIC, set static; tickets map it to the DMZ switch, and the restore and
     * replication tests look the NIC up by this value.
     */
    private static final String MAC = "00155D0A0B0C";
    /**
     * 10 shifted left by 30 gives 10 GiB, or 10737418240 bytes. It is the max internal size of
     * every disk created here, and backups and created target disks are expected to report it
     * back.
     */
    private static final long SIZE = 10L << 30;
    /**
     * Firmware device path of the extra boot source; it must come first in the source's boot order
     * once defineWeb reorders it.
     */
    private static final String BOOT_FILE = "HD(1,GPT)/File(\\EFI\\Microsoft\\Boot\\bootmgfw.efi)";

    /**
     * These fields are per instance, and JUnit Jupiter creates a new test instance for each test
     * by default, so each test gets its own host, services and switches.
     */
    private final HypervHost host = new HypervHost("HV01", HYPERV_VERSION.V2019);
    private final HypervService service = new HypervService(host);
    private final Msvm_VirtualSystemManagementService vms = service.getVirtualSystemManagementService();
    private final Msvm_ImageManagementService ims = service.getImageManagementService();
    /**
     * The source NIC sits on LAN, and every restore, replication and reconfiguration ticket maps
     * it to DMZ, so the tests can see that the connection moved.
     */
    private final Msvm_VirtualEthernetSwitchSettingData lan = host.createSwitch("LAN");
    private final Msvm_VirtualEthernetSwitchSettingData dmz = host.createSwitch("DMZ");
    /**
     * Source VM, defined anew by defineWeb before each test.
     */
    private Msvm_ComputerSystem web;

    /**
     * The source VM "web" (generation 2): 2 CPUs and 2048 MB, a SCSI controller with the disk at
     * 0 and a DVD drive at 1, a NIC on LAN in VLAN 42, and the boot order boot file, disk, NIC.
     */
    @BeforeEach
    void defineWeb() throws Exception {
        // The image must exist before the storage entry added in attachDisk points at it.
        createDisk(WEB_DISK);
        web = vms.defineSystem(new Msvm_VirtualSystemSettingData().setElementName("web").setVirtualSystemSubType(GEN2).setVirtualNumaEnabled(true), null);
        Msvm_MemorySettingData memory = web.getMemorySettingData();
        memory.setVirtualQuantity(2048L);
        Msvm_ProcessorSettingData cpu = web.getProcessorSettingData().get(0);
        cpu.setVirtualQuantity(2L);
        // Memory and processor settings are read back, changed, and written together in one modify
        // call.
        vms.modifyResourceSettings(new CIM_ResourceAllocationSettingData[] {memory, cpu});
        // The returned controller instance ID becomes the parent of both the disk drive and the
        // DVD drive; the restore test expects the DVD back at address "1".
        String scsi = add(web, scsiController());
        attachDisk(web, scsi, "0", WEB_DISK);
        add(web, HypervHost.device(new Msvm_ResourceAllocationSettingData(), 16, "Microsoft:Hyper-V:Virtual CD/DVD Drive", "DVD Drive")
                .setAddressOnParent("1").setParent(service.parentReference(HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA, scsi)));
        // The NIC takes two entries: the adapter with the static MAC, then a connection whose
        // parent is the adapter and whose host resource is the LAN switch.
        CIM_EthernetPortAllocationSettingData nic = service.getSyntheticEthernetPortTemplate();
        nic.setAddress(MAC);
        nic.setStaticMacAddress(true);
        Msvm_EthernetPortAllocationSettingData connection = service.getEthernetPortAllocationTemplate();
        // Enabled state 2 is the value the restore test later checks on the restored connection.
        connection.setEnabledState(2);
        connection.setHostResource(switchReference(lan)).setParent(service.parentReference(NAMESPACE, nic.getClass().getSimpleName(), add(web, nic)));
        Msvm_EthernetSwitchPortVlanSettingData vlan = new Msvm_EthernetSwitchPortVlanSettingData();
        vlan.setOperationMode(1);
        vlan.setAccessVlanId(42);
        // The VLAN setting is a feature setting hung on the connection's instance ID;
        // vlanOfConnection reads it back from there, and backups store it as getSettings(0) of the
        // connection resource.
        vms.addFeatureSettings(InstanceId.fromInstanceId(add(web, connection)), new CIM_SettingData[] {vlan});
        Msvm_BootSourceSettingData file = new Msvm_BootSourceSettingData();
        file.setBootSourceType(3L);
        file.setFirmwareDevicePath(BOOT_FILE);
        // Adding a boot source appends it to the VM's boot source order.
        vms.addBootSourceSettings(id(web), new Msvm_BootSourceSettingData[] {file});
        // The backup test's assertion shows that the order read here is disk, NIC, boot file.
        // Picking indexes 2, 0, 1 moves the boot file to the front and keeps the disk before the
        // NIC.
        String[] order = web.getVirtualSystemSettingData().getBootSourceOrder();
        vms.modifySystemSettings(new Msvm_VirtualSystemSettingData().setInstanceID(id(web)).setBootSourceOrder(new String[] {order[2], order[0], order[1]}));
    }

    /**
     * Returns the VM's instance ID string, the form that Vm's operations and add take.
     */
    private static String id(Msvm_ComputerSystem vm) {
        return vm.getInstanceId().getInstanceId();
    }

    /**
     * Fetches the VM again through the virtual machine service, so tests read the state Vm left
     * rather than a held object.
     */
    private Msvm_ComputerSystem vm(String id) throws HypervException {
        return service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(id));
    }

    /**
     * Adds one device to the VM and returns the InstanceID selector of the first returned
     * reference, which callers use as the parent of later devices.
     */
    private String add(Msvm_ComputerSystem vm, CIM_ResourceAllocationSettingData device) throws HypervException {
        return (String) vms.addResourceSettings(id(vm), new CIM_ResourceAllocationSettingData[] {device})[0].getSelectorValue("InstanceID");
    }

    /**
     * Builds a SCSI controller entry; attach on a VM without one is expected to fail with
     * INVALID_ARGUMENT.
     */
    private static Msvm_ResourceAllocationSettingData scsiController() {
        return HypervHost.device(new Msvm_ResourceAllocationSettingData(), 6, "Microsoft:Hyper-V:Synthetic SCSI Controller", "SCSI Controller");
    }

    /**
     * Creates an image of SIZE at path with format 3 and type 3; backups are expected to report
     * format 3 for such a disk.
     */
    private void createDisk(String path) throws HypervException {
        ims.createVirtualHardDisk(new Msvm_VirtualHardDiskSettingData().setPath(path).setFormat(3).setType(3).setMaxInternalSize(BigInteger.valueOf(SIZE)), null);
    }

    /**
     * Attaching takes two entries: a disk drive on the controller at the given address, then a
     * storage entry whose host resource is the image path and whose parent is that drive.
     * storagePaths and the type 17 counts in the tests read these two back.
     */
    private void attachDisk(Msvm_ComputerSystem vm, String controller, String address, String path) throws HypervException {
        String drive = add(vm, service.getDiskResourceTemplate().setAddressOnParent(address)
                .setParent(service.parentReference(HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA, controller)));
        add(vm, service.getDiskStorageTemplate().setHostResource(path).setParent(service.parentReference(HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA, drive)));
    }

    /**
     * References a switch by its virtual system identifier, matching what connections store in
     * their host resource, so tests compare host resources with this string.
     */
    private String switchReference(Msvm_VirtualEthernetSwitchSettingData settings) {
        return service.parentReferenceByName(HYPERV_TYPE.MSVM_VIRTUAL_ETHERNET_SWITCH, settings.getVirtualSystemIdentifier());
    }

    /**
     * Filters all the VM's settings by resource type, keeping the VM's order; a type with no
     * devices gives an empty list.
     */
    private static List<CIM_ResourceAllocationSettingData> devices(Msvm_ComputerSystem vm, int type) throws HypervException {
        return vm.getAllResourceAllocationSettingData().stream().filter(device -> type == device.getResourceType()).collect(Collectors.toList());
    }

    /**
     * Asserts that exactly one device has the type, failing the test on zero or several, and
     * returns it.
     */
    private static CIM_ResourceAllocationSettingData single(Msvm_ComputerSystem vm, int type) throws HypervException {
        List<CIM_ResourceAllocationSettingData> devices = devices(vm, type);
        assertEquals(1, devices.size());
        return devices.get(0);
    }

    /**
     * Takes the first host resource of each type 31 entry, which is the image path of each
     * attached disk, in device order; a VM without images gives an empty list.
     */
    private static List<String> storagePaths(Msvm_ComputerSystem vm) throws HypervException {
        return devices(vm, 31).stream().map(storage -> storage.getHostResource()[0]).collect(Collectors.toList());
    }

    /**
     * Reads the feature settings on the VM's single connection; asserting one setting and then
     * casting it means a second feature, or another kind of setting, fails the test.
     */
    private static Integer vlanOfConnection(Msvm_ComputerSystem vm) throws HypervException {
        List<CIM_SettingData> settings = vm.getAdditionalSettingData(single(vm, 33).getInstanceID());
        assertEquals(1, settings.size());
        return ((Msvm_EthernetSwitchPortVlanSettingData) settings.get(0)).getAccessVlanId();
    }

    /**
     * Maps each boot source's instance ID to its firmware path, then turns each boot order entry
     * into a path. This way VMs with different instance IDs but the same boot devices compare
     * equal. A duplicate instance ID makes Collectors.toMap throw, and a reference with no
     * matching boot source gives null.
     */
    private static List<String> bootOrder(Msvm_ComputerSystem vm) throws HypervException {
        Map<String, String> paths = vm.getBootSourceSettingData().stream()
                .collect(Collectors.toMap(CIM_SettingData::getInstanceID, Msvm_BootSourceSettingData::getFirmwareDevicePath));
        return Arrays.stream(vm.getVirtualSystemSettingData().getBootSourceOrder())
                .map(ref -> paths.get(StringUtils.extractReferenceId(ref))).collect(Collectors.toList());
    }

    /**
     * Same check as single on a VM, but over the devices in a parsed backup message.
     */
    private static HypervBackup.Vm.Resource single(HypervBackup.Vm backup, int type) {
        List<HypervBackup.Vm.Resource> devices = backup.getDevicesList().stream().filter(device -> type == device.getResourceType()).collect(Collectors.toList());
        assertEquals(1, devices.size());
        return devices.get(0);
    }

    /**
     * Backs up the source with its disk mapped to a backup folder, passing the same snapshot as
     * both snapshot arguments, then parses the config the ticket receives.
     */
    private HypervBackup.Vm backupOfWeb() throws Exception {
        Vm.OperationTicket ticket = new Vm.OperationTicket().setDisksMap(Map.of(WEB_DISK, "E:\\Backup"));
        Vm.backup(web.getVirtualSystemSettingData(), web.getVirtualSystemSettingData(), ticket, service);
        return HypervBackup.Vm.parseFrom(ticket.getVmConfig());
    }

    /**
     * Restore tickets map disks by label rather than by path as backups do, and seed a disk ticket
     * keyed by the backup's disk UUID. The HashMap keeps that map changeable, since Map.of is not,
     * and restore writes the target file name into the ticket.
     */
    private Vm.OperationTicket restoreTicket(HypervBackup.Vm backup) {
        String uuid = single(backup, 31).getDiskUuid();
        return new Vm.OperationTicket().setName("web-restored").setConfigPath("D:\\Restore")
                .setDisksMap(Map.of("Hard disk 1", "D:\\Restore")).setNicsMap(Map.of(MAC, dmz.getInstanceID()))
                .setDisksTickets(new HashMap<>(Map.of(uuid, new Vm.DiskTicket().setUuid(uuid))))
                .setEventListener(new PluginEventListener());
    }

    @Test
    void backupSavesTheConfigurationAndTicketsOfNicsAndDisks() throws Exception {
        Vm.OperationTicket ticket = new Vm.OperationTicket().setDisksMap(Map.of(WEB_DISK, "E:\\Backup"));
        Msvm_VirtualSystemSettingData snapshot = web.getVirtualSystemSettingData();
        // Passing the same snapshot twice is the plain backup case, and the call must return true.
        assertTrue(Vm.backup(snapshot, snapshot, ticket, service));

        HypervBackup.Vm backup = HypervBackup.Vm.parseFrom(ticket.getVmConfig());
        assertEquals("web", backup.getConfig().getName());
        // The version and subtype are taken from the source's settings as stored in the message.
        assertEquals("9.0", backup.getConfig().getVersion());
        assertEquals(GEN2, backup.getConfig().getVirtualSystemSubType());
        // Boot order is stored as firmware paths: the file path first, then the disk as SCSI
        // location 0,0, then the NIC by its MAC.
        assertEquals(List.of(BOOT_FILE, "VMBus/Scsi(0,0)", "VMBus/MAC(" + MAC + ")"), backup.getConfig().getBootSourceOrderList().stream()
                .map(HypervBackup.Vm.Setting::getFirmwareDevicePath).collect(Collectors.toList()));
        assertEquals(2048L, single(backup, 4).getVirtualQuantity());
        // Drive and storage entries share the label "Hard disk 1", and the storage's parent is the
        // drive's instance ID; this is the pairing that gives disks their labels.
        HypervBackup.Vm.Resource drive = single(backup, 17);
        HypervBackup.Vm.Resource disk = single(backup, 31);
        assertEquals("Hard disk 1", drive.getLabel());
        assertEquals("Hard disk 1", disk.getLabel());
        assertEquals(drive.getInstanceId(), disk.getParent());
        assertEquals(SIZE, disk.getDiskCapacity());
        assertEquals(3, disk.getDiskFormat());
        assertEquals(42, single(backup, 33).getSettings(0).getAccessVlanId());
        assertEquals("Network adapter 1", ticket.getNicsTickets().get(0).getLabel());
        assertEquals(MAC, ticket.getNicsTickets().get(0).getMac());
        // Disk tickets are keyed by the lower-cased image path.
        Vm.DiskTicket diskTicket = ticket.getDiskTicket(WEB_DISK.toLowerCase());
        assertEquals(disk.getDiskUuid(), diskTicket.getUuid());
        // The base file UUID is the image's virtual disk ID as the image service reports it.
        assertEquals(ims.getVirtualHardDiskSettingData(WEB_DISK).getSettingData().getVirtualDiskId(), diskTicket.getBaseFileUuid());

        // The disk was backed up under another path before: its ticket moves to the new path.
        ticket.getDisksTickets().clear();
        // The old key is lower-cased like real keys, while the base file name keeps the old path's
        // case; after the next run the base file name must read WEB_DISK and only one entry may
        // remain.
        ticket.setDiskTicket("c:\\vms\\old\\web.vhdx", diskTicket.setBaseFileName("C:\\VMs\\Old\\Web.vhdx"));
        Vm.backup(snapshot, snapshot, ticket, service);
        assertEquals(Map.of(WEB_DISK.toLowerCase(), diskTicket), ticket.getDisksTickets());
        assertEquals(WEB_DISK, diskTicket.getBaseFileName());
    }

    @Test
    void enumNicsAndResolveDisksLabelTheSnapshotsDevices() throws Exception {
        Vm.OperationTicket ticket = new Vm.OperationTicket().setDisksMap(Map.of(WEB_DISK, "E:\\Replica"));
        // Both calls fill the same ticket: one from the snapshot's NICs, the other from its disks.
        Vm.enumNics(web.getVirtualSystemSettingData(), ticket);
        Vm.resolveDisks(web.getVirtualSystemSettingData(), ticket, service);

        assertEquals("Network adapter 1", ticket.getNicsTickets().get(0).getLabel());
        assertEquals(MAC, ticket.getNicsTickets().get(0).getMac());
        Vm.DiskTicket disk = ticket.getDiskTicket(WEB_DISK.toLowerCase());
        // The latest file name keeps the path's original case even though its key is lower-cased.
        assertEquals(WEB_DISK, disk.getLatestFileName());
        assertEquals("Hard disk 1", disk.getLabel());
    }

    @Test
    void resolveLabeledDisksDescribesTheBaseOfADifferencingChain() throws Exception {
        String current = "C:\\VMs\\Web\\Web_1.avhdx";
        // Creates a differencing image whose parent is the source disk; pointing the storage entry
        // at it makes the VM's current file differ from its base.
        ims.createVirtualHardDisk(new Msvm_VirtualHardDiskSettingData().setPath(current).setParentPath(WEB_DISK), null);
        vms.modifyResourceSettings(new CIM_ResourceAllocationSettingData[] {single(web, 31).setHostResource(current)});
        HashMap<String, DiskState> states = new HashMap<>();
        // States are keyed by disk label.
        Vm.resolveLabeledDisks(web.getVirtualSystemSettingData(), states);

        DiskState state = states.get("Hard disk 1");
        assertEquals(WEB_DISK, state.getSourceBase());
        assertEquals(current, state.getSourceCurrent());
        assertEquals(ims.getVirtualHardDiskSettingData(WEB_DISK).getSettingData().getVirtualDiskId(), state.getSourceDiskUuid());
        assertEquals(SIZE, state.getCapacity());
        String uuid = state.getUuid();
        // A second pass over the same map must update the existing state in place, keeping both
        // its object and its UUID.
        Vm.resolveLabeledDisks(web.getVirtualSystemSettingData(), states);
        assertSame(state, states.get("Hard disk 1"));
        assertEquals(uuid, state.getUuid());
    }

    @Test
    void restoreDefinesTheVmWithItsDisksBootOrderAndNics() throws Exception {
        HypervBackup.Vm backup = backupOfWeb();
        Vm.OperationTicket ticket = restoreTicket(backup);
        // Full restore is set before restore runs; the failure test below leaves it unset.
        ticket.setFullRestore(true);
        Msvm_ComputerSystem vm = Vm.restore(backup, ticket, service);

        assertEquals("web-restored", vm.getElementName());
        assertEquals(2048L, vm.getMemorySettingData().getVirtualQuantity());
        assertEquals(2L, vm.getProcessorSettingData().get(0).getVirtualQuantity());
        // The restored image is named from the new VM name plus "_1", placed in the folder mapped
        // to "Hard disk 1": here D:\Restore\web-restored_1.vhdx.
        String path = "D:\\Restore\\web-restored_1.vhdx";
        assertEquals(List.of(path), storagePaths(vm));
        assertEquals(SIZE, ims.getVirtualHardDiskSettingData(path).getSettingData().getMaxInternalSize().longValue());
        // Restore writes the created path into the disk ticket keyed by the backup's disk UUID.
        assertEquals(path, ticket.getDiskTicket(single(backup, 31).getDiskUuid()).getTargetLatestFileName());
        assertEquals("1", single(vm, 16).getAddressOnParent());
        assertEquals(MAC, single(vm, 10).getAddress());
        // The connection now points at DMZ, taken from the NIC map, while its enabled state and
        // VLAN 42 come from the backup.
        assertEquals(switchReference(dmz), single(vm, 33).getHostResource()[0]);
        assertEquals(2, ((Msvm_EthernetPortAllocationSettingData) single(vm, 33)).getEnabledState());
        assertEquals(42, vlanOfConnection(vm));
        // Comparing paths checks that the boot file, disk and NIC keep the source's order on the
        // restored VM.
        assertEquals(bootOrder(web), bootOrder(vm));
    }

    @Test
    void restoreRemovesTheVmItDefinedWhenItFails() throws Exception {
        HypervBackup.Vm backup = backupOfWeb();
        // Pre-creating an image at the path restore would give the disk makes disk creation run
        // into an existing file.
        String existing = "D:\\Restore\\web-restored_1.vhdx";
        createDisk(existing);
        HypervActionException ex = assertThrows(HypervActionException.class, () -> Vm.restore(backup, restoreTicket(backup), service));
        assertEquals(HypervFailureReason.ALREADY_EXISTS, ex.getHypervReason());
        assertEquals(existing, ex.getHint());
        // Only the source VM remains, so the VM that restore defined was removed, and the existing
        // image is left in place.
        assertEquals(1, host.getVmCount());
        assertNotNull(ims.getVirtualHardDiskSettingData(existing));

        // stopped while creating the disks
        Vm.OperationTicket stopped = restoreTicket(backup).setName("web-stopped").setStopToken(() -> true);
        assertThrows(StoppedActionException.class, () -> Vm.restore(backup, stopped, service));
        assertEquals(1, host.getVmCount());
    }

    @Test
    void flashBootRestoreUsesTheHostDiskAndKeepsTheConnectionSettings() throws Exception {
        HypervBackup.Vm backup = backupOfWeb();
        // setFlashBoot is applied first, and then the disk's target file is replaced with a
        // physical drive path.
        Vm.OperationTicket ticket = restoreTicket(backup).setFlashBoot();
        ticket.setFullRestore(true);
        // Pointing the disk ticket at a host physical drive makes restore attach that drive
        // instead of creating an image.
        ticket.getDiskTicket(single(backup, 31).getDiskUuid()).setTargetLatestFileName("\\\\.\\PHYSICALDRIVE3");
        Msvm_ComputerSystem vm = Vm.restore(backup, ticket, service);

        CIM_ResourceAllocationSettingData drive = single(vm, 17);
        assertEquals("Microsoft:Hyper-V:Physical Disk Drive", drive.getResourceSubType());
        // The expected host resource holds the device path with each backslash doubled:
        // \\.\PHYSICALDRIVE3 appears as \\\\.\\PHYSICALDRIVE3 inside the reference string.
        assertTrue(drive.getHostResource()[0].contains("Msvm_DiskDrive.DeviceID=\"\\\\\\\\.\\\\PHYSICALDRIVE3\""));
        // No image storage entries are added; the physical drive is the only disk attached.
        assertTrue(storagePaths(vm).isEmpty());
        assertEquals(42, vlanOfConnection(vm));
        assertTrue(Vm.isFlashBooted(id(vm), service));
    }

    @Test
    void replicateCreatesTheReplicaThenReconcilesIt() throws Exception {
        // A replication ticket maps the disk by its source path, whereas the backup-based
        // replication tests map it by label.
        Vm.OperationTicket ticket = new Vm.OperationTicket().setName("web-replica").setConfigPath("E:\\Replica")
                .setDisksMap(Map.of(WEB_DISK, "E:\\Replica")).setNicsMap(Map.of(MAC, dmz.getInstanceID()));
        // Replicate returns the new VM's instance ID, which is used to fetch the replica afresh.
        String id = Vm.replicate(web, web.getVirtualSystemSettingData(), ticket, service);

        Msvm_ComputerSystem replica = vm(id);
        assertEquals("web-replica", replica.getElementName());
        assertEquals(GEN2, replica.getVirtualSystemSettingData().getVirtualSystemSubType());
        assertEquals(2048L, replica.getMemorySettingData().getVirtualQuantity());
        assertEquals(2L, replica.getProcessorSettingData().get(0).getVirtualQuantity());
        Vm.DiskTicket disk = ticket.getDiskTicket(WEB_DISK.toLowerCase());
        String target = disk.getTargetBaseFileName();
        // The replica disk is created under the mapped folder; the test pins only that prefix.
        assertTrue(target.startsWith("E:\\Replica\\"));
        assertEquals(List.of(target), storagePaths(replica));
        assertEquals(SIZE, ims.getVirtualHardDiskSettingData(target).getSettingData().getMaxInternalSize().longValue());
        // The DVD drive is carried over to the replica.
        assertEquals(1, devices(replica, 16).size());
        assertEquals(switchReference(dmz), single(replica, 33).getHostResource()[0]);
        assertEquals(42, vlanOfConnection(replica));
        assertEquals(bootOrder(web), bootOrder(replica));

        // The source gets more memory, and its disk's ticket still stands under the disk's former path.
        Msvm_MemorySettingData memory = web.getMemorySettingData();
        memory.setVirtualQuantity(4096L);
        vms.modifyResourceSettings(new CIM_ResourceAllocationSettingData[] {memory});
        ticket.getDisksTickets().clear();
        ticket.setDiskTicket("c:\\vms\\old\\web.vhdx", disk.setBaseFileName("C:\\VMs\\Old\\Web.vhdx"));
        // Setting the replica on the ticket turns the next call into an update of that VM, which
        // must return the same ID.
        ticket.setVm(replica);
        assertEquals(id, Vm.replicate(web, web.getVirtualSystemSettingData(), ticket, service));

        // The source's new memory size must show on the replica.
        assertEquals(4096L, replica.getMemorySettingData().getVirtualQuantity());
        // As in the backup test, the stale ticket is re-keyed under the current lower-cased path.
        assertEquals(Map.of(WEB_DISK.toLowerCase(), disk), ticket.getDisksTickets());
        assertEquals(List.of(target), storagePaths(replica));
        // The existing replica disk is kept and not marked for rebuild, and no second NIC is
        // added.
        assertFalse(disk.forceRebuild());
        assertEquals(1, devices(replica, 10).size());
        assertEquals(42, vlanOfConnection(replica));
    }

    @Test
    void replicateFromBackupUpgradesAndCompletesTheReplica() throws Exception {
        HypervBackup.Vm backup = backupOfWeb();
        String uuid = single(backup, 31).getDiskUuid();
        // A version 8.0 replica that already holds a SCSI controller with a CD drive, type 15, at
        // address 1, where the source has a DVD drive, type 16.
        Msvm_ComputerSystem replica = vms.defineSystem(new Msvm_VirtualSystemSettingData().setElementName("web-replica")
                .setVirtualSystemSubType(GEN2).setVersion("8.0"), null);
        String scsi = add(replica, scsiController());
        add(replica, HypervHost.device(new Msvm_ResourceAllocationSettingData(), 15, "Microsoft:Hyper-V:Virtual CD/DVD Drive", "CD Drive")
                .setAddressOnParent("1").setParent(service.parentReference(HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA, scsi)));
        // the ticket of the disk from when it had another UUID
        Vm.DiskTicket disk = new Vm.DiskTicket().setUuid("old").setBaseFileName("old").setBaseFileUuid(uuid);
        // The disk ticket is keyed "old", but its base file UUID equals the backup disk's UUID;
        // replication is expected to find it by that UUID and re-key it under the backup UUID.
        Vm.OperationTicket ticket = new Vm.OperationTicket().setName("web-replica").setDisksMap(Map.of("Hard disk 1", "E:\\Replica"))
                .setNicsMap(Map.of(MAC, dmz.getInstanceID())).setDisksTickets(new HashMap<>(Map.of("old", disk)));
        ticket.setVm(replica);
        // Returns the existing replica's ID rather than defining a new VM.
        assertEquals(id(replica), Vm.replicateVmFromBackup(backup, ticket, service));

        // The replica's version is raised to the backup's 9.0.
        assertEquals("9.0", replica.getVirtualSystemSettingData().getVersion());
        assertEquals(Map.of(uuid, disk), ticket.getDisksTickets());
        assertTrue(disk.getTargetBaseFileName().startsWith("E:\\Replica\\"));
        assertEquals(List.of(disk.getTargetBaseFileName()), storagePaths(replica));
        // The CD drive is replaced by a DVD drive at the same address, "1".
        assertTrue(devices(replica, 15).isEmpty());
        assertEquals("1", single(replica, 16).getAddressOnParent());
        assertEquals(MAC, single(replica, 10).getAddress());
        assertEquals(switchReference(dmz), single(replica, 33).getHostResource()[0]);
        assertEquals(42, vlanOfConnection(replica));
        assertEquals(bootOrder(web), bootOrder(replica));
    }

    @Test
    void replicateFromBackupTwiceOntoANewerHostKeepsTheReplicaVersion() throws Exception {
        HypervBackup.Vm backup = backupOfWeb();
        // A second host on a newer version: the replica goes there, while the backup came from the
        // V2019 host.
        HypervHost newer = new HypervHost("HV02", HYPERV_VERSION.V2022);
        HypervService target = new HypervService(newer);
        Vm.OperationTicket ticket = new Vm.OperationTicket().setName("web-replica").setConfigPath("E:\\Replica")
                .setDisksMap(Map.of("Hard disk 1", "E:\\Replica")).setNicsMap(Map.of(MAC, newer.createSwitch("DMZ").getInstanceID()))
                .setGenerateMac(true);
        // With no VM on the ticket, the first call defines the replica.
        String id = Vm.replicateVmFromBackup(backup, ticket, target);
        Msvm_ComputerSystem replica = target.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(id));
        // The replica's new NIC gets a MAC of its own.
        assertNotEquals(MAC, single(replica, 10).getAddress());
        ticket.setVm(replica);

        assertEquals(id, Vm.replicateVmFromBackup(backup, ticket, target));
        // After the second run the replica reports 10.0, not the backup's 9.0, so a replica
        // already above the backup version is not set back.
        assertEquals("10.0", replica.getVirtualSystemSettingData().getVersion());
    }

    @Test
    void reconfigRenamesGivesNewMacsAndMovesConnections() throws Exception {
        Vm.OperationTicket ticket = new Vm.OperationTicket().setName("web2").setGenerateMac(true).setNicsMap(Map.of(MAC, dmz.getInstanceID()));
        // Reconfig changes an existing VM in place, found by its instance ID.
        Vm.reconfig(id(web), ticket, service);

        Msvm_ComputerSystem vm = vm(id(web));
        assertEquals("web2", vm.getElementName());
        CIM_EthernetPortAllocationSettingData nic = (CIM_EthernetPortAllocationSettingData) single(vm, 10);
        assertNotNull(nic.getAddress());
        assertNotEquals(MAC, nic.getAddress());
        // A generated MAC is dynamic: the static flag is cleared along with the address change.
        assertFalse(nic.getStaticMacAddress());
        assertEquals(switchReference(dmz), single(vm, 33).getHostResource()[0]);
    }

    /**
     * Defines a generation 2 VM with one SCSI controller and a system disk at address 0; attach
     * and detach by ID work on this VM.
     */
    private Msvm_ComputerSystem transporter() throws Exception {
        Msvm_ComputerSystem transporter = vms.defineSystem(new Msvm_VirtualSystemSettingData().setElementName("transporter").setVirtualSystemSubType(GEN2), null);
        createDisk("E:\\os.vhdx");
        attachDisk(transporter, add(transporter, scsiController()), "0", "E:\\os.vhdx");
        return transporter;
    }

    @Test
    void attachAddsDisksToTheTransporterAndDetachRemovesThem() throws Exception {
        Msvm_ComputerSystem transporter = transporter();
        createDisk("E:\\a.vhdx");
        createDisk("E:\\b.vhdx");
        // Returns a map from image path to guest device name. The system disk holds address 0, so
        // the new disks take addresses 1 and 2 and are expected as /dev/sdb and /dev/sdc.
        assertEquals(Map.of("E:\\a.vhdx", "/dev/sdb", "E:\\b.vhdx", "/dev/sdc"), Vm.attach(id(transporter), List.of("E:\\a.vhdx", "E:\\b.vhdx"), service));
        assertEquals(List.of("E:\\os.vhdx", "E:\\a.vhdx", "E:\\b.vhdx"), storagePaths(transporter));
        assertEquals(List.of("0", "1", "2"), devices(transporter, 17).stream().map(CIM_ResourceAllocationSettingData::getAddressOnParent).collect(Collectors.toList()));

        // Detach removes both the storage entries and their drives, leaving only the system
        // disk's.
        Vm.detach(id(transporter), List.of("E:\\a.vhdx", "E:\\b.vhdx"), service);
        assertEquals(List.of("E:\\os.vhdx"), storagePaths(transporter));
        assertEquals(1, devices(transporter, 17).size());
    }

    @Test
    void attachToTheTransporterRollsBackWhatItAddedOnFailure() throws Exception {
        Msvm_ComputerSystem transporter = transporter();
        createDisk("E:\\a.vhdx");
        // The first image exists and the second does not; the failure must remove the drive
        // already added for the first.
        HypervActionException missing = assertThrows(HypervActionException.class,
                () -> Vm.attach(id(transporter), List.of("E:\\a.vhdx", "E:\\missing.vhdx"), service));
        assertEquals(HypervFailureReason.RESOURCE_NOT_FOUND, missing.getHypervReason());
        assertEquals(List.of("E:\\os.vhdx"), storagePaths(transporter));
        assertEquals(1, devices(transporter, 17).size());

        // one controller of 16 slots, one taken by the system disk
        List<String> disks = new ArrayList<>();
        // Sixteen new disks plus the system disk need 17 slots, so attach must fail on the limit
        // and roll back everything it added.
        for (int i = 0; i < 16; i++) {
            disks.add("E:\\d" + i + ".vhdx");
            createDisk(disks.get(i));
        }
        HypervActionException full = assertThrows(HypervActionException.class, () -> Vm.attach(id(transporter), disks, service));
        assertEquals(HypervFailureReason.TRANSPORTER_DEVICES_LIMIT, full.getHypervReason());
        assertEquals(1, devices(transporter, 17).size());

        // A VM with no SCSI controller at all.
        Msvm_ComputerSystem noScsi = vms.defineSystem(new Msvm_VirtualSystemSettingData().setElementName("bare").setVirtualSystemSubType(GEN2), null);
        assertEquals(ActionException.FailureReason.INVALID_ARGUMENT,
                assertThrows(ActionException.class, () -> Vm.attach(id(noScsi), List.of("E:\\a.vhdx"), service)).getReason());
    }

    @Test
    void attachOnTheHostMountsImagesAndDetachUnmountsThem() throws Exception {
        createDisk("E:\\a.vhdx");
        createDisk("E:\\b.vhdx");
        // The host overload mounts the images on the host itself and maps each path to its mounted
        // image's PnP device path.
        Map<String, String> mounted = Vm.attach(List.of("E:\\a.vhdx", "E:\\b.vhdx"), true, service);
        assertEquals(service.getMountedStorageImage("E:\\a.vhdx").getPnpDevicePath(), mounted.get("E:\\a.vhdx"));
        assertEquals(service.getMountedStorageImage("E:\\b.vhdx").getPnpDevicePath(), mounted.get("E:\\b.vhdx"));
        assertNotEquals(mounted.get("E:\\a.vhdx"), mounted.get("E:\\b.vhdx"));

        // Once an image is unmounted, looking it up throws.
        Vm.detach(List.of("E:\\a.vhdx", "E:\\b.vhdx"), service);
        assertThrows(HypervException.class, () -> service.getMountedStorageImage("E:\\b.vhdx"));

        // a batch that fails leaves nothing mounted
        assertThrows(HypervActionException.class, () -> Vm.attach(List.of("E:\\a.vhdx", "E:\\missing.vhdx"), false, service));
        assertThrows(HypervException.class, () -> service.getMountedStorageImage("E:\\a.vhdx"));
    }

    @Test
    void deleteDestroysTheVmWithItsDisks() throws Exception {
        createDisk("E:\\extra.vhdx");
        // Extra paths given to delete are removed along with the VM's own disks.
        Vm.delete(id(web), new ArrayList<>(List.of("E:\\extra.vhdx")), service);

        assertEquals(Vm.VmPresence.ABSENT, Vm.probeVmPresence(id(web), service));
        assertThrows(HypervException.class, () -> ims.getVirtualHardDiskSettingData(WEB_DISK));
        assertThrows(HypervException.class, () -> ims.getVirtualHardDiskSettingData("E:\\extra.vhdx"));
    }

    @Test
    void queriesTellFlashBootPresenceAndClusterOwner() throws Exception {
        // A random Microsoft-prefixed ID that matches no VM on the host.
        String unknown = "Microsoft:" + UUID.randomUUID().toString().toUpperCase();
        Msvm_ComputerSystem noDrives = vms.defineSystem(new Msvm_VirtualSystemSettingData().setElementName("empty"), null);
        assertFalse(Vm.isFlashBooted(id(web), service));
        // A VM with no drives counts as flash booted, and so does an ID with no VM.
        assertTrue(Vm.isFlashBooted(id(noDrives), service));
        assertTrue(Vm.isFlashBooted(unknown, service));

        assertEquals(Vm.VmPresence.PRESENT, Vm.probeVmPresence(id(web), service));
        assertEquals(Vm.VmPresence.ABSENT, Vm.probeVmPresence(unknown, service));

        // While the host is outside a cluster, no owner is found.
        assertNull(Vm.findClusterOwnerHost(id(web), service));
        host.joinCluster("hvcluster.corp.local");
        // The owner is the host name HV01 joined with the domain part of the cluster name,
        // corp.local.
        assertEquals("HV01.corp.local", Vm.findClusterOwnerHost(id(web), service));
        // An unknown VM on a clustered host gives null as well.
        assertNull(Vm.findClusterOwnerHost(unknown, service));
    }

    @Test
    void versionChecksReadHostAndGenerationStrings() {
        // Generation and host-version checks read plain strings.
        assertTrue(Vm.isGen2(GEN2));
        assertFalse(Vm.isGen2("Microsoft:Hyper-V:SubType:1"));
        // Host versions starting with 6 count as prior to 2016 and 10.0 builds do not; 6.2 counts
        // as 2012 and 6.3 as 2012 R2.
        assertTrue(Vm.isPriorHyperv2016("6.3.9600"));
        assertFalse(Vm.isPriorHyperv2016("10.0.17763"));
        assertTrue(Vm.isHyperv2012Version("6.2.9200"));
        assertFalse(Vm.isHyperv2012Version("6.3.9600"));
        assertTrue(Vm.isHyperv2012R2Version("6.3.9600"));
        assertFalse(Vm.isHyperv2012R2Version("10.0.14393"));
        // Host version 6.3 supports generation 2, while 6.1 does not.
        assertTrue(Vm.isHostSupportedGen2("6.3.9600"));
        assertFalse(Vm.isHostSupportedGen2("6.1.7601"));

        Vm.OperationTicket ticket = new Vm.OperationTicket();
        // setApiVersion returns the ticket, so its result is read in the same expression; 2012
        // maps to the plain v2 namespace, and later versions add a suffix.
        assertEquals("virtualization/v2", ticket.setApiVersion(HYPERV_VERSION.V2012).getApiVersion());
        assertEquals("virtualization/v2.2012R2", ticket.setApiVersion(HYPERV_VERSION.V2012R2).getApiVersion());
        assertEquals("virtualization/v2.2020H1", ticket.setApiVersion(HYPERV_VERSION.V20H1).getApiVersion());
        assertEquals("virtualization/v2.2025", ticket.setApiVersion(HYPERV_VERSION.V2025).getApiVersion());
    }
}
