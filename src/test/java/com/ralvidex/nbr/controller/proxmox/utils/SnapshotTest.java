/*
 * Tests Snapshot.create, deleteDirtyBitmaps and deleteOverlayFiles against a ProxmoxStandIns
 * setup. Before every test, VM 100 is powered on and its disks are resolved into an
 * ExecutionState. Results are read back through helpers that find a disk's DiskState by label and
 * ask proxmox.drives for the bitmaps and overlays on that disk's drive label. The watchdog list,
 * the posted events and the guest thaw status show the side effects. Deletion acts on the names
 * that create stored in the same DiskState objects, so the tests always call create before a
 * delete.
 */
package com.ralvidex.nbr.controller.proxmox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEvent;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.job.JobConstants.PROXMOX_API_BEHAVIOR;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJobImpl;
import com.company.product.libs.proxmox.model.GetThawStatusResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxStandIns;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.state.ExecutionState;
import com.ralvidex.nbr.controller.remote.Transporter;

class SnapshotTest {

    /**
     * Shared by the power-on in setup and the thaw-status reads; the id "100" must match the VM id
     * the helpers pass to proxmox.drives.
     */
    private static final VirtualMachineRequest VM_100 = new VirtualMachineRequest(ProxmoxStandIns.NODE, "100");

    /**
     * Rebuilt before each test and closed after it in stop().
     */
    private ProxmoxStandIns proxmox;
    private ProxmoxJobTicket ticket;
    private ExecutionState state;

    @BeforeEach
    void start() throws Exception {
        proxmox = new ProxmoxStandIns();
        // VM 100 is powered on before the ticket and state are built, so every snapshot in these
        // tests is taken of a running VM.
        proxmox.service.powerOnVm(VM_100);
        ticket = proxmox.ticket(new VmBackupJobImpl(PROXMOX_API_BEHAVIOR.NORMAL), ProxmoxStandIns.PASSWORD);
        // Under HYPERVISOR tracking create gives each disk a dirty bitmap, which the bitmap tests
        // check; the overlay test switches this ticket to NONE.
        ticket.setChangesTrackingMode(DIFF_TRACKING_MODE.HYPERVISOR);
        state = backupState();
    }

    @AfterEach
    void stop() throws Exception {
        proxmox.close();
    }

    /**
     * A run's state with the disks of VM 100 as Vm.resolveLabeledDisks finds them, each with its
     * base on the transporter.
     */
    private ExecutionState backupState() throws Exception {
        GetVirtualMachineConfigResponse config = proxmox.service.getVirtualMachineConfig(
                new GetVirtualMachineConfigRequest(ProxmoxStandIns.NODE, 100L));
        HashMap<String, DiskState> disks = new HashMap<>();
        Map<String, Boolean> mapping = new HashMap<>();
        // Every disk of the config is mapped to true so resolveLabeledDisks keeps all of them,
        // keyed by label; each then gets base id "base-" plus its label, e.g. "base-scsi0", before
        // going into a new state.
        config.getVmConfig().getDisks().forEach(disk -> mapping.put(disk.getUuid(), true));
        Vm.resolveLabeledDisks(proxmox.service, config, disks, mapping, ProxmoxStandIns.NODE);
        ExecutionState backup = new ExecutionState();
        disks.forEach((label, disk) -> backup.getCurrentDisksState().put(label, (DiskState) disk.setBaseId("base-" + label)));
        return backup;
    }

    /**
     * Reads from the shared state, so it sees the bitmap and overlay names that Snapshot writes
     * into the same DiskState objects.
     */
    private DiskState disk(final String label) {
        return state.getCurrentDisksState().get(label);
    }

    private Set<String> bitmaps(final String label) {
        // The drive label comes from the disk's state, not from the label passed in.
        return proxmox.drives.getBitmaps("100", disk(label).getDriveLabel());
    }

    private Set<String> overlays(final String label) {
        return proxmox.drives.getOverlays("100", disk(label).getDriveLabel());
    }

    private String thawStatus() throws Exception {
        return proxmox.service.getThawStatus(VM_100).getStatus();
    }

    private List<NotificationService.ID> posted() {
        // Event ids in posting order, so comparing with a List also checks order and count.
        return proxmox.events.getPosted().stream().map(PluginEvent::getId).toList();
    }

    @Test
    void createQuiescesAndMakesABitmapAndAnOverlayPerDisk() throws Exception {
        // An agent is installed so the quiescing step can run; without it create fails, as the
        // next test shows.
        proxmox.service.installGuestAgent(ProxmoxStandIns.NODE, "100", "6.8.12-4-pve");
        // The guest is frozen first; the THAWED check below shows that create leaves it thawed.
        proxmox.service.preFreezeFreezeVirtualMachine(VM_100, 0);

        Snapshot.create(ticket, state, true, proxmox.config());
        assertEquals(GetThawStatusResponse.THAW_STATUS.THAWED.getValue(), thawStatus());
        // Each of the two disks gets exactly one bitmap and one overlay, with the names create
        // stored in that disk's DiskState.
        for (String label : List.of("scsi0", "scsi1")) {
            assertEquals(Set.of(disk(label).getDirtyBitmapName()), bitmaps(label));
            assertEquals(Set.of(disk(label).getOverlayFilePath()), overlays(label));
        }
        assertEquals(4, proxmox.watchdog.getObjects().size());

        // An empty state with quiescing off must pass without an exception, as there are no disks
        // to act on.
        Snapshot.create(ticket, new ExecutionState(), false, proxmox.config());
    }

    @Test
    void quiescingNeedsARunningAgentAndOnFreeBsdItsScripts() throws Exception {
        // No guest agent is installed yet.
        ProxmoxActionException ex = assertThrows(ProxmoxActionException.class,
                () -> Snapshot.create(ticket, state, true, proxmox.config()));
        assertEquals(ProxmoxFailureReason.GUEST_AGENT_NOT_RUNNING, ex.getProxmoxReason());

        // An agent whose OS string names FreeBSD but has no freeze scripts changes the reason.
        proxmox.service.installGuestAgent(ProxmoxStandIns.NODE, "100", "FreeBSD 14.1-RELEASE");
        ex = assertThrows(ProxmoxActionException.class, () -> Snapshot.create(ticket, state, true, proxmox.config()));
        assertEquals(ProxmoxFailureReason.QUIESCING_SCRIPT_MISSING, ex.getProxmoxReason());
        // Neither failure left a bitmap or a watchdog entry, so these checks fail before any disk
        // is touched.
        assertEquals(Set.of(), bitmaps("scsi0"));
        assertEquals(List.of(), proxmox.watchdog.getObjects());
    }

    @Test
    void aZeroInitDriveFailsTheSnapshotWithItsOwnReasonAndTheGuestIsThawed() throws Exception {
        // This agent has both the pre-freeze and the post-thaw script, so quiescing can pass and
        // the drive check is reached.
        proxmox.service.installGuestAgent(ProxmoxStandIns.NODE, "100", "FreeBSD 14.1-RELEASE",
                "/usr/local/etc/qemu/pre-freeze-script", "/usr/local/etc/qemu/post-thaw-script");
        // Only scsi1 is marked zero-init.
        proxmox.drives.setZeroInit("100", disk("scsi1").getDriveLabel());

        ActionException ex = assertThrows(ActionException.class, () -> Snapshot.create(ticket, state, true, proxmox.config()));
        // The failure carries its own ActionException reason, not a Proxmox one.
        assertEquals(ActionException.FailureReason.VM_HAS_ZEROINIT, ex.getReason());
        // Even after the failure the guest is thawed, and scsi0, which is not zero-init, is left
        // with no overlay.
        assertEquals(GetThawStatusResponse.THAW_STATUS.THAWED.getValue(), thawStatus());
        assertEquals(Set.of(), overlays("scsi0"));
    }

    @Test
    void dirtyBitmapsRotateAfterASuccessAndGoAfterAFailure() throws Exception {
        // Quiescing is off, so the config argument can be null.
        Snapshot.create(ticket, state, false, null);
        String first = disk("scsi0").getDirtyBitmapName();
        // On success (true) the new bitmap stays on the drive but moves to the previous name, and
        // the current name becomes null.
        Snapshot.deleteDirtyBitmaps(ticket, state, true);
        assertEquals(Set.of(first), bitmaps("scsi0"));
        assertEquals(first, disk("scsi0").getPreviousDirtyBitmapName());
        assertNull(disk("scsi0").getDirtyBitmapName());

        // A second successful run keeps only its own bitmap: the first one, which was the previous
        // name, is removed from the drive.
        Snapshot.create(ticket, state, false, null);
        String second = disk("scsi0").getDirtyBitmapName();
        Snapshot.deleteDirtyBitmaps(ticket, state, true);
        assertEquals(Set.of(second), bitmaps("scsi0"));

        // A failed run (false) removes only the new third bitmap; the second stays on the drive
        // and stays the previous name.
        Snapshot.create(ticket, state, false, null);
        Snapshot.deleteDirtyBitmaps(ticket, state, false);
        assertEquals(Set.of(second), bitmaps("scsi0"));
        assertEquals(second, disk("scsi0").getPreviousDirtyBitmapName());
        // only this run's overlays are left on the watchdog's list
        assertEquals(6, proxmox.watchdog.getObjects().size());
    }

    @Test
    void overlaysAreDeletedAndAFailedDeletionPostsItsEventWithoutThrowing() throws Exception {
        // Tracking is switched to NONE for this test.
        ticket.setChangesTrackingMode(DIFF_TRACKING_MODE.NONE);
        Snapshot.create(ticket, state, false, null);
        // A clean deletion removes the overlays, posts no event and leaves the watchdog list
        // empty.
        Snapshot.deleteOverlayFiles(ticket, state);
        assertEquals(Set.of(), overlays("scsi0"));
        assertEquals(List.of(), posted());
        assertEquals(List.of(), proxmox.watchdog.getObjects());

        Snapshot.create(ticket, state, false, null);
        // Overlays are detached before deletion; the failure is posted as one error202 event and
        // no exception escapes.
        proxmox.drives.detachOverlays("100");
        Snapshot.deleteOverlayFiles(ticket, state);
        assertEquals(List.of(NotificationService.ID.error202), posted());
        assertEquals(List.of(), proxmox.watchdog.getObjects());

        Snapshot.create(ticket, state, false, null);
        // A loopback socket on a free port (0) is opened and closed at once, so the transporter
        // points at a port with nothing listening.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ticket.setSourceTransporter(new Transporter("localhost", gone.getLocalPort()));
        }
        // Deletion over the unreachable transporter posts a second error202, and this time two
        // entries stay on the watchdog list, unlike after the two earlier deletions.
        Snapshot.deleteOverlayFiles(ticket, state);
        assertEquals(List.of(NotificationService.ID.error202, NotificationService.ID.error202), posted());
        assertEquals(2, proxmox.watchdog.getObjects().size());
    }
}
