/*
 * Tests Vm's backup and recovery helpers against a VmeService built from the MANAGER JSON.
 * backupJson backs up instance 1 with Vm.backup and unwraps the JSON config from the VmeBackup.Vm
 * protobuf message. That JSON goes to Vm.createVm together with a RecoveryTarget from target().
 * The disks and NICs the target records then feed awaitProvisionedDisks, matchProvisioned and
 * imagePath. Tests that change the manager each build their own VmeService from MANAGER.
 */
package com.ralvidex.nbr.controller.vme.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.company.product.libs.vme.model.GroupsResponse;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.NetworkInterfaceDto;
import com.company.product.libs.vme.model.VolumeDto;
import com.company.product.libs.vme.service.VmeService;
import com.company.product.libs.vme.util.JsonUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.vme.backup.remote.protocol.VmeBackup;
import com.ralvidex.nbr.controller.vme.execution.VmeActionException;
import com.ralvidex.nbr.controller.vme.execution.VmeActionException.VmeFailureReason;

class VmTest {

    /**
     * 2^30 bytes; 4L * GIB = 4294967296 is the source instance's maxMemory.
     */
    private static final long GIB = 1L << 30;

    // A manager holding the source instance "web"; the recovered copies go next to it.
    private static final String MANAGER = """
            {"zones": [{"id": 9, "name": "cloud-b"}],
             "groups": [{"id": 2, "name": "dev", "zones": [{"id": 8}]}, {"id": 3, "name": "ops", "zones": [{"id": 9}]}],
             "servicePlans": [
               {"id": 30, "code": "kvm-vm-small", "maxCores": 1, "maxMemory": 1073741824, "provisionType": {"code": "kvm"}},
               {"id": 31, "code": "kvm-vm-custom", "maxCores": 8, "maxMemory": 17179869184, "provisionType": {"code": "kvm"},
                "customCores": true, "customMaxMemory": true}],
             "instanceTypes": [{"code": "mvm", "instanceTypeLayouts": [{"id": 40}]}],
             "provisionTypes": [{"id": 21, "code": "kvm",
               "networkTypes": [{"id": 50, "code": "e1000", "name": "E1000"}, {"id": 51, "code": "virtio", "name": "VirtIO"}]}],
             "datastores": [
               {"id": 20, "name": "local", "uniqueId": "ds-local", "zoneId": 9, "online": true, "active": true, "path": "/var/lib/vme"},
               {"id": 22, "name": "ceph", "uniqueId": "ds-ceph", "zoneId": 9, "online": true, "active": true, "pool": "rbd-pool",
                "freeSpace": 2147483648},
               {"id": 23, "name": "elsewhere", "uniqueId": "ds-else", "zoneId": 8, "path": "/srv"},
               {"id": 24, "name": "down", "uniqueId": "ds-down", "zoneId": 9, "online": false, "path": "/mnt/down"}],
             "networks": [{"id": 5, "name": "lan", "cidr": "10.0.0.0/24"}],
             "pools": [{"id": 60, "name": "cluster-a", "value": "pool-60", "providerType": "mvm", "zoneId": 9}],
             "servers": [{"id": 70, "name": "kvm-host-1", "serverGroup": {"id": 60, "name": "cluster-a"}}],
             "instances": [{"id": 1, "uuid": "src-uuid", "name": "web", "zoneId": 9, "status": "running",
               "instanceContext": "production", "maxCores": 2, "maxMemory": 4294967296, "coresPerSocket": 2,
               "cloud": {"id": 9, "name": "cloud-b"}, "group": {"id": 3, "name": "ops"},
               "plan": {"id": 31, "code": "kvm-vm-custom"}, "layout": {"id": 40},
               "labels": ["prod"], "tags": [{"name": "team", "value": "web"}], "config": {"uefi": true, "timezone": "UTC"},
               "ports": [{"name": "http", "port": 8080, "lb": "HTTP"}],
               "volumes": [
                 {"id": 1, "uuid": "u-root", "name": "root", "maxStorage": 10737418240, "rootVolume": true,
                  "datastore": {"id": 20, "name": "local"}},
                 {"id": 2, "uuid": "u-data", "name": "data", "maxStorage": 1610612736, "rootVolume": false,
                  "datastore": {"id": 20, "name": "local"}}],
               "containerDetails": [{"server": {"id": 11, "externalId": "ext-11", "uefi": true,
                 "serverOs": {"id": 7}, "parentServer": {"id": 70, "name": "kvm-host-1"},
                 "controllers": [{"id": 100, "type": {"code": "kvm-virtio-blk"}, "busNumber": 0}],
                 "volumes": [
                   {"uuid": "u-root", "name": "root", "deviceDisplayName": "vda", "diskMode": "virtio", "controllerId": 100,
                    "controllerMountPoint": "100:0:9:0"},
                   {"uuid": "u-data", "name": "data", "deviceDisplayName": "vdb", "diskMode": "virtio", "controllerId": 100,
                    "controllerMountPoint": "100:0:9:1"}],
                 "interfaces": [{"name": "eth0", "macAddress": "52:54:00:aa:bb:01", "network": {"id": 5, "name": "lan"},
                   "type": {"id": 51, "code": "virtio"}, "ipMode": "static", "ipAddress": "10.0.0.5"}]}}]}]}
            """;

    /**
     * Server 11 is the only server in instance 1's containerDetails. parseFrom throws if the bytes
     * are not a valid VmeBackup.Vm message.
     */
    private static String backupJson(VmeService manager) throws Exception {
        byte[] backup = Vm.backup(manager.getInstance(1L), 11L);
        return VmeBackup.Vm.parseFrom(backup).getConfig().getJsonData();
    }

    /**
     * Cloud 9 is cloud-b and host 70 is kvm-host-1. Disk keys are the source volume ids 1L and 2L,
     * and tests name a datastore either by id ("20") or by uniqueId ("ds-local"). The source NIC's
     * MAC is mapped to network "5" (lan).
     */
    private static Vm.RecoveryTarget target(String name, Map<?, String> datastoresByDisk) {
        return new Vm.RecoveryTarget().setName(name).setZoneId(9L).setHostId(70L)
                .setDiskSelection(new RecoveryDiskSelection.Selection(datastoresByDisk))
                .setNetworksByNicMac(Map.of("52:54:00:aa:bb:01", "5"));
    }

    @Test
    void backupCapturesTheInstanceAndItsServer() throws Exception {
        // Parsing into a Map turns JSON integers into Long, hence the L literals. memoryMb 4096 =
        // 4294967296 / 2^20, osTypeId comes from serverOs, and host comes from the server's
        // parentServer.
        Map<?, ?> config = JsonUtils.fromJson(backupJson(new VmeService(MANAGER)), Map.class);
        assertEquals("web", config.get("name"));
        assertEquals(4096L, config.get("memoryMb"));
        assertEquals(7L, config.get("osTypeId"));
        assertEquals(true, config.get("uefi"));
        assertEquals(Map.of("id", 70L, "name", "kvm-host-1"), config.get("host"));
        // Index 1 is the "data" volume. Its controllerType comes from controller 100, matched
        // through controllerId, and capacityKb 1572864 = 1610612736 / 1024.
        Map<?, ?> data = (Map<?, ?>) ((List<?>) config.get("disks")).get(1);
        assertEquals("100:0:9:1", data.get("controllerMountPoint"));
        assertEquals("kvm-virtio-blk", data.get("controllerType"));
        assertEquals(1572864L, data.get("capacityKb"));
        Map<?, ?> nic = (Map<?, ?>) ((List<?>) config.get("nics")).get(0);
        assertEquals("10.0.0.5", nic.get("ipAddress"));
        assertEquals(List.of(Map.of("name", "http", "port", 8080L, "lb", "HTTP")), config.get("ports"));
    }

    @Test
    void backupNarrowsAnInstanceToTheGivenServer() throws Exception {
        // Each server owns one of the instance's two volumes, by uuid.
        String twoServers = """
                {"id": 2, "name": "pair", "volumes": [{"uuid": "a", "name": "a"}, {"uuid": "b", "name": "b"}],
                 "containerDetails": [{"server": {"id": 21, "volumes": [{"uuid": "a"}]}},
                                      {"server": {"id": 22, "volumes": [{"uuid": "b"}]}}]}""";
        // Narrowing to server 22 keeps only volume "b".
        byte[] backup = Vm.backup(JsonUtils.fromJson(twoServers, InstanceDto.class), 22L);
        Map<?, ?> config = JsonUtils.fromJson(VmeBackup.Vm.parseFrom(backup).getConfig().getJsonData(), Map.class);
        List<?> disks = (List<?>) config.get("disks");
        assertEquals(1, disks.size());
        assertEquals("b", ((Map<?, ?>) disks.get(0)).get("name"));
        // With no server id and two servers to choose from, the backup refuses to pick one.
        VmeActionException ambiguous = assertThrows(VmeActionException.class,
                () -> Vm.backup(JsonUtils.fromJson(twoServers, InstanceDto.class), null));
        assertEquals(VmeFailureReason.MEMBER_CONFIG_AMBIGUOUS, ambiguous.getVmeReason());
    }

    @Test
    void createVmRetriesARejectedCreateWithoutPortsThenWithoutIpSettings() throws Exception {
        VmeService manager = new VmeService(MANAGER);
        // Disk 1 is named by uniqueId (ds-local) and disk 2 by id "22" (ceph).
        Vm.RecoveryTarget target = target("web-copy", Map.of(1L, "ds-local", 2L, "22"));
        // The test name and the asserts below show that the target records each retry:
        // isPortsDropped is set, the ports are absent and the NIC's IP settings are dropped.
        long id = Vm.createVm(manager, backupJson(manager), target);

        InstanceDto created = manager.getInstance(id);
        assertEquals(3L, created.getGroup().getId());
        assertEquals(31L, created.getPlan().getId());
        assertEquals(4L * GIB, created.getMaxMemory());
        assertEquals(70L, Vm.backingServer(created).getParentServer().getId());
        assertEquals("root", created.getVolumes().get(0).getName());
        assertEquals(true, created.getVolumes().get(0).getRootVolume());
        // 1536L << 20 = 1610612736, so the 1.5 GiB data volume keeps its size.
        assertEquals(1536L << 20, created.getVolumes().get(1).getMaxStorage());
        assertEquals("ceph", created.getVolumes().get(1).getDatastore().getName());
        assertTrue(target.isPortsDropped());
        assertNull(created.getPorts());
        assertTrue(target.getRequestedNics().get(0).isIpSettingsDropped());
        // Dropping the IP settings still keeps the NIC's MAC address and its virtio type.
        NetworkInterfaceDto nic = Vm.backingServer(created).getInterfaces().get(0);
        assertNull(nic.getIpAddress());
        assertEquals("52:54:00:aa:bb:01", nic.getMacAddress());
        assertEquals("virtio", nic.getType().getCode());
    }

    @Test
    void createVmReportsAClashingNameAnUnusableDatastoreAndAnUnreachableManager() throws Exception {
        VmeService manager = new VmeService(MANAGER);
        String json = backupJson(manager);
        // "web" is the name of the existing source instance.
        VmeActionException clash = assertThrows(VmeActionException.class,
                () -> Vm.createVm(manager, json, target("web", Map.of(1L, "20", 2L, "20"))));
        assertEquals(VmeFailureReason.ALREADY_EXISTS, clash.getVmeReason());
        // Datastore ds-down is in zone 9 but has "online": false.
        VmeActionException offline = assertThrows(VmeActionException.class,
                () -> Vm.createVm(manager, json, target("web-copy", Map.of(1L, "20", 2L, "ds-down"))));
        assertEquals(VmeFailureReason.TARGET_DATASTORE_UNAVAILABLE, offline.getVmeReason());

        // listGroups fails with a ConnectException wrapped in UncheckedIOException. createVm
        // reports that failure as MANAGER_UNAVAILABLE, so createVm calls listGroups.
        VmeService unreachable = new VmeService("{}") {
            @Override
            public GroupsResponse listGroups() {
                throw new UncheckedIOException(new ConnectException("Connection refused"));
            }
        };
        VmeActionException down = assertThrows(VmeActionException.class,
                () -> Vm.createVm(unreachable, json, target("web-copy", Map.of(1L, "20", 2L, "20"))));
        assertEquals(VmeFailureReason.MANAGER_UNAVAILABLE, down.getVmeReason());
    }

    @Test
    void awaitProvisionedDisksGivesTheInstanceWhoseDisksHaveImages() throws Exception {
        VmeService manager = new VmeService(MANAGER);
        Vm.RecoveryTarget target = target("web-copy", Map.of(1L, "ds-local", 2L, "22"));
        long id = Vm.createVm(manager, backupJson(manager), target);
        List<Vm.RequestedDisk> requested = target.getRequestedDisks();

        // The size argument is 1.5 GiB and the stop check never asks to stop, so the call returns
        // the instance once its disks are provisioned.
        InstanceDto created = Vm.awaitProvisionedDisks(manager, id, requested, 1536L << 20, () -> false);
        Map<Vm.RequestedDisk, VolumeDto> matched = Vm.matchProvisioned(requested, Vm.serverVolumes(created));
        // On a path-based datastore (/var/lib/vme) the image is a qcow2 file named
        // vm-<id>-disk-<index>. On a pool-based one (rbd-pool) it is
        // rbd:<pool>/vm-<id>-disk-<index>.
        assertEquals("/var/lib/vme/vm-" + id + "-disk-0.qcow2", Vm.imagePath(matched.get(requested.get(0))));
        assertEquals("rbd:rbd-pool/vm-" + id + "-disk-1", Vm.imagePath(matched.get(requested.get(1))));
    }

    @Test
    void awaitProvisionedDisksFailsOnAFailedInstanceASmallVolumeOrAStop() throws Exception {
        VmeService manager = new VmeService(MANAGER);
        String json = backupJson(manager);
        // Ceph has 2 GiB free (2147483648), less than the 10 GiB root plus the 1.5 GiB data disk.
        // The instance ends in 'failed' state, and the manager's reason ends the message.
        Vm.RecoveryTarget full = target("web-full", Map.of(1L, "22", 2L, "22"));
        long fullId = Vm.createVm(manager, json, full);
        ActionException failed = assertThrows(ActionException.class,
                () -> Vm.awaitProvisionedDisks(manager, fullId, full.getRequestedDisks(), 0L, null));
        assertTrue(failed.getMessage().endsWith("'failed' state: Not enough free space on datastore ceph"));

        Vm.RecoveryTarget target = target("web-copy", Map.of(1L, "20", 2L, "20"));
        long id = Vm.createVm(manager, json, target);
        // With 2 GiB as the size argument, the 1.5 GiB "data" volume is reported smaller, while
        // the 10 GiB root passes.
        ActionException small = assertThrows(ActionException.class,
                () -> Vm.awaitProvisionedDisks(manager, id, target.getRequestedDisks(), 2L * GIB, null));
        assertTrue(small.getMessage().startsWith("The manager provisioned volume \"data\" smaller"));
        // A stop check that returns true ends the wait with StoppedActionException rather than an
        // ordinary ActionException.
        assertThrows(StoppedActionException.class,
                () -> Vm.awaitProvisionedDisks(manager, id, target.getRequestedDisks(), 0L, () -> true));
    }

    @Test
    void matchProvisionedTellsDisksOfOneNameApartByTheirSlots() {
        // Both disks are named "data" and differ only in the last constructor argument. Each is
        // matched to the volume whose mount point ends in the same number (…:1 and …:2), whatever
        // the order of the volume list.
        Vm.RequestedDisk first = new Vm.RequestedDisk("data", "1", null, 9L, 0, 1);
        Vm.RequestedDisk second = new Vm.RequestedDisk("data", "2", null, 9L, 0, 2);
        List<VolumeDto> volumes = List.of(
                JsonUtils.fromJson("{\"name\": \"data\", \"controllerMountPoint\": \"7:0:9:2\"}", VolumeDto.class),
                JsonUtils.fromJson("{\"name\": \"data\", \"controllerMountPoint\": \"7:0:9:1\"}", VolumeDto.class));
        Map<Vm.RequestedDisk, VolumeDto> matched = Vm.matchProvisioned(List.of(first, second), volumes);
        assertSame(volumes.get(1), matched.get(first));
        assertSame(volumes.get(0), matched.get(second));
    }

    @Test
    void setServerOsRetypesTheRecoveredServer() throws Exception {
        VmeService manager = new VmeService(MANAGER);
        long id = Vm.createVm(manager, backupJson(manager), target("web-copy", Map.of(1L, "20", 2L, "20")));
        // The server OS is set on the instance's backing server, which is where backup read
        // osTypeId 7 from.
        Vm.setServerOs(manager, manager.getInstance(id), 7L);
        assertEquals(7L, Vm.backingServer(manager.getInstance(id)).getServerOs().getId());
    }

    @Test
    void reportUnappliedSettingsWarnsOfADiskOnAnotherUnit() throws Exception {
        // Apart from the data disk, the settings here match the source: coresPerSocket 2, the
        // label, the tag, the UTC timezone and uefi. The only difference is the controller unit, 3
        // against the source's 1.
        String json = backupJson(new VmeService(MANAGER));
        // As the manager reports it: the mount point is only on the server's copy of the volume.
        InstanceDto created = JsonUtils.fromJson("""
                {"name": "web-copy", "coresPerSocket": 2, "labels": ["prod"], "tags": [{"name": "team", "value": "web"}],
                 "config": {"timezone": "UTC"}, "volumes": [{"uuid": "n-data", "name": "data"}],
                 "containerDetails": [{"server": {"uefi": true,
                   "volumes": [{"uuid": "n-data", "name": "data", "controllerMountPoint": "5:0:9:3"}]}}]}""",
                InstanceDto.class);
        List<String> warnings = new ArrayList<>();
        // Keeps the raw message of WARNING records only, so records at other levels cannot break
        // the single-entry assertion.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord logRecord) {
                if (Level.WARNING == logRecord.getLevel()) {
                    warnings.add(logRecord.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Vm's warnings go to the "nbr.vme" logger. The finally block removes the handler even if
        // reportUnappliedSettings throws, so it does not stay on that shared logger for later
        // tests.
        Logger logger = Logger.getLogger("nbr.vme");
        logger.addHandler(handler);
        try {
            Vm.reportUnappliedSettings(created, json);
        } finally {
            logger.removeHandler(handler);
        }
        assertEquals(List.of("Recovered VM \"web-copy\" does not match the source VM in: disk \"data\" controller unit."
                + " The manager did not apply these; the recovered disk data is unaffected."), warnings);
    }

    @Test
    void deleteRecoveredVmReturnsOnceTheInstanceIsGone() throws Exception {
        VmeService manager = new VmeService(MANAGER);
        // One poll interval passes between the delete and the poll that finds the instance gone.
        Vm.deleteRecoveredVm(manager, "1");
        // The instance with id 1 is the source "web" from MANAGER.
        assertNull(manager.getInstance(1L));
    }

    @Test
    void targetDatastoresByIdListsTheTargetCloudsDatastores() throws Exception {
        VmeService manager = new VmeService(MANAGER);
        // Zone 9 holds datastores 20, 22 and 24, in that order. Offline 24 is included, and 23 is
        // left out because it is in zone 8.
        assertEquals(List.of(20L, 22L, 24L), new ArrayList<>(Vm.targetDatastoresById(manager, 9L).keySet()));
        // With no zone id, the result is an empty map rather than an exception.
        assertTrue(Vm.targetDatastoresById(manager, null).isEmpty());
    }
}
