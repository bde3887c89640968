/*
 * Powers on the VM that a backup, tape-backup or boot recovery job restored, and powers it off
 * again in cleanup for boot jobs only. execute casts the ticket and state and calls doExecute.
 * doExecute checks shouldPowerOn, then resolves the target service and node id by job type, and
 * starts the VM whose id comes from the recovered VM held in the state, so the recovered VM must
 * already be recorded there. A failed power-on posts an error event instead of throwing. Checked
 * exceptions are wrapped in RuntimeException.
 */
package com.ralvidex.nbr.controller.proxmox.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.VmBootJob;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.RecoveryState;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class PowerOnVmAction extends ActionBase implements IAction {

    /**
     * For the two backup job types a template source is never powered on even when power-on is
     * requested; boot jobs ignore the template flag. Any other job type throws NOT_SUPPORTED.
     */
    private boolean shouldPowerOn(ProxmoxJobTicket ticket) throws ActionException {
        if (ticket.getJob() instanceof BackupRecoveryJob) {
            return ticket.getBackupRecoveryJob().isPowerVmOn() && !ticket.getBackupRecoveryJob().isSourceVmTemplate();
        } else if (ticket.getJob() instanceof TapeBackupRecoveryJob) {
            return ticket.getTapeBackupRecoveryJob().isPowerVmOn() && !ticket.getTapeBackupRecoveryJob().isSourceVmTemplate();
        } else if (ticket.getJob() instanceof VmBootJob) {
            return ticket.getBackupFlashBootJob().isPowerVmOn();
        } else {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED,"Invalid job type");
        }
    }

    /**
     * Every supported job type returns the same ticket target; the branches only serve to reject
     * other job types with NOT_SUPPORTED.
     */
    private ProxmoxService getTarget(ProxmoxJobTicket ticket) throws Exception{
        if (ticket.getJob() instanceof BackupRecoveryJob) {
            return ticket.getProxmoxTarget();
        } else if (ticket.getJob() instanceof TapeBackupRecoveryJob) {
            return ticket.getProxmoxTarget();
        } else if (ticket.getJob() instanceof VmBootJob) {
            return ticket.getProxmoxTarget();
        } else {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED,"Invalid job type");
        }
    }

    /**
     * Each branch casts the job to its own type to read the node id from its target host info.
     */
    private String getTargetNodeId(ProxmoxJobTicket ticket) throws Exception{
        if (ticket.getJob() instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob)ticket.getJob()).getTargetHostInfo().getNodeId();
        } else if (ticket.getJob() instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob)ticket.getJob()).getTargetHostInfo().getNodeId();
        } else if (ticket.getJob() instanceof VmBootJob) {
            return ((VmBootJob)ticket.getJob()).getTargetHostInfo().getNodeId();
        } else {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED,"Invalid job type");
        }
    }

    private void doExecute(ProxmoxJobTicket ticket, RecoveryState state) throws Exception {

        // Returning here skips the target and node lookups entirely.
        if (false == shouldPowerOn(ticket)) {
            return;
        }

        ProxmoxService service = getTarget(ticket);

        // A false result is reported as the error33 event, and the action still returns normally,
        // so recovery carries on.
        boolean result = Vm.powerOnVm(service, getTargetNodeId(ticket), ProxmoxIdentifierUtil.getVmId(state.getRecoveredVm()));
        if (!result) {
            ticket.getEvent().create(NotificationService.ID.error33).post();
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) {
        // The casts sit inside the try, so a ClassCastException is wrapped in RuntimeException
        // like any checked failure.
        try {
            doExecute((ProxmoxJobTicket)ticket, (RecoveryState)state);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void doCleanup(ProxmoxJobTicket ticket, RecoveryState state) {
        try {
            // Only boot jobs are powered off on cleanup; VMs restored by the backup job types stay
            // in whatever state execute left them.
            if (ticket.getJob() instanceof VmBootJob) {

                ProxmoxService service = getTarget(ticket);

                Vm.powerOffVm(service, ticket.getBackupFlashBootJob().getTargetHostInfo().getNodeId(), ProxmoxIdentifierUtil.getVmId(state.getRecoveredVm()));
            }
        } catch (Exception e) {
            // Failures in the power-off are logged and swallowed so they do not propagate out of
            // cleanup.
            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, e);
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) {
        // These casts run outside doCleanup's try block, so a wrong ticket or state type is not
        // logged and escapes cleanup.
        doCleanup((ProxmoxJobTicket)ticket, (RecoveryState)state);
    }
}
