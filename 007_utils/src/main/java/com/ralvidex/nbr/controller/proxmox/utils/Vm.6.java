package com.ralvidex.nbr.controller.proxmox.utils;

import com.company.product.api.plugin.plugins.proxmox.transporter.model.ProxmoxTransporterHostInfo;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.TaskLogLine;
import com.company.product.libs.proxmox.model.TaskResponse;
import com.company.product.libs.proxmox.model.TaskStatus;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for Proxmox VM tasks, reconfiguration and state checks. A task counts as
 * successful when it finishes OK or with a warning.
 */
public class Vm {

    static boolean isSameBridge(String currentBridge, String resolvedBridge) {
        boolean currentBridgeNotSpecified = StringUtils.isEmpty(currentBridge);
        boolean resolvedBridgeNotSpecified = StringUtils.isEmpty(resolvedBridge);
        // Null and empty count as the same unspecified bridge.
        return currentBridgeNotSpecified ? resolvedBridgeNotSpecified : currentBridge.equals(resolvedBridge);
    }

    static String resolveVlanTagOrFail(OperationTicket ticket, ProxmoxTransporterHostInfo transporter, VirtualNic nic)
            throws ProxmoxActionException {
        try {
            return ticket.resolveVlanTag(nic.getMac(), nic.getTag());
        } catch(IllegalStateException e) {
            /** release transporter lock by the reason of exception */
            if(transporter != null && transporter.getLock() != null) {
                // Releases the caller's transporter lock before failing, so it is not left held. A
                // failed unlock is swallowed so the tag error stays the one thrown.
                try{transporter.getLock().unlock();} catch(Throwable th) {}
            }
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, e);
        }
    }

    static String buildVlanTagOption(String resolvedTag) {
        // An empty tag adds nothing to the NIC value. For example, "10" becomes ",tag=10".
        if(StringUtils.isEmpty(resolvedTag)) return "";
        return ",tag=" + resolvedTag;
    }

    static boolean isSameTag(String currentTag, String resolvedTag) {
        // Values are trimmed first, so " 10" and "10" are treated as the same tag.
        String cur = StringUtils.isEmpty(currentTag) ? null : currentTag.trim();
        String res = StringUtils.isEmpty(resolvedTag) ? null : resolvedTag.trim();
        return cur == null ? res == null : cur.equals(res);
    }

    private static boolean isInvalidDiskFormat(String format) {
        return StringUtils.isEmpty(format) || format.startsWith("scsi");
    }

    static String buildTpmStateVersionOption(String tpmStateVersion) {
        if(StringUtils.isEmpty(tpmStateVersion)) return "";
        // Trims the version, so " 2.0" becomes ",version=2.0".
        return ",version=" + tpmStateVersion.trim();
    }

    /**
     * Polls until the VM config lists at least sumDisksToRecover disks. With 0, any non-null disk
     * list ends the wait. Every failure, including the timeout below, is rethrown as
     * VM_CREATION_FAILED.
     */
    public static GetVirtualMachineConfigResponse waitForDisksCreationComplete(int sumDisksToRecover, ProxmoxService service, String nodeId, String nextId) throws ProxmoxActionException {

        long CREATE_TIMEOUT = 7200 * 1000;
        long POLLING_INTERVAL = 3 * 1000;
        int waitingTime = 0;

        GetVirtualMachineConfigResponse targetVm = null;
        try {
            do {
                // 7200 * 1000 ms is 2 hours. At 3 s per poll that is 2400 reads. The check runs
                // before the sleep, so the last read happens just under the limit.
                if(waitingTime >= CREATE_TIMEOUT) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, "Waiting for disks creation timeout");
                }

                // Sleeps before the first read, so the config is never read right after the
                // request.
                Thread.sleep(POLLING_INTERVAL);
                waitingTime += POLLING_INTERVAL;

                targetVm = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(nodeId, Long.parseLong(nextId)));
            }
            while (targetVm == null || targetVm.getVmConfig() == null || targetVm.getVmConfig().getDisks() == null || (sumDisksToRecover != 0 && targetVm.getVmConfig().getDisks().size() < sumDisksToRecover));
            /** Return success */
            return targetVm;
        } catch (Throwable th) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, th);
        }
    }

    /**
     * Returns false on failure, where rollbackVmToSnapshotOrThrow throws with a reason instead.
     */
    public static boolean rollbackVmToSnapshot(ProxmoxService service, String node, String vmId, String point, String jsonData) throws Exception {
        TaskResponse response = service.rollbackVmToSnapshot(node, vmId, point, jsonData);
        return isSuccessResponse(service, node, response);
    }

    /**
     * Reverts the VM to the given snapshot and fails unless Proxmox actually finished
     * the rollback task successfully (an accepted request alone is not enough).
     *
     * A rollback task still running when the wait ends also fails, with a hint that the
     * VM stays locked until the rollback completes.
     *
     * @throws ProxmoxActionException when the rollback is rejected, reports an error or
     *         does not finish in time
     */
    public static void rollbackVmToSnapshotOrThrow(ProxmoxService service, String node, String vmId, String point, String jsonData) throws Exception {
        TaskResponse response = service.rollbackVmToSnapshot(node, vmId, point, jsonData);
        if(!response.isSuccess()) {
            ProxmoxActionException exception = new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.SNAPSHOT_REVERT_FAILED);
            exception.setHint(getTaskFailureReason(service, node, response));
            throw exception;
        }

        // With no task id, the accepted request is taken as success without waiting.
        if(response.getUpId() == null) return; // nothing to wait for

        TaskStatus status = waitForTaskCompletion(service, node, response.getUpId());
        // A warning also counts as a finished rollback.
        if(status != null && (status.isOk() || status.isWarning())) {
            return; // finished OK
        }

        ProxmoxActionException exception = new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.SNAPSHOT_REVERT_FAILED);
        if(status == null) {
            exception.setHint("The snapshot rollback task \"" + response.getUpId() + "\" is still running on the "
                    + "host. The VM stays locked until the rollback completes; wait for the task to finish and "
                    + "then retry.");
        } else {
            exception.setHint(getTaskFailureReason(service, node, response));
        }
        throw exception;
    }

    /**
     * Gives the most useful description of why the task failed: the tail of the task
     * log, else Proxmox's exit status, else the task id. Without a task id, the
     * response reason.
     */
    private static String getTaskFailureReason(ProxmoxService service, String node, TaskResponse taskResponse) {
        // Order of preference: log tail, then exit status, then the task id itself. A later source
        // found overrides an earlier one.
        if(taskResponse.getUpId() == null) return taskResponse.getReason();

        String reason = taskResponse.getUpId();
        try {
            TaskStatus status = service.getTaskStatus(node, taskResponse.getUpId());
            if(status != null && status.getExitStatus() != null) reason = status.getExitStatus();

            // Reads only the last 10 log lines. Null lines are skipped and the rest are joined
            // with newlines.
            List<TaskLogLine> logLines = service.getTaskLogTail(node, taskResponse.getUpId(), 10);
            if(logLines != null && !logLines.isEmpty()) {
                StringBuilder tail = new StringBuilder();
                for(TaskLogLine logLine : logLines) {
                    if(logLine.getText() == null) continue;
                    if(tail.length() > 0) tail.append("\n");
                    tail.append(logLine.getText());
                }
                if(tail.length() > 0) reason = tail.toString();
            }
        } catch(Throwable e) {
            // Read errors are only logged. The best reason found so far is still returned.
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                "Failed to read the failure reason of the \"" + taskResponse.getUpId() + "\" task...", e);
        }

        return reason;
    }

    /**
     * Calls the hypervisor to reconfigure Vm.
     * Current implementation of this function obtains only info needed for 
     * reconfiguring Vm for Post-Recover operations (name and Networks).<br/>
     * Extend the implementation to send full info about Vm received from Ticket -<br/>
     * in case of different need for Vm reconfiguration.
     * 
     * @param vmId - Vm's Hypervisor ID.
     * @param ticket - {@link OperationTicket}
     * @param service - {@link ProxmoxService}
     * @return <code>true</code> in case if operation succeeded.
     * @throws ActionException - <br/>
     * <ul>
     * <li>ActionException, in case if vmId is empty;</li>
     * <li>ActionException, in case if ticket is null;</li>
     * <li>ActionException, in case if service is null;</li>
     * <li>ProxmoxActionException, in case if the Vm stays locked or its config is unavailable;</li>
     * <li>ProxmoxActionException, in case if hypervisor responded with 'error'.</li>
     * </ul>
     */
    public static boolean reconfig(String vmId, OperationTicket ticket, ProxmoxService service) throws ActionException {
        if(StringUtils.isEmpty(vmId) || ticket == null || service == null) throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        
        String nodeId  = ticket.getNodeId();
        Map<String, String> nicsMap = ticket.getNicsMap();
        String targetName = ticket.getName();

        // get current VM config once it is not locked by a rollback
        VirtualMachineConfig currentConfig = waitForUnlockedVm(service, nodeId, vmId);
        if(currentConfig == null) throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, "Replica VM is locked or its config is unavailable");
        JsonObject reconfigJson = new JsonObject();
        // Sends the name only when it differs, so an unchanged name does not count as a change.
        if(!StringUtils.isEmpty(targetName) && !targetName.equals(currentConfig.getName())) {
            reconfigJson.addProperty("name", targetName);
        }
        if(nicsMap != null && currentConfig.getNetworks() != null) {
            for(VirtualNic nic: currentConfig.getNetworks()) {
                // NICs whose MAC is not in the map are left untouched.
                if(!nicsMap.containsKey(nic.getMac())) continue;
                
                String targetBridge = nicsMap.get(nic.getMac());
                StringBuilder netValue = new StringBuilder();
                // With shouldGenerateMac the value starts from the model alone. Otherwise it
                // starts from getUuid().
                netValue.append(ticket.shouldGenerateMac() ? nic.getModel() : nic.getUuid());
                
                // An empty target bridge leaves out the bridge option.
                if(!StringUtils.isEmpty(targetBridge)) netValue.append(",bridge=").append(targetBridge);
                if(!StringUtils.isEmpty(nic.getFirewall())) netValue.append(",firewall=").append(nic.getFirewall());
                
                // A null transporter means no lock is released on a tag failure.
                String reconfigTag = resolveVlanTagOrFail(ticket, null, nic);
                netValue.append(buildVlanTagOption(reconfigTag));

                if(!StringUtils.isEmpty(nic.getRate())) netValue.append(",rate=").append(nic.getRate());
                if(!StringUtils.isEmpty(nic.getMtu())) netValue.append(",mtu=").append(nic.getMtu());
                if(!StringUtils.isEmpty(nic.getQueues())) netValue.append(",queues=").append(nic.getQueues());
                if(!StringUtils.isEmpty(nic.getLinkDown())) netValue.append(",link_down=").append(nic.getLinkDown());
                // The NIC name is the config key, so each NIC is replaced by one complete value.
                reconfigJson.addProperty(nic.getName(), netValue.toString());
            }
        }

        // If nothing changed, no update request is sent and the result is still success.
        if(reconfigJson.size() == 0) {
            PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX, "Skipping VM reconfig since nothing is to be changed in VM");
            return true;
        }

        try {
            ProxmoxHttpResponse response = service.updateVirtualMachine(nodeId, vmId, reconfigJson.toString());
            if(service.isErrorCode(response.getStatusCode())) throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, response.getReason());
            return true;
            
        } catch(ProxmoxActionException e) {
            throw e;
            
        } catch(Throwable e) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, e);
        }
    }

    private static VirtualMachineConfig waitForUnlockedVm(ProxmoxService service, String nodeId, String vmId) {
        // 60 attempts at 5000 ms is up to 5 minutes.
        int maxAttempts = 60;
        long waitMs = 5000;
        try {
            for(int i = 0; i < maxAttempts; i++) {
                GetVirtualMachineConfigResponse resp = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(nodeId, Long.parseLong(vmId)));
                VirtualMachineConfig cfg = resp == null ? null : resp.getVmConfig();
                // A missing config ends the wait at once, with no retry.
                if(cfg == null) return null;

                if(cfg.getLock() == null || !cfg.getLock().equalsIgnoreCase("rollback")) {
                    return cfg;
                }

                Thread.sleep(waitMs);
            }
        } catch(Throwable th) {
            /* ignore */
        }
        return null;
    }

    /**
     * Powers on vm
     * @param service - proxmox service
     * @param node - node which holds a vm
     * @param vmId - id of vm
     * @return true if success
     * @throws Exception
     */
    public static boolean powerOnVm(ProxmoxService service, String node, String vmId) throws Exception {
        // Power on and off log a warning when no task id comes back. Freeze, unfreeze, lock and
        // unlock do not.
        return powerOnVmWithOutcome(service, node, vmId).isSuccess();
    }

    /**
     * Like {@link #powerOnVm(ProxmoxService, String, String)}, but keeps Proxmox's own
     * error message so the caller can surface it instead of a generic message.
     */
    public static TaskOutcome powerOnVmWithOutcome(ProxmoxService service, String node, String vmId) throws Exception {
        TaskResponse taskResponse = service.powerOnVm(new VirtualMachineRequest(node, vmId));
        return runTask(service, node, taskResponse, true);
    }

    public static boolean powerOffVm(ProxmoxService service, String node, String vmId) throws Exception {
        return powerOffVmWithOutcome(service, node, vmId).isSuccess();
    }

    public static TaskOutcome powerOffVmWithOutcome(ProxmoxService service, String node, String vmId) throws Exception {
        TaskResponse taskResponse = service.powerOffVm(new VirtualMachineRequest(node, vmId));
        return runTask(service, node, taskResponse, true);
    }

    public static boolean freezeVm(ProxmoxService service, String node, String vmId) throws Exception {
        return freezeVmWithOutcome(service, node, vmId).isSuccess();
    }

    public static TaskOutcome freezeVmWithOutcome(ProxmoxService service, String node, String vmId) throws Exception {
        TaskResponse taskResponse = service.freezeVm(new VirtualMachineRequest(node, vmId));
        return runTask(service, node, taskResponse, false);
    }

    public static boolean unFreezeVm(ProxmoxService service, String node, String vmId) throws Exception {
        return unFreezeVmWithOutcome(service, node, vmId).isSuccess();
    }

    public static TaskOutcome unFreezeVmWithOutcome(ProxmoxService service, String node, String vmId) throws Exception {
        TaskResponse taskResponse = service.unFreezeVm(new VirtualMachineRequest(node, vmId));
        return runTask(service, node, taskResponse, false);
    }

    public static boolean lockVmForBackup(ProxmoxService service, String node, String vmId) throws Exception {
        return lockVmForBackupWithOutcome(service, node, vmId).isSuccess();
    }

    public static TaskOutcome lockVmForBackupWithOutcome(ProxmoxService service, String node, String vmId) throws Exception {
        TaskResponse taskResponse = service.lockVmForBackup(new VirtualMachineRequest(node, vmId));
        return runTask(service, node, taskResponse, false);
    }

    public static boolean unlockVm(ProxmoxService service, String node, String vmId) throws Exception {
        return unlockVmWithOutcome(service, node, vmId).isSuccess();
    }

    public static TaskOutcome unlockVmWithOutcome(ProxmoxService service, String node, String vmId) throws Exception {
        TaskResponse taskResponse = service.unLockVm(new VirtualMachineRequest(node, vmId));
        return runTask(service, node, taskResponse, false);
    }

    public static boolean createVmSnapshot(ProxmoxService service, String node, String vmId, String jsonData) throws Exception {
        TaskResponse taskResponse = service.createVmSnapshot(node, vmId, jsonData);
        return isSuccessResponse(service, node, taskResponse);
    }

    private static boolean isSuccessResponse(ProxmoxService service, String node, TaskResponse taskResponse) throws Exception {
        if (taskResponse.getUpId() == null) {
            return taskResponse.isSuccess();
        } else {
            // Success is checked first, so a rejected request is never polled.
            return taskResponse.isSuccess() && waitForTaskSuccess(service, node, taskResponse.getUpId());
        }
    }

    private static boolean waitForTaskSuccess(ProxmoxService service, String node, String taskId) throws Exception {
        TaskStatus status = waitForTaskCompletion(service, node, taskId);
        return status != null && (status.isOk() || status.isWarning());
    }

    /**
     * Polls a task every 3 seconds, up to 30 minutes.
     *
     * @return the task status, or {@code null} when the task is still running when the
     *         maximum wait is reached
     */
    private static TaskStatus waitForTaskCompletion(ProxmoxService service, String node, String taskId) throws Exception {
        // 30 * 60 / 3 = 600 polls of 3 s, which is 30 minutes.
        return waitForTaskCompletion(service, node, taskId, 30 * 60 / 3, 3 * 1000);
    }

    static TaskStatus waitForTaskCompletion(ProxmoxService service, String node, String taskId,
            int maxAttempts, long intervalMs) throws Exception {
        int attempt = 0;
        // A maxAttempts of 0 returns null without polling. After the last poll the loop still
        // sleeps once more before giving up.
        while (attempt++ < maxAttempts) {
            TaskStatus status = service.getTaskStatus(node, taskId);
            if (!status.isRunning()) return status;
            Thread.sleep(intervalMs);
        }

        return null;
    }

    /**
     * Resolves an accepted (or rejected) task request into an outcome that keeps
     * Proxmox's own error message and task id.
     *
     * @param taskIdRequired whether a missing task id is logged as a result that could
     *        not be verified
     */
    private static TaskOutcome runTask(ProxmoxService service, String node, TaskResponse taskResponse, boolean taskIdRequired) throws Exception {
        // 30 * 60 / 3 = 600 polls of 3000 ms, which is 30 minutes.
        return runTask(service, node, taskResponse, taskIdRequired, 30 * 60 / 3, 3 * 1000, 3);
    }

    /**
     * Waits up to {@code maxAttempts} polls of {@code intervalMs} for the task to stop.
     *
     * A finished task that is neither OK nor a warning and carries no exit status is
     * re-read up to {@code anomalyRetries} more times; if it still has none, the outcome
     * is reported as unavailable rather than failed.
     */
    static TaskOutcome runTask(ProxmoxService service, String node, TaskResponse taskResponse,
            boolean taskIdRequired, int maxAttempts, long intervalMs, int anomalyRetries) throws Exception {
        // A rejected request keeps Proxmox's reason and is never polled.
        if(!taskResponse.isSuccess()) return TaskOutcome.rejected(taskResponse.getReason());

        String upId = taskResponse.getUpId();
        if(upId == null) {
            // Affects only the warning. The outcome is acceptedWithoutTaskId either way.
            if(taskIdRequired) {
                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                    "The Proxmox host accepted the request on the \"{0}\" node without returning a task id, "
                    + "so its result could not be verified.", node);
            }

            return TaskOutcome.acceptedWithoutTaskId();
        }

        TaskStatus status = waitForTaskCompletion(service, node, upId, maxAttempts, intervalMs);
        if(status == null) {
            // Defaults give 600 * 3000 / 1000 = 1800 s. The cast to long keeps the product from
            // overflowing an int when callers pass large limits.
            return TaskOutcome.timedOut(upId, ((long) maxAttempts * intervalMs) / 1000);
        }

        if(status.isOk() || status.isWarning()) return TaskOutcome.succeeded(upId);

        // A finished task without an exit status may not have written it yet: re-read it
        // a few times; if it still has none, its outcome is unknown rather than failed.
        int attempt = 0;
        // Only a status with no exit status is re-read. Each pass sleeps first, then reads again,
        // with at most anomalyRetries extra reads. The defaults allow 3 reads, 3 s apart.
        while(!hasExitStatus(status) && attempt++ < anomalyRetries) {
            try {
                Thread.sleep(intervalMs);
                status = service.getTaskStatus(node, upId);
            } catch(InterruptedException e) {
                // Restores the interrupt flag before rethrowing, so callers still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw e;
            } catch(Exception e) {
                // A failed re-read means the outcome is unknown, so it is reported as unavailable
                // instead of failed.
                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                    "Could not re-read the status of the \"" + upId + "\" task.", e);
                return TaskOutcome.unavailable(upId);
            }

            if(status == null) return TaskOutcome.unavailable(upId);
            if(status.isOk() || status.isWarning()) return TaskOutcome.succeeded(upId);
        }

        if(!hasExitStatus(status)) return TaskOutcome.unavailable(upId);

        return TaskOutcome.failed(upId, status.getExitStatus());
    }

    private static boolean hasExitStatus(TaskStatus status) {
        // A blank or whitespace-only exit status counts as no exit status.
        return status != null && status.getExitStatus() != null && !status.getExitStatus().trim().isEmpty();
    }
    
    public static boolean isRunning(VirtualMachineConfig vm) {
        // The VM must be non-null. Status matching ignores case.
        return isRunning(vm.getStatus());
    }
    
    public static boolean isRunning(String vmStatus) {
        return vmStatus != null && vmStatus.equalsIgnoreCase("running");
    }

    public static boolean isStopped(String vmStatus) {
        return vmStatus != null && vmStatus.equalsIgnoreCase("stopped");
    }

    public static boolean isFrozen(VirtualMachineConfig vm) {
        // Only the value "1", compared case-insensitively as a string, means frozen.
        return vm.getFreeze() != null && vm.getFreeze().equalsIgnoreCase("1");
    }
    
    public static boolean isLockedForBackup(VirtualMachineConfig vm) {
        return vm.getLock() != null && vm.getLock().equalsIgnoreCase("backup");
    }

    public static boolean isLockedForRollback(VirtualMachineConfig vm) {
        return vm.getLock() != null && vm.getLock().equalsIgnoreCase("rollback");
    }

    public static boolean isVmTemplate(VirtualMachineConfig vm) {
        // The null check guards the comparison with 1.
        return vm.getTemplate() != null && vm.getTemplate() == 1;
    }
}
