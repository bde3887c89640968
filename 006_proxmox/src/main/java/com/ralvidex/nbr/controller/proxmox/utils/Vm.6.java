package com.ralvidex.nbr.controller.proxmox.utils;

import com.company.product.libs.proxmox.model.GetMachineTypesRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.MachineType;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.TaskResponse;
import com.company.product.libs.proxmox.model.TaskStatus;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VmCpuInfo;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Vm {

    /**
     * Null and empty bridges count as the same; otherwise the comparison is exact and
     * case-sensitive.
     */
    static boolean isSameBridge(String currentBridge, String resolvedBridge) {
        return StringUtils.isEmpty(currentBridge) ? StringUtils.isEmpty(resolvedBridge) :
                currentBridge.equals(resolvedBridge);
    }

    private static boolean isInvalidDiskFormat(String format) {
        return StringUtils.isEmpty(format) || format.startsWith("scsi");
    }

    /**
     * E.g. " v2.0 " gives ",version=v2.0"; an empty version gives no option at all.
     */
    static String buildTpmStateVersionOption(String tpmStateVersion) {
        return StringUtils.isEmpty(tpmStateVersion) ? "" : ",version=" + tpmStateVersion.trim();
    }

    /**
     * Sleeps before the first read and polls every 3 s for up to 2 hours. With sumDisksToRecover 0
     * it returns after a single read. The timeout exception is thrown inside the try, so it
     * reaches the caller wrapped as VM_CREATION_FAILED.
     */
    public static GetVirtualMachineConfigResponse waitForDisksCreationComplete(int sumDisksToRecover, ProxmoxService service, String nodeId, String nextId) throws ProxmoxActionException {
        final long CREATE_TIMEOUT = 2 * 60 * 60 * 1000L;
        final long POLLING_INTERVAL = 3000L;
        GetVirtualMachineConfigResponse targetVm = null;
        try {
            int elapsed = 0;
            do {
                if (elapsed >= CREATE_TIMEOUT) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, "Waiting for disks creation timeout");
                }
                Thread.sleep(POLLING_INTERVAL);
                elapsed += POLLING_INTERVAL;
                targetVm = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(nodeId, Long.parseLong(nextId)));
            } while (sumDisksToRecover != 0 && (targetVm.getVmConfig().getDisks().size() < sumDisksToRecover));
            return targetVm;
        } catch (Throwable t) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, t);
        }
    }

    public static boolean rollbackVmToSnapshot(ProxmoxService service, String node, String vmId, String point, String jsonData) throws Exception {
        TaskResponse response = service.rollbackVmToSnapshot(node, vmId, point, jsonData);
        return isSuccessResponse(service, node, response);
    }

    /**
     * Power on and power off pass taskIdRequired true, so a reply without a task id is logged as
     * unverified.
     */
    public static boolean powerOnVm(ProxmoxService service, String node, String vmId) throws Exception {
        return powerOnVmWithOutcome(service, node, vmId).isSuccess();
    }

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

    /**
     * A reply without a task id is accepted silently here.
     */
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

    /**
     * Reads the status at most maxAttempts times and returns null if the task is still running
     * after the last read; with maxAttempts 0 it returns null without reading.
     */
    static TaskStatus waitForTaskCompletion(ProxmoxService service, String node, String taskId, int maxAttempts, long intervalMs) throws Exception {
        int attempt = 0;
        while (attempt++ < maxAttempts) {
            TaskStatus status = service.getTaskStatus(node, taskId);
            if (!status.isRunning()) {
                return status;
            }
            Thread.sleep(intervalMs);
        }
        return null;
    }

    /**
     * Defaults: 600 polls 3 s apart, about 30 minutes, then up to 3 re-reads of a blank exit
     * status.
     */
    private static TaskOutcome runTask(ProxmoxService service, String node, TaskResponse taskResponse, boolean taskIdRequired) throws Exception {
        return runTask(service, node, taskResponse, taskIdRequired, 600, 3000L, 3);
    }

    /**
     * Order matters: a rejected request, then a missing task id, then a wait timeout, then ok or
     * warning, then a failure with an exit status, then a few re-reads when the exit status is
     * blank.
     */
    static TaskOutcome runTask(ProxmoxService service, String node, TaskResponse taskResponse, boolean taskIdRequired,
                               int maxAttempts, long intervalMs, int anomalyRetries) throws Exception {
        if (!taskResponse.isSuccess()) {
            return TaskOutcome.rejected(null);
        }
        String upId = taskResponse.getUpId();
        // A missing task id is treated as accepted either way; taskIdRequired only decides whether
        // a warning is logged.
        if (upId == null) {
            if (taskIdRequired) {
                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                        "The Proxmox host accepted the request on the \"{0}\" node without returning a task id, so its result could not be verified.",
                        new Object[]{node});
            }
            return TaskOutcome.acceptedWithoutTaskId();
        }
        TaskStatus status = waitForTaskCompletion(service, node, upId, maxAttempts, intervalMs);
        if (status == null) {
            // The task may still be running on the host; only the wait has ended.
            return TaskOutcome.timedOut(upId, maxAttempts * intervalMs / 1_000);
        }
        if (status.isOk() || status.isWarning()) {
            return TaskOutcome.succeeded(upId);
        }
        if (hasExitStatus(status)) {
            return TaskOutcome.failed(upId, status.getExitStatus());
        }
        // The exit status may be missing on the first read; re-read it a few times.
        int anomalyAttempt = 0;
        // Makes at most anomalyRetries extra reads, each after one interval. It stops early on
        // success, and it also stops once an exit status appears.
        while (!hasExitStatus(status) && anomalyAttempt++ < anomalyRetries) {
            try {
                Thread.sleep(intervalMs);
                status = service.getTaskStatus(node, upId);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw ex;
            } catch (Exception ex) {
                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                        "Could not re-read the status of the \"" + upId + "\" task.", ex);
                return TaskOutcome.unavailable(upId);
            }
            if (status == null) {
                return TaskOutcome.unavailable(upId);
            }
            if (status.isOk() || status.isWarning()) {
                return TaskOutcome.succeeded(upId);
            }
        }
        if (hasExitStatus(status)) {
            return TaskOutcome.failed(upId, status.getExitStatus());
        }
        return TaskOutcome.unavailable(upId);
    }

    private static boolean hasExitStatus(TaskStatus status) {
        return status != null && status.getExitStatus() != null && !status.getExitStatus().trim().isEmpty();
    }

    /**
     * Without a task id the response flag alone decides; with one, the task must also finish ok or
     * with a warning.
     */
    private static boolean isSuccessResponse(ProxmoxService service, String node, TaskResponse taskResponse) throws Exception {
        if (taskResponse.getUpId() == null) {
            return taskResponse.isSuccess();
        }
        return taskResponse.isSuccess() && waitForTaskSuccess(service, node, taskResponse.getUpId());
    }

    /**
     * Returns false when the task stops or fails, and also when it is still running after 600
     * polls 3 s apart. Ok or warning is checked first.
     */
    private static boolean waitForTaskSuccess(ProxmoxService service, String node, String taskId) throws Exception {
        boolean result = false;
        int attempt = 0;
        while (attempt++ < 600) {
            TaskStatus status = service.getTaskStatus(node, taskId);
            if (status.isOk() || status.isWarning()) {
                result = true;
                break;
            } else if (status.isStopped() || status.isFailed()) {
                break;
            }
            Thread.sleep(3000L);
        }
        return result;
    }

    /**
     * Check Virtual Machine status
     *
     * @param vm configuration
     * @return true if the virtual machine is running
     */
    public static boolean isRunning(VirtualMachineConfig vm) {
        return isRunning(vm.getStatus());
    }

    public static boolean isRunning(String vmStatus) {
        return vmStatus != null && vmStatus.equalsIgnoreCase("running");
    }

    public static boolean isStopped(String vmStatus) {
        return vmStatus != null && vmStatus.equalsIgnoreCase("stopped");
    }

    public static boolean isFrozen(VirtualMachineConfig vm) {
        return vm.getFreeze() != null && vm.getFreeze().equalsIgnoreCase("1");
    }

    public static boolean isLockedForBackup(VirtualMachineConfig vm) {
        return vm.getLock() != null && vm.getLock().equalsIgnoreCase("backup");
    }

    public static boolean isLockedForRollback(VirtualMachineConfig vm) {
        return vm.getLock() != null && vm.getLock().equalsIgnoreCase("rollback");
    }

    public static boolean isVmTemplate(VirtualMachineConfig vm) {
        return vm.getTemplate() != null && vm.getTemplate() == 1;
    }

    /**
     * Attempts to validate and match the machine type of a backup's virtual machine
     * configuration with the available machine types on a Proxmox node.
     */
    private static String getRecoverMachineType(ProxmoxService service, String nodeId, VirtualMachineConfig virtualMachineConfigBackup) {
        String backupMachineType = virtualMachineConfigBackup.getMachine();
        if (backupMachineType == null) {
            return null;
        }

        try {
            List<MachineType> machineTypes = service.getMachineTypes(new GetMachineTypesRequest(nodeId)).getMachineTypes();
            if (machineTypes == null || machineTypes.isEmpty()) {
                return backupMachineType;
            }

            if (machineTypes.stream().anyMatch(mt -> mt.getId().equals(backupMachineType))) {
                return backupMachineType;
            }

            if (!backupMachineType.contains("q35")) {
                return null;
            }

            return "q35";
        } catch (Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Cannot get machine type for the {0} host.", new Object[]{nodeId, t});
            return backupMachineType;
        }
    }

    /**
     * Locale.US keeps '.' as the decimal separator whatever the default locale. At most three
     * decimals, with trailing zeros dropped: 1.5 gives "1.5", 2.0 gives "2", 0.0019531 gives
     * "0.002".
     */
    public static String sizeInGbToString(double diskSizeInG) {
        String formattedDiskSizeInG = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US)).format(diskSizeInG);
        return formattedDiskSizeInG;
    }

    /**
     * Flags are joined with ';' in this fixed order. E.g. type "host" with md-clear "+md-clear"
     * and aes "+aes" gives "host,flags=+md-clear;+aes".
     */
    public static String buildVmCpuInfo(VmCpuInfo vmCpuInfo, String apiVersion) {
        String cpuInfo = vmCpuInfo.getType();

        List<String> flags = new ArrayList<>();
        // The nested-virt flag is added only when VersionComparator.isAboveOrEqual91 accepts
        // apiVersion.
        if (VersionComparator.isAboveOrEqual91(apiVersion) && !StringUtils.isEmpty(vmCpuInfo.getNestedVirt())) {
            flags.add(vmCpuInfo.getNestedVirt());
        }
        if (!StringUtils.isEmpty(vmCpuInfo.getMdClear())) {
            flags.add(vmCpuInfo.getMdClear());
        }
        if (!StringUtils.isEmpty(vmCpuInfo.getPcId())) {
            flags.add(vmCpuInfo.getPcId());
        }
        if (!StringUtils.isEmpty(vmCpuInfo.getSpecCtrl())) {
            flags.add(vmCpuInfo.getSpecCtrl());
        }
        if (!StringUtils.isEmpty(vmCpuInfo.getSsbd())) {
            flags.add(vmCpuInfo.getSsbd());
        }
        if (!StringUtils.isEmpty(vmCpuInfo.getIbpb())) {
            flags.add(vmCpuInfo.getIbpb());
        }
        if (!StringUtils.isEmpty(vmCpuInfo.getVirtSsbd())) {
            flags.add(vmCpuInfo.getVirtSsbd());
        }
        if (!StringUtils.isEmpty(vmCpuInfo.getAmdSsbd())) {
            flags.add(vmCpuInfo.getAmdSsbd());
        }
        if (!StringUtils.isEmpty(vmCpuInfo.getAmdNoSsb())) {
            flags.add(vmCpuInfo.getAmdNoSsb());
        }
        if (!StringUtils.isEmpty(vmCpuInfo.getPdpe1gb())) {
            flags.add(vmCpuInfo.getPdpe1gb());
        }
        if (!StringUtils.isEmpty(vmCpuInfo.getHvTlbFlush())) {
            flags.add(vmCpuInfo.getHvTlbFlush());
        }
        if (!StringUtils.isEmpty(vmCpuInfo.getHvEvmcs())) {
            flags.add(vmCpuInfo.getHvEvmcs());
        }
        if (!StringUtils.isEmpty(vmCpuInfo.getAes())) {
            flags.add(vmCpuInfo.getAes());
        }

        if (!flags.isEmpty()) {
            cpuInfo += ",flags=" + String.join(";", flags);
        }
        return cpuInfo;
    }

    /**
     * Rounds the size up to a whole MiB only for "drbd" storage and leaves other storage
     * unchanged; e.g. 1025 KiB becomes 2048 KiB, and 1024 KiB stays 1024 KiB.
     */
    private static long alignSizeKbForStorage(long sizeKb, Storage targetStorage) {
        if (targetStorage != null && "drbd".equals(targetStorage.getType())) {
            // round up to a whole MiB
            return (sizeKb + 1023L) & ~1023L;
        }
        return sizeKb;
    }

    private static String formatDiskAllocSizeGb(long sizeKb, Storage targetStorage) {
        // KiB to GB by dividing by 1024 twice. For "drbd" the ten-digit pattern keeps the aligned
        // size exact; e.g. 2048 KiB is 0.001953125, which "#.###" would round to 0.002, a size no
        // longer on a MiB boundary.
        double diskSizeInG = sizeKb / 1024.0 / 1024.0;
        if (targetStorage != null && "drbd".equals(targetStorage.getType())) {
            return new DecimalFormat("0.##########", new DecimalFormatSymbols(Locale.US)).format(diskSizeInG);
        }
        return sizeInGbToString(diskSizeInG);
    }

    /**
     * Only the "order=" form is filtered; any other non-empty value is returned unchanged.
     * Disk-like entries (ide, scsi, sata, virtio) stay only if a disk of that name exists, and
     * other entries always stay. E.g. "order=scsi0;ide2;net0" with only disk scsi0 gives
     * "order=scsi0;net0", and "" when nothing is left.
     */
    private static String updateBootDisks(VirtualMachineConfig vmConfig) {
        if (StringUtils.isEmpty(vmConfig.getBoot())) {
            return "";
        }
        if (!vmConfig.getBoot().startsWith("order=")) {
            return vmConfig.getBoot();
        }

        List<String> bootDevices =
            Arrays.stream(vmConfig.getBoot().substring("order=".length()).split(";"))
                .toList();
        List<String> retainedBootDevices = new ArrayList<>();
        for (String device : bootDevices) {
            boolean isDiskDevice = (device.startsWith("ide") || device.startsWith("scsi") || device.startsWith("sata") || device.startsWith("virtio"));
            if (isDiskDevice && !vmConfig.getDisks().stream().anyMatch(disk -> device.equals(disk.getName()))) {
                continue;
            }
            retainedBootDevices.add(device);
        }
        return retainedBootDevices.isEmpty() ? "" : "order=" + String.join(";", retainedBootDevices);
    }
}
