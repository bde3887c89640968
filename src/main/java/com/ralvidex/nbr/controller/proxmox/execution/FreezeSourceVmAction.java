/*
 * Prepares the source Proxmox VM for a backup or replication job, then reverts what it changed
 * once the job ends. The execute method reads the VM config, rejects a VM that is already locked
 * and runs a disk rescan over SSH. If the VM is stopped and is not a template, it freezes the VM
 * (unless already frozen) and powers it on; unless the job's API behavior is SKIP, it then locks
 * the VM through the API or over SSH. Each change is reported to the ticket's watchdog first and
 * recorded as a flag in the execution state. The commit and cleanup methods undo only changes that
 * the flags record and that the live config still shows.
 */
package com.ralvidex.nbr.controller.proxmox.execution;

import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.replication.VmReplicationJobImpl;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineStatus;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.ExecutionState;
import com.ralvidex.nbr.controller.proxmox.utils.TaskOutcome;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.utils.ssh.Task;

import java.util.ArrayList;

import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error15;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error173;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error18;
import static com.company.product.api.plugin.plugins.proxmox.common.Constants.TYPE.VM;
import static com.company.product.api.plugin.plugins.proxmox.common.Constants.TYPE.VM_STATE_FROZEN;
import static com.company.product.api.plugin.plugins.proxmox.common.Constants.TYPE.VM_STATE_LOCKED;
import static com.company.product.api.plugin.plugins.proxmox.common.Constants.TYPE.VM_STATE_POWERED_ON;
import static com.ralvidex.nbr.controller.PluginInfoService.Component.GENERAL;
import static com.ralvidex.nbr.controller.PluginInfoService.Component.PROXMOX;
import static com.ralvidex.nbr.controller.execution.ActionException.FailureReason.INVALID_ARGUMENT;
import static com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason.FREEZE_FAILED;
import static com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason.START_FAILED;
import static com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason.VM_LOCKED;
import static com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason.VM_LOCK_FAILED;

public class FreezeSourceVmAction extends ActionBase {

    /**
     * Shell templates for the Proxmox qm tool. Each one gets its %s from getSourceVmId and runs as
     * a privileged command through runCommandViaSsh.
     */
    private static final String QM_LOCK_COMMAND = "qm set %s --lock backup";
    private static final String QM_UNLOCK_COMMAND = "qm unlock %s";
    private static final String QM_RESCAN_DISK_COMMAND = "qm disk rescan --vmid %s";
    /**
     * Passed as the completion timeout to every SSH task built in runCommandViaSsh.
     */
    private static final int EXECUTE_TIMEOUT = 300;

    /**
     * Runs in a fixed order: lock check, disk rescan, freeze, power on, lock. The first failing
     * step throws, so later steps never run. Each step's state flag is set from its outcome before
     * the failure check, so a failed step records false and cleanup will not try to undo it.
     */
    private void doExecute(final ProxmoxJobTicket ticket, final ExecutionState state) throws Exception {
        Long vmId = ProxmoxIdentifierUtil.getVmIdAsLong(ticket.getSourceVm().getIdentifier());
        String nodeId = null;

        // A replication job takes its node from the source host info; a backup job takes the node
        // of its current source.
        if (ticket.getReplicationJob() != null) {
            nodeId = ((ProxmoxHypervisorHostInfo)ticket.getReplicationJob().getSourceHostInfo()).getNodeId();
        } else {
            nodeId = ticket.getCurrentBackupJobSourceNodeId();
        }

        ProxmoxService service = ticket.getProxmoxSource();
        GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(nodeId, vmId));
        VirtualMachineConfig vmConfig = getVirtualMachineConfigResponse.getVmConfig();
        // Without a config the running, locked and frozen checks cannot be made, so the action
        // fails with INVALID_ARGUMENT before it changes anything.
        if (vmConfig == null) {
            throw new ActionException(INVALID_ARGUMENT);
        }
        boolean vmIsRunning = Vm.isRunning(vmConfig);
        boolean vmIsLocked = Vm.isLockedForBackup(vmConfig);
        boolean vmIsFrozen = Vm.isFrozen(vmConfig);

        final JobConstants.PROXMOX_API_BEHAVIOR apiBehavior;

        if (ticket.getReplicationJob() != null) {
            apiBehavior = ((VmReplicationJobImpl)ticket.getReplicationJob()).getApiBehavior();
        } else {
            apiBehavior = ((VmBackupJobImpl)ticket.getBackupJob()).getApiBehavior();
        }

        // With SKIP the lock step is bypassed entirely. As a result, the lock switch further down
        // only sees the remaining behaviors.
        final boolean isSkipLock = JobConstants.PROXMOX_API_BEHAVIOR.SKIP.equals(apiBehavior);

        // A VM that is locked before the job touches it is refused at once. Nothing has been
        // changed or reported to the watchdog yet, so there is nothing to revert.
        if (vmIsLocked) {
            PluginInfoService.getService().error(PROXMOX,
                    "Failed to lock the \"{0} (ID: {1})\" VM from the {2}. The VM already locked.",
                    vmConfig.getName(), vmId, nodeId);
            throw new ProxmoxActionException(VM_LOCKED);
        }

        // The outcome is not checked here. runCommandViaSsh logs a failed rescan but never throws,
        // so a failed rescan does not stop the job.
        rescanDiskViaSsh(ticket);

        // A running VM, or a template, goes straight to the lock step; only a stopped non-template
        // VM is frozen and started.
        if (!vmIsRunning && !Vm.isVmTemplate(vmConfig)) {
            if (!vmIsFrozen) {
                // The frozen state is reported to the watchdog before the freeze is attempted and
                // withdrawn if it fails. The watchdog's record therefore covers the whole time the
                // VM may be frozen.
                createVolatileObject(ticket, VM_STATE_FROZEN);

                final TaskOutcome freezeOutcome = freezeVm(ticket, nodeId);

                state.setVmStateFrozen(freezeOutcome.isSuccess());

                if (!freezeOutcome.isSuccess()){
                    PluginInfoService.getService().error(PROXMOX,
                            "Failed to freeze the \"{0} (ID: {1})\" VM from the {2}. Reason: {3}",
                            vmConfig.getName(), vmId, nodeId, freezeOutcome.getReason());
                    removeVolatileObject(ticket, VM_STATE_FROZEN);

                    // The thrown message joins the reason's text with the low-level reason, for
                    // example "<reason message>: <outcome reason>".
                    throw new ProxmoxActionException(
                            FREEZE_FAILED,
                            failureMessage(FREEZE_FAILED, freezeOutcome));
                }
            }
            // The power-on is reported even when the VM was already frozen beforehand and the
            // freeze step was skipped.
            createVolatileObject(ticket, VM_STATE_POWERED_ON);
            final TaskOutcome startOutcome = startVm(ticket, nodeId);

            state.setVmStatePoweredOn(startOutcome.isSuccess());

            if (!startOutcome.isSuccess()) {
                removeVolatileObject(ticket, VM_STATE_POWERED_ON);

                PluginInfoService.getService().error(PROXMOX,
                        "Failed to start the \"{0} (ID: {1})\" VM from the {2}. Reason: {3}",
                        vmConfig.getName(), vmId, nodeId, startOutcome.getReason());
                // The start failed, so the powered-on flag is false and cleanup will not stop the
                // VM. This call warns when the VM might nevertheless be running.
                reportPoweredOnAmbiguity(ticket, nodeId, vmId, vmConfig.getName(), startOutcome);

                throw new ProxmoxActionException(
                        START_FAILED,
                        failureMessage(START_FAILED, startOutcome));
            }
        }

        if (!isSkipLock) {
            createVolatileObject(ticket, VM_STATE_LOCKED);
            // The lock goes through the API or over SSH, depending on the job's behavior. Any
            // other behavior throws a GENERIC exception, which execute turns into an error15
            // event.
            final TaskOutcome lockOutcome = lockVmForBackup(ticket, nodeId, apiBehavior);

            state.setVmStateLocked(lockOutcome.isSuccess());

            if (!lockOutcome.isSuccess()) {
                removeVolatileObject(ticket, VM_STATE_LOCKED);

                PluginInfoService.getService().error(PROXMOX,
                        "Failed to lock the \"{0} (ID: {1})\" VM from the {2}. Reason: {3}",
                        vmConfig.getName(), vmId, nodeId, lockOutcome.getReason());

                throw new ProxmoxActionException(
                        VM_LOCK_FAILED,
                        failureMessage(VM_LOCK_FAILED, lockOutcome));
            }
        }
    }

    @Override
    public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        try {
            doExecute((ProxmoxJobTicket) ticket, (ExecutionState) state);
        } catch (ProxmoxActionException ex) {
            // A GENERIC reason gets an error15 event carrying the message. Every other Proxmox
            // reason gets error18 and is marked non-critical.
            switch (ex.getProxmoxReason()) {
                case GENERIC:
                    ex.setEvent(ticket.getEvent().create(error15, ex, RoleHint.source(), StringHint.of(ex.getMessage())));
                    break;
                default:
                    ex.setEvent(ticket.getEvent().create(error18, ex));
                    ex.setCritical(false);
            }
            throw ex;
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                // Credential and SSH failures share error173 but carry different localized texts:
                // one for credentials, one for connection and timeout. NOT_SUPPORTED keeps its
                // critical flag, while the default case clears it.
                case OS_QUIESCING_CREDENTIALS:
                case SSH_AUTHENTICATION:
                    ex.setEvent(ticket.getEvent().create(error173, ex, LocalizedStringHint.of("notification.error173.text.credentials")));
                    break;
                case SSH_CONNECTION:
                case SSH_COMMAND_TIMEOUT:
                    ex.setEvent(ticket.getEvent().create(error173, ex, LocalizedStringHint.of("notification.error173.text.connection")));
                    break;
                case NOT_SUPPORTED:
                    ex.setEvent(ticket.getEvent().create(error18, ex));
                    break;
                default:
                    ex.setEvent(ticket.getEvent().create(error18, ex));
                    ex.setCritical(false);
            }
            throw ex;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void commit(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        doCleanup((ProxmoxJobTicket) ticket, (ExecutionState) state, true);
    }

    @Override
    public void cleanup(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        doCleanup((ProxmoxJobTicket) ticket, (ExecutionState) state, false);
    }

    /**
     * Undoes the changes in reverse order: unlock, unfreeze, power off. Each step runs only when
     * the live config shows the state and the execution state records that this action set it, so
     * states the VM had before the job are left alone. A failed step is logged, and its watchdog
     * record is kept so it stays reported.
     */
    private void doCleanup(ProxmoxJobTicket ticket, ExecutionState state, boolean isSuccess) throws ProxmoxActionException {
        try {
            String vmId = getSourceVmId(ticket);
            String nodeId = null;

            if (ticket.getReplicationJob() != null) {
                nodeId = ((ProxmoxHypervisorHostInfo)ticket.getReplicationJob().getSourceHostInfo()).getNodeId();
            } else {
                nodeId = ticket.getCurrentBackupJobSourceNodeId();
            }

            ProxmoxService service = ticket.getProxmoxSource();
            GetVirtualMachineConfigResponse getVirtualMachineConfigResponse =
                    service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(nodeId,
                            Long.parseLong(vmId)));
            VirtualMachineConfig vmConfig = getVirtualMachineConfigResponse.getVmConfig();
            if (vmConfig == null) {
                throw new ActionException(INVALID_ARGUMENT);
            }
            boolean vmIsRunning = Vm.isRunning(vmConfig);
            boolean vmIsFrozen = Vm.isFrozen(vmConfig);
            boolean vmIsLocked = Vm.isLockedForBackup(vmConfig);

            // For example, if the VM is locked but the lock flag is false (the lock step was
            // skipped or failed), shouldUnLocked is false and no unlock is attempted.
            boolean shouldUnLocked = vmIsLocked && state.isVmStateLocked();
            boolean shouldUnFreeze = vmIsFrozen && state.isVmStateFrozen();
            boolean shouldPoweredOff = vmIsRunning && state.isVmStatePoweredOn();

            PluginInfoService.getService().info(GENERAL,
                    "Proxmox revert VM state for \"{0}\" ({1}) : shouldUnLocked={2}, shouldUnFreeze={3}, shouldPoweredOff={4}",
                    vmConfig.getName(), vmId, shouldUnLocked, shouldUnFreeze, shouldPoweredOff);

            if (shouldUnLocked) {
                // The behavior is read again here so that unlocking uses the same path, API or
                // SSH, that locking used.
                final JobConstants.PROXMOX_API_BEHAVIOR apiBehavior;

                if (ticket.getReplicationJob() != null) {
                    apiBehavior = ((VmReplicationJobImpl) ticket.getReplicationJob()).getApiBehavior();
                } else {
                    apiBehavior = ((VmBackupJobImpl) ticket.getBackupJob()).getApiBehavior();
                }

                final TaskOutcome unlockOutcome = unlockVmForBackup(ticket, nodeId, apiBehavior);

                if (unlockOutcome.isSuccess()) {
                    removeVolatileObject(ticket, VM_STATE_LOCKED);
                } else {
                    PluginInfoService.getService().error(PROXMOX,
                            "Failed to unlock the \"{0} (ID: {1})\" VM from the {2}. Reason: {3}",
                            vmConfig.getName(), vmId, nodeId, unlockOutcome.getReason());
                }
            }

            if (shouldUnFreeze) {
                final TaskOutcome unfreezeOutcome = unFreezeVm(ticket, nodeId);

                if (unfreezeOutcome.isSuccess()){
                    removeVolatileObject(ticket, VM_STATE_FROZEN);
                } else {
                    PluginInfoService.getService().error(PROXMOX,
                            "Failed to unfreeze the \"{0} (ID: {1})\" VM from the {2}. Reason: {3}",
                            vmConfig.getName(), vmId, nodeId, unfreezeOutcome.getReason());
                }
            }

            if (shouldPoweredOff) {
                final TaskOutcome stopOutcome = stopVm(ticket, nodeId);

                if (stopOutcome.isSuccess()) {
                    removeVolatileObject(ticket, VM_STATE_POWERED_ON);
                } else {
                    PluginInfoService.getService().error(PROXMOX,
                            "Failed to stop the \"{0} (ID: {1})\" VM from the {2}. Reason: {3}",
                            vmConfig.getName(), vmId, nodeId, stopOutcome.getReason());
                }
            }
        } catch (Throwable ignore) {
            PluginInfoService.getService().error(PROXMOX, ignore);
        }
    }

    /**
     * Starts the source VM through the API on the given node and returns the task outcome instead
     * of throwing on failure.
     */
    private TaskOutcome startVm(final ProxmoxJobTicket ticket, final String nodeId) throws Exception {
        ProxmoxService service = ticket.getProxmoxSource();
        String vmId = getSourceVmId(ticket);

        return Vm.powerOnVmWithOutcome(service, nodeId, vmId);
    }

    /** Builds the thrown {@link ProxmoxActionException} message for a failed step:
     * the failure reason's message plus the low-level reason, when the outcome has one. */
    static String failureMessage(final ProxmoxFailureReason prefix, final TaskOutcome outcome) {
        // When the outcome has no reason, only the failure reason's own message is returned.
        final String base = prefix.getMessage();
        return outcome.getReason() == null ? base : base + ": " + outcome.getReason();
    }

    /**
     * After a non-success start we cannot tell from the outcome whether the VM
     * was started anyway, so ask the platform for the current VM state and warn
     * (best effort) when the later power-off may be ambiguous.
     */
    private void reportPoweredOnAmbiguity(ProxmoxJobTicket ticket, String nodeId, Long vmId,
                                          String vmName, TaskOutcome outcome) {
        // Stays null when the status query fails. describePoweredOnAmbiguity then reports that the
        // state could not be checked.
        Boolean vmIsStoppedNow;
        try {
            VirtualMachineStatus status = ticket.getProxmoxSource().getVirtualMachineStatusInfo(nodeId, vmId);
            vmIsStoppedNow = Vm.isStopped(status.getStatus());
        } catch (InterruptedException ex) {
            // Preserve interrupt status; the exception handler must not swallow it.
            Thread.currentThread().interrupt();
            vmIsStoppedNow = null;
        } catch (Exception ignore) {
            // Best-effort diagnostics; the state stays unknown.
            vmIsStoppedNow = null;
        }

        final String message = describePoweredOnAmbiguity(vmName, vmId, outcome, vmIsStoppedNow);
        if (message != null) {
            PluginInfoService.getService().warn(PROXMOX, message);
        }
    }

    /**
     * Pure core of {@link #reportPoweredOnAmbiguity(ProxmoxJobTicket, String, Long, String, TaskOutcome)}:
     * returns the ambiguity warning text, or {@code null} when no warning is needed.
     *
     * @param vmIsStoppedNow current VM stopped state, or {@code null} when it could not be determined
     */
    static String describePoweredOnAmbiguity(String vmName, Long vmId, TaskOutcome outcome,
                                             Boolean vmIsStoppedNow) {
        // Only a TIMED_OUT outcome counts as possibly still running; any other failure state is
        // treated as finished.
        final boolean taskMayStillRun =
                TaskOutcome.STATE.TIMED_OUT == outcome.getState();
        // Only a confirmed stopped VM with a finished task needs no warning; a TIMED_OUT task gets
        // a warning even if the VM is stopped now.
        if (Boolean.TRUE.equals(vmIsStoppedNow) && !taskMayStillRun) {
            return null; // VM is definitely not running and nothing is still pending
        }
        final String vm = "\"" + vmName + " (ID: " + vmId + ")\"";
        // For example, with upId "42" the suffix is ' (task "42")'; without an upId it is empty.
        final String task = outcome.getUpId() == null ? "" : " (task \"" + outcome.getUpId() + "\")";
        // The unknown state is checked before the timeout, so a null state with a timed-out task
        // still gets the "could not check" text.
        if (vmIsStoppedNow == null) {
            return "Could not check the state of the " + vm + " VM after its start failed" + task
                    + ". If it is running, this job will not power it off.";
        }
        if (taskMayStillRun) {
            return "The start task for the " + vm + " VM was still running when this job stopped waiting" + task
                    + ". If it powers the VM on later, this job will not power it off.";
        }
        // Reached when the VM is not stopped and the task has finished. For example, a VM reported
        // as running after a failed start ends up here.
        return "The " + vm + " VM does not report as stopped although its start failed" + task
                + ". This job cannot confirm that it started the VM, so it will not power it off. Check the VM state on the host.";
    }

    /**
     * Powers off the source VM during cleanup and returns the task outcome.
     */
    private TaskOutcome stopVm(final ProxmoxJobTicket ticket, final String nodeId) throws Exception {
        ProxmoxService service = ticket.getProxmoxSource();
        String vmId = getSourceVmId(ticket);

        return Vm.powerOffVmWithOutcome(service, nodeId, vmId);
    }

    /**
     * The freeze and unfreeze helpers below are used as a pair: freeze in doExecute, unfreeze in
     * doCleanup.
     */
    private TaskOutcome freezeVm(final ProxmoxJobTicket ticket, final String nodeId) throws Exception {
        ProxmoxService service = ticket.getProxmoxSource();
        String vmId = getSourceVmId(ticket);

        return Vm.freezeVmWithOutcome(service, nodeId, vmId);
    }

    private TaskOutcome unFreezeVm(final ProxmoxJobTicket ticket, final String nodeId) throws Exception {
        ProxmoxService service = ticket.getProxmoxSource();
        String vmId = getSourceVmId(ticket);

        return Vm.unFreezeVmWithOutcome(service, nodeId, vmId);
    }

    /**
     * Chooses how to lock. NORMAL uses the API; RUN_COMMAND_VIA_SSH runs qm set with a backup lock
     * on the source host.
     */
    private TaskOutcome lockVmForBackup(final ProxmoxJobTicket ticket, final String nodeId, final JobConstants.PROXMOX_API_BEHAVIOR apiBehavior) throws Exception {
        final TaskOutcome result;

        // SKIP and any other value reach the default case. SKIP only gets there if it is called
        // without the isSkipLock guard.
        switch (apiBehavior) {
            case NORMAL:
                result = lockVmForBackup(ticket, nodeId);
                break;
            case RUN_COMMAND_VIA_SSH:
                result = lockVmForBackupViaSsh(ticket);
                break;
            default:
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, "Not supported lock method: " + apiBehavior);
        }

        return result;
    }

    /**
     * Mirrors the lock switch so that a VM locked over SSH is also unlocked over SSH.
     */
    private TaskOutcome unlockVmForBackup(final ProxmoxJobTicket ticket, final String nodeId, final JobConstants.PROXMOX_API_BEHAVIOR apiBehavior) throws Exception {
        final TaskOutcome result;

        switch (apiBehavior) {
            case NORMAL:
                result = unLockVm(ticket, nodeId);
                break;
            case RUN_COMMAND_VIA_SSH:
                result = unLockVmViaSsh(ticket);
                break;
            default:
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, "Not supported unlock method: " + apiBehavior);
        }

        return result;
    }

    /**
     * An overload without the behavior argument; this one always takes the API path.
     */
    private TaskOutcome lockVmForBackup(final ProxmoxJobTicket ticket, final String nodeId) throws Exception {
        ProxmoxService service = ticket.getProxmoxSource();
        String vmId = getSourceVmId(ticket);

        return Vm.lockVmForBackupWithOutcome(service, nodeId, vmId);
    }

    private TaskOutcome unLockVm(final ProxmoxJobTicket ticket, final String nodeId) throws Exception {
        ProxmoxService service = ticket.getProxmoxSource();
        String vmId = getSourceVmId(ticket);

        return Vm.unlockVmWithOutcome(service, nodeId, vmId);
    }

    /**
     * Registers a temporary state of the source VM with the watchdog, keyed by the VM identifier
     * and the state type. The type's name serves as its label.
     */
    private void createVolatileObject(final ProxmoxJobTicket ticket, final Constants.TYPE type) throws ActionException {
        String vmUuid = ticket.getSourceVm().getIdentifier();
        ticket.getWatchdog().reportCreation(
                new ReportCreationRequest(VM, vmUuid, type, type.name(), RoleHint.source()));
    }

    /**
     * Withdraws the watchdog record created for the same VM identifier and state type.
     */
    private void removeVolatileObject(final ProxmoxJobTicket ticket, final Constants.TYPE type) throws ActionException {
        String vmUuid = ticket.getSourceVm().getIdentifier();
        ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(VM, vmUuid, type, type.name()));
    }

    /**
     * Returns the VM id as a string for commands and API calls, while doExecute parses the same
     * identifier as a Long.
     */
    private String getSourceVmId(final ProxmoxJobTicket ticket) throws ActionException {
        return ProxmoxIdentifierUtil.getVmId(ticket.getSourceVm().getIdentifier());
    }

    private TaskOutcome lockVmForBackupViaSsh(final ProxmoxJobTicket ticket) throws ActionException {
        return runCommandViaSsh(ticket, String.format(QM_LOCK_COMMAND, getSourceVmId(ticket)));
    }

    private TaskOutcome unLockVmViaSsh(final ProxmoxJobTicket ticket) throws ActionException {
        return runCommandViaSsh(ticket, String.format(QM_UNLOCK_COMMAND, getSourceVmId(ticket)));
    }

    private TaskOutcome rescanDiskViaSsh(final ProxmoxJobTicket ticket) throws ActionException {
        return runCommandViaSsh(ticket, String.format(QM_RESCAN_DISK_COMMAND, getSourceVmId(ticket)));
    }

    /**
     * Opens an SSH task to the source host with its stored credentials and runs one privileged
     * command, expecting output. The output is logged, and the result counts as success no matter
     * what it contains.
     */
    private TaskOutcome runCommandViaSsh(final ProxmoxJobTicket ticket, final String command) {
        try {
            final ProxmoxHypervisorHostInfo hostInfo = ticket.getProxmoxSourceHostInfo();
            final Task task = new Task("RunCommandOnSourceHost",
                    hostInfo.getHost(),
                    hostInfo.getSshPort(),
                    hostInfo.getUsername(),
                    hostInfo.getPassword());

            final ArrayList<String> commands =  new ArrayList<>(1);
            // The command is wrapped by Task.privilegedCommand for the configured user; the host
            // info's username is passed to it.
            commands.add(Task.privilegedCommand(command, hostInfo.getUsername()));

            final String result = task.setCompletionTimeout(EXECUTE_TIMEOUT)
                    .setExpectOutput(true)
                    .execute(commands, null);

            PluginInfoService.getService().info(PROXMOX, "Run command via SSH: \"{0}\", output:\n{1}", command, result);

            return TaskOutcome.succeeded(null);
        } catch (Throwable t) {
            final String errorMessage = String.format("Run command via SSH failed: \"%s\", error: %s",  command, t.getMessage());
            PluginInfoService.getService().error(PROXMOX, errorMessage, t);
            return TaskOutcome.commandFailed(command, t.getMessage());
        }
    }
}
