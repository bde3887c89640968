/*
 * Checks which recovery jobs make PowerOnVmAction start the recovered VM, that a flash-booted VM
 * is stopped again on cleanup, and how failures surface. state names VM 100 as the recovered VM.
 * run() executes each job through a ticket with the correct SSH password, and running() reads the
 * VM's config after the call.
 */
package com.ralvidex.nbr.controller.proxmox.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEvent;
import com.company.product.api.plugin.features.job.JobConstants.PROXMOX_API_BEHAVIOR;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.VmBootJob;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxStandIns;
import com.ralvidex.nbr.controller.proxmox.state.RecoveryState;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;

class PowerOnVmActionTest {

    private final PowerOnVmAction action = new PowerOnVmAction();
    private ProxmoxStandIns proxmox;
    private RecoveryState state;

    @BeforeEach
    void start() throws Exception {
        proxmox = new ProxmoxStandIns();
        // The action powers on whatever VM the state names, here VM 100 from the fresh
        // ProxmoxStandIns.
        state = new RecoveryState().setRecoveredVm(proxmox.vm);
    }

    @AfterEach
    void stop() throws Exception {
        proxmox.close();
    }

    private boolean running() throws Exception {
        return Vm.isRunning(proxmox.config());
    }

    private void run(final Object job) {
        // execute declares no checked exception, so failures reach callers as RuntimeException, as
        // the last test expects.
        action.execute(proxmox.ticket(job, ProxmoxStandIns.PASSWORD), state);
    }

    @Test
    void aRecoveredVmIsPoweredOnButARecoveredTemplateIsNot() throws Exception {
        // The first job stays off, matching the template case in the test name; the tape recovery
        // that follows starts the still-stopped VM.
        run(new BackupRecoveryJob(proxmox.host(null), true, true));
        assertFalse(running());

        run(new TapeBackupRecoveryJob(proxmox.host(null), true, false));
        assertTrue(running());
    }

    @Test
    void aFlashBootedVmIsPoweredOffOnCleanup() throws Exception {
        VmBootJob job = new VmBootJob(proxmox.host(null), true);
        run(job);
        assertTrue(running());

        // Cleanup needs a ticket for the same VmBootJob to know the VM was flash-booted and must
        // be stopped.
        action.cleanup(proxmox.ticket(job, ProxmoxStandIns.PASSWORD), state);
        assertFalse(running());
    }

    @Test
    void aFailedPowerOnOnlyPostsItsEventAndAnotherJobIsNotSupported() throws Exception {
        // A VM locked for backup makes the power-on fail.
        proxmox.service.lockVmForBackup(new VirtualMachineRequest(ProxmoxStandIns.NODE, "100"));
        run(new BackupRecoveryJob(proxmox.host(null), true, false));
        assertFalse(running());
        // The failure is reported only as an error33 event, with no exception thrown and the VM
        // left off.
        assertEquals(List.of(NotificationService.ID.error33), proxmox.events.getPosted().stream().map(PluginEvent::getId).toList());

        // A backup job is not a recovery job; the ActionException with NOT_SUPPORTED arrives as
        // the cause of a RuntimeException.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> run(new VmBackupJobImpl(PROXMOX_API_BEHAVIOR.NORMAL)));
        assertEquals(ActionException.FailureReason.NOT_SUPPORTED, ((ActionException) ex.getCause()).getReason());
    }
}
