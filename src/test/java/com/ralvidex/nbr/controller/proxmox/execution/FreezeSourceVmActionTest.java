/*
 * Runs FreezeSourceVmAction against the node and VM 100 built by ProxmoxStandIns to check how the
 * VM is prepared for backup. A stopped VM is frozen, started and locked; each step is recorded in
 * ExecutionState and registered with the watchdog so it can be undone. commit reverses the steps
 * and empties the watchdog, while cleanup after a failure undoes only what this action did.
 * vmState reads the VM's config afresh after each call.
 */
package com.ralvidex.nbr.controller.proxmox.execution;

import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error18;
import static com.company.product.api.plugin.plugins.proxmox.common.Constants.TYPE.VM;
import static com.company.product.api.plugin.plugins.proxmox.common.Constants.TYPE.VM_STATE_FROZEN;
import static com.company.product.api.plugin.plugins.proxmox.common.Constants.TYPE.VM_STATE_LOCKED;
import static com.company.product.api.plugin.plugins.proxmox.common.Constants.TYPE.VM_STATE_POWERED_ON;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.company.product.api.plugin.features.job.JobConstants.PROXMOX_API_BEHAVIOR;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJobImpl;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxStandIns;
import com.ralvidex.nbr.controller.proxmox.state.ExecutionState;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;

class FreezeSourceVmActionTest {

    /**
     * JUnit creates a new test instance for each method by default, so the action and state start
     * empty every time.
     */
    private final FreezeSourceVmAction action = new FreezeSourceVmAction();
    private final ExecutionState state = new ExecutionState();
    private ProxmoxStandIns proxmox;

    @BeforeEach
    void start() throws Exception {
        // A new set per test means VM 100 starts stopped and unlocked.
        proxmox = new ProxmoxStandIns();
    }

    @AfterEach
    void stop() throws Exception {
        // Closing releases the transporter and SSH servers between tests.
        proxmox.close();
    }

    private ReportRemovalRequest watched(final Constants.TYPE type) {
        // The watchdog entry the action must register: VM type, the VM id, the state type and its
        // name, so list equality checks both kind and order.
        return new ReportRemovalRequest(VM, proxmox.vm, type, type.name());
    }

    /**
     * "running", "frozen", "locked" as the VM's config now shows them.
     */
    private List<Boolean> vmState() throws Exception {
        VirtualMachineConfig vm = proxmox.config();
        return List.of(Vm.isRunning(vm), Vm.isFrozen(vm), Vm.isLockedForBackup(vm));
    }

    @ParameterizedTest
    @EnumSource(value = PROXMOX_API_BEHAVIOR.class, names = { "NORMAL", "RUN_COMMAND_VIA_SSH" })
    void aStoppedVmIsFrozenStartedAndLockedUntilCommit(final PROXMOX_API_BEHAVIOR behavior) throws Exception {
        ProxmoxJobTicket ticket = proxmox.ticket(new VmBackupJobImpl(behavior), ProxmoxStandIns.PASSWORD);

        action.execute(ticket, state);
        assertEquals(List.of(true, true, true), vmState());
        assertTrue(state.isVmStateFrozen() && state.isVmStatePoweredOn() && state.isVmStateLocked());
        // Entries appear in the order the steps are applied: frozen, powered on, locked.
        assertEquals(List.of(watched(VM_STATE_FROZEN), watched(VM_STATE_POWERED_ON), watched(VM_STATE_LOCKED)),
                proxmox.watchdog.getObjects());

        // commit unfreezes, stops and unlocks, because the state shows this action did all three.
        action.commit(ticket, state);
        assertEquals(List.of(false, false, false), vmState());
        assertEquals(List.of(), proxmox.watchdog.getObjects());
    }

    @Test
    void aRunningVmIsOnlyLockedAndKeepsRunningAfterCommit() throws Exception {
        // Starting the VM first makes the action find it running, so it neither freezes nor starts
        // it.
        proxmox.service.powerOnVm(new VirtualMachineRequest(ProxmoxStandIns.NODE, "100"));
        ProxmoxJobTicket ticket = proxmox.ticket(new VmBackupJobImpl(PROXMOX_API_BEHAVIOR.NORMAL), ProxmoxStandIns.PASSWORD);

        action.execute(ticket, state);
        assertEquals(List.of(true, false, true), vmState());
        assertFalse(state.isVmStateFrozen() || state.isVmStatePoweredOn());

        action.commit(ticket, state);
        // Only the lock is released; the VM keeps running because the action did not start it.
        assertEquals(List.of(true, false, false), vmState());
    }

    @Test
    void aVmAlreadyLockedForBackupIsRefusedAndLeftLocked() throws Exception {
        // The existing lock makes the action refuse with VM_LOCKED, a non-critical failure with
        // event error18.
        proxmox.service.lockVmForBackup(new VirtualMachineRequest(ProxmoxStandIns.NODE, "100"));
        ProxmoxJobTicket ticket = proxmox.ticket(new VmBackupJobImpl(PROXMOX_API_BEHAVIOR.NORMAL), ProxmoxStandIns.PASSWORD);

        ProxmoxActionException ex = assertThrows(ProxmoxActionException.class, () -> action.execute(ticket, state));
        assertEquals(ProxmoxFailureReason.VM_LOCKED, ex.getProxmoxReason());
        assertEquals(error18, ex.getEvent().getId());
        assertFalse(ex.isCritical());

        action.cleanup(ticket, state);
        // Cleanup leaves the earlier lock in place because this action did not take it.
        assertEquals(List.of(false, false, true), vmState());
        assertEquals(List.of(), proxmox.watchdog.getObjects());
    }

    /**
     * The SSH login fails after the VM was frozen and started: the lock fails, and cleanup undoes
     * the rest.
     */
    @Test
    void aRefusedSshLoginFailsTheLockAndCleanupUndoesTheStart() throws Exception {
        // The wrong password makes the SSH login fail only at the lock step, after freezing and
        // starting succeeded.
        ProxmoxJobTicket ticket = proxmox.ticket(new VmBackupJobImpl(PROXMOX_API_BEHAVIOR.RUN_COMMAND_VIA_SSH), "wrong");

        ProxmoxActionException ex = assertThrows(ProxmoxActionException.class, () -> action.execute(ticket, state));
        assertEquals(ProxmoxFailureReason.VM_LOCK_FAILED, ex.getProxmoxReason());
        assertFalse(ex.isCritical());
        assertEquals(List.of(true, true, false), vmState());
        assertFalse(state.isVmStateLocked());

        action.cleanup(ticket, state);
        // Cleanup reads the frozen and powered-on flags from the state to stop and unfreeze the
        // VM, and it empties the watchdog.
        assertEquals(List.of(false, false, false), vmState());
        assertEquals(List.of(), proxmox.watchdog.getObjects());
    }
}
