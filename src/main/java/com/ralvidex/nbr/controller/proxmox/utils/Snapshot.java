/*
 * Creates and removes the per-disk artifacts that a Proxmox backup or replication run needs on the
 * source VM: optional guest quiescing, dirty bitmaps for changed-block tracking, and overlay
 * snapshot files. create() picks the source node, optionally freezes the guest filesystem through
 * the guest-agent API or, for FreeBSD guests, through a shell script run by the agent, then sends
 * bitmap and snapshot requests over a RemoteConnection to the source transporter and thaws again
 * in a finally block. Each created or removed artifact is reported to the ticket's watchdog. Names
 * chosen here are stored on the DiskState objects so deleteDirtyBitmaps() and deleteOverlayFiles()
 * can find them later, and every request takes its ID from ticket.getNextRequestUuid(state).
 */
package com.ralvidex.nbr.controller.proxmox.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.libs.proxmox.ProxmoxConstants;
import com.company.product.libs.proxmox.model.ExecStatus;
import com.company.product.libs.proxmox.model.GetThawStatusResponse;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.state.ExecutionState;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.List;

public class Snapshot {
    /**
     * Passed to setWriteTimeout on each RemoteConnection built in this class, always together with
     * a single connect retry.
     */
    private final static int CONNECT_TIMEOUT = 30;

    /**
     * Runs the snapshot phase for one job: optional quiescing, then dirty bitmap creation when the
     * tracking mode is HYPERVISOR or DOUBLE_CHECK, then overlay creation. vmConfig is read only to
     * check whether the guest agent is disabled. Each failing step throws a ProxmoxActionException
     * with its own reason.
     */
    public static void create(ProxmoxJobTicket ticket, ExecutionState state, boolean useQuiescing, VirtualMachineConfig vmConfig) throws Exception {
        String nodeId = null;
        // Replication jobs take the node from the replication job's source host info; other jobs
        // use the backup job's source node. The same nodeId is used for every agent call below and
        // for the thaw in the finally block.
        if(ticket.getReplicationJob() != null) {
            nodeId = ((ProxmoxHypervisorHostInfo) ticket.getReplicationJob().getSourceHostInfo()).getNodeId();
        } else {
            nodeId = ticket.getCurrentBackupJobSourceNodeId();
        }
        // Decided once and passed to both the freeze and every thaw, so the guest is unfrozen by
        // the same mechanism (API or script) that froze it.
        boolean quiescingViaScript = false;
        if (useQuiescing) {

            if(vmConfig.isAgentDisabled()) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GUEST_AGENT_NOT_ENABLED);
            }

            // The thaw status doubles as an agent health check: its status string is first
            // compared against the agent-not-configured and agent-not-running codes before being
            // read as a freeze state.
            GetThawStatusResponse getThawStatusResponse = checkPreFreezeState(ticket, nodeId);
            if (getThawStatusResponse.getStatus().equals(ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_CONFIGURED.getKey())) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GUEST_AGENT_NOT_INSTALLED, getThawStatusResponse.getStatus());
            }

            if (getThawStatusResponse.getStatus().equals(ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_RUNNING.getKey())) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GUEST_AGENT_NOT_RUNNING, getThawStatusResponse.getStatus());
            }

            ProxmoxService proxmoxServiceSource = ticket.getProxmoxSource();
            // Kernel detection is best effort: any Throwable is only logged at debug level, which
            // leaves quiescingViaScript false so the API freeze path is used.
            try {
                String kernelVersion = proxmoxServiceSource.getKernelVersion(new VirtualMachineRequest(nodeId, getSourceVmId(ticket)));
                PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX, "Kernel version: {0}, VM ID: {1}, host: {2}", new Object[] {kernelVersion, getSourceVmId(ticket), nodeId});

                // Example: a kernel string containing FreeBSD in any letter case selects the
                // script path; null or any other string selects the API path.
                quiescingViaScript = kernelVersion != null && kernelVersion.toLowerCase().contains("freebsd");
                if (quiescingViaScript) {
                    PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "About to use script to quiesce the VM");
                }

            } catch (Throwable t) {
                PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX, "Cannot get kernel version", t);
            }


            // If the guest is already FROZEN or in FAILED state, it is thawed first so the freeze
            // below starts from a thawed filesystem; an exception from this thaw propagates before
            // any freeze is attempted.
            if (getThawStatusResponse.getStatus().equals(GetThawStatusResponse.THAW_STATUS.FROZEN.getValue())
                    || getThawStatusResponse.getStatus().equals(GetThawStatusResponse.THAW_STATUS.FAILED.getValue())) {
                postThaw(ticket, nodeId, quiescingViaScript);
            }

            // The freeze runs outside the try below, so a failed freeze throws without reaching
            // the finally thaw.
            preFreeze(ticket, nodeId, quiescingViaScript);
        }

        try {
            int tag = 0;
            // Both HYPERVISOR and DOUBLE_CHECK modes use hypervisor dirty bitmaps;
            // deleteDirtyBitmaps applies the same test.
            boolean utilizeCbt = JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == ticket.changesTrackingMode(state) || JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state);
            String sourceVmId = getSourceVmId(ticket);
            if (utilizeCbt) {
                // One request carries all disks; tag numbers the included disks 0, 1, 2 in
                // iteration order, so with three disks where the second is skipped the tags are 0
                // and 1.
                PrimaryProtocol.Request.Builder createDirtyBitmapsRequest = PrimaryProtocol.Request.newBuilder()
                        .setId(ticket.getNextRequestUuid(state))
                        .setCommand(PrimaryProtocolExtender.Command.PROXMOX_CREATE_DIRTY_BITMAP.getCode());
                createDirtyBitmapsRequest.setSource(PrimaryProtocol.Request.Endpoint.newBuilder().setProxmox(PrimaryProtocol.Request.ProxmoxEndpoint.newBuilder().setVm(sourceVmId)));
                for (DiskState disk : state.getCurrentDisksState().values()) {
                    // Skipped disks and disks without CBT support get no new bitmap, so their
                    // dirtyBitmapName keeps whatever value it had.
                    if (disk.shouldSkip() || !disk.isSupportCbt()) continue;
                    String dirtyBitmapName = StringUtils.createRandomDirtyBitmapName();
                    // Stored on the DiskState so deleteDirtyBitmaps can later find this bitmap and
                    // either rotate or delete it.
                    disk.setDirtyBitmapName(dirtyBitmapName);
                    createDirtyBitmapsRequest.addDisks(PrimaryProtocol.Request.DisksPair.newBuilder().setId(disk.getBaseId()).setTag(tag++).setSrcPath(disk.getDriveLabel()).setDstPath(dirtyBitmapName));
                    // Creation is reported before the request is sent, so a report exists for each
                    // bitmap even when the send below fails.
                    ticket.getWatchdog().reportCreation(new ReportCreationRequest(Constants.TYPE.VM, ticket.getSourceVm().getIdentifier(), Constants.TYPE.DIRTY_BITMAP, StringUtils.createDirtyBitmapIdentifier(disk.getDriveLabel(), dirtyBitmapName), RoleHint.source()));
                }
                ExtendedIoHandler createDirtyBitmapsHandler = new ExtendedIoHandler(createDirtyBitmapsRequest.getId());
                try {
                    // Any ActionException from the send is wrapped as DIRTY_BITMAP_CREATION_FAILED
                    // and aborts create() before any overlay is requested, while the finally block
                    // still thaws.
                    new RemoteConnection(null, createDirtyBitmapsHandler)
                            .setConnectRetries(1).setWriteTimeout(CONNECT_TIMEOUT).send(ticket.getSourceTransporter(), createDirtyBitmapsRequest, null);
                } catch (ActionException ex) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.DIRTY_BITMAP_CREATION_FAILED, ex);
                }
            }

            PrimaryProtocol.Request.Builder createSnapshotsRequest = PrimaryProtocol.Request.newBuilder()
                    .setId(ticket.getNextRequestUuid(state))
                    .setCommand(PrimaryProtocolExtender.Command.PROXMOX_CREATE_SNAPSHOT.getCode())
                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                            .setProxmox(PrimaryProtocol.Request.ProxmoxEndpoint.newBuilder().setVm(sourceVmId)));
            // Tags restart at 0 because the overlays go in a separate request.
            tag = 0;
            for (DiskState disk : state.getCurrentDisksState().values()) {
                // Same filter as for bitmaps: only non-skipped disks that support CBT get an
                // overlay file.
                if (disk.shouldSkip() || !disk.isSupportCbt()) continue;
                String overlayFilePath = StringUtils.createRandomOverlayFileName(ticket, disk);
                // Saved on the DiskState for deleteOverlayFiles, which leaves out disks whose
                // overlay path is null.
                disk.setOverlayFilePath(overlayFilePath);
                createSnapshotsRequest.addDisks(PrimaryProtocol.Request.DisksPair.newBuilder().setId(disk.getBaseId()).setTag(tag++).setSrcPath(disk.getDriveLabel()).setDstPath(overlayFilePath));
                ticket.getWatchdog().reportCreation(new ReportCreationRequest(Constants.TYPE.VM, ticket.getSourceVm().getIdentifier(), Constants.TYPE.OVERLAY_FILE, StringUtils.createOverlayFileIdentifier(disk.getDriveLabel(), overlayFilePath), RoleHint.source()));
            }
            ExtendedIoHandler createSnapshotsHandler = new ExtendedIoHandler(createSnapshotsRequest.getId());
            try {
                new RemoteConnection(null, createSnapshotsHandler)
                        .setConnectRetries(1).setWriteTimeout(CONNECT_TIMEOUT).send(ticket.getSourceTransporter(), createSnapshotsRequest, null);
            } catch (ActionException ex) {
                // VM_HAS_ZEROINIT keeps its own reason and is rethrown unchanged; every other
                // failure becomes OVERLAY_CREATION_FAILED with the original exception as cause.
                if (ex.getReason().equals(ActionException.FailureReason.VM_HAS_ZEROINIT))
                    throw ex;
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.OVERLAY_CREATION_FAILED, ex);
            }
        } finally {
            // If this thaw throws, Java replaces any exception already propagating from the try
            // block with the QUIESCING_THAW_FINALLY exception, so the earlier failure is then only
            // reachable as its cause chain allows.
            if (useQuiescing) {
                // Should execute post_thaw in all cases
                try {
                    postThaw(ticket, nodeId, quiescingViaScript);
                } catch (Exception ex) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.QUIESCING_THAW_FINALLY, ex);
                }
            }
        }
    }

    /**
     * Asks the source Proxmox service for the guest freeze state of the source VM on the given
     * node; create() compares the returned status against agent-missing codes and against the
     * FROZEN and FAILED values.
     */
    public static GetThawStatusResponse checkPreFreezeState(ProxmoxJobTicket ticket, String nodeVid) throws Exception {
        ProxmoxService proxmoxServiceSource = ticket.getProxmoxSource();
        GetThawStatusResponse getThawStatusResponse = proxmoxServiceSource
                .getThawStatus(new VirtualMachineRequest(nodeVid, getSourceVmId(ticket)));
        return getThawStatusResponse;
    }

    /**
     * Dispatches on quiescingViaScript; postThaw mirrors this choice, so create() pairs each
     * freeze mechanism with its matching thaw.
     */
    private static void preFreeze(ProxmoxJobTicket ticket, String nodeId, boolean quiescingViaScript) throws Exception {
        if (quiescingViaScript) {
            preFreezeScript(ticket, nodeId);
        }
        else {
            preFreezeApi(ticket, nodeId);
        }
    }

    /**
     * Freezes guest filesystems through the agent API, passing the timeout from
     * getFsfreezeVerifyTimeoutMs; any status other than the OK key is logged and raised as
     * PRE_FREEZE_FAILED without the status text.
     */
    private static void preFreezeApi(ProxmoxJobTicket ticket, String nodeId) throws Exception {
        ProxmoxService proxmoxServiceSource = ticket.getProxmoxSource();

        String preFreezeFreezeStatus = proxmoxServiceSource
                .preFreezeFreezeVirtualMachine(new VirtualMachineRequest(nodeId, getSourceVmId(ticket)),
                                               getFsfreezeVerifyTimeoutMs());

            if (!preFreezeFreezeStatus.equals(ProxmoxConstants.API_RESPONSE_CODE.OK.getKey())) {
                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Proxmox Pre-freeze-freeze call failed: " + preFreezeFreezeStatus);
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.PRE_FREEZE_FAILED);
            }
    }

    /**
     * Runs the pre-freeze script through the guest agent with the shell command and waits for it
     * to finish. Exit code 0 is success, 127 and 126 map to the missing-script and
     * missing-permission reasons, and any other non-zero code becomes PRE_FREEZE_FAILED carrying
     * the code as text, e.g. exit 2 gives "2".
     */
    private static void preFreezeScript(ProxmoxJobTicket ticket, String nodeId) throws Exception {
        ProxmoxService proxmoxServiceSource = ticket.getProxmoxSource();
        ExecStatus execStatus = proxmoxServiceSource.vmAgentExecuteCommandWaitForComplete(nodeId,
                getSourceVmId(ticket),
                proxmoxServiceSource.getExecCommandParamsList(ProxmoxConstants.SH_COMMAND, new String[]{ProxmoxConstants.SH_PARAM, ProxmoxConstants.PRE_FREEZE_SCRIPT_PATH}));
        if(execStatus.getExitcode() == 0) {
            PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX, "Proxmox Pre-freeze-freeze execute command exit code: "+ execStatus.getExitcode() + " out-data: " + execStatus.getOutData());
        } else {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Proxmox Pre-freeze-freeze execute command exit code: "+ execStatus.getExitcode() + " error-data: " + execStatus.getErrEata());
            if(execStatus.getExitcode() == 127) {
                //127 exit code is returned by OS when there is no execution command.
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.QUIESCING_SCRIPT_MISSING);
            }

            if(execStatus.getExitcode() == 126) {
                //126 exit code is returned by OS when there is no permission to execute command.
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.QUIESCING_SCRIPT_PERMISSION_MISSING);
            }

            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.PRE_FREEZE_FAILED, String.valueOf(execStatus.getExitcode()));
        }
    }

    /**
     * Counterpart of preFreeze; create() calls it both for the early thaw of an already frozen
     * guest and from its finally block.
     */
    private static void postThaw(ProxmoxJobTicket ticket, String nodeId, boolean quiescingViaScript) throws Exception {
        if (quiescingViaScript) {
            postThawScript(ticket, nodeId);
        }
        else {
            postThawApi(ticket, nodeId);
        }
    }

    /**
     * Same exit-code mapping as preFreezeScript, but it runs the post-thaw script path and raises
     * the thaw-specific reasons, with POST_THAW_FAILED for any other non-zero code.
     */
    private static void postThawScript(ProxmoxJobTicket ticket, String nodeId) throws Exception {
        ProxmoxService proxmoxServiceSource = ticket.getProxmoxSource();
        ExecStatus execStatus = proxmoxServiceSource.vmAgentExecuteCommandWaitForComplete(nodeId,
                getSourceVmId(ticket),
                proxmoxServiceSource.getExecCommandParamsList(ProxmoxConstants.SH_COMMAND, new String[]{ProxmoxConstants.SH_PARAM, ProxmoxConstants.POST_THAW_SCRIPT_PATH}));
        if(execStatus.getExitcode() == 0) {
            PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX, "Proxmox Pre-freeze-thaw execute command exit code: "+ execStatus.getExitcode() + " out-data: " + execStatus.getOutData());
        } else {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Proxmox Pre-freeze-thaw execute command exit code: "+ execStatus.getExitcode() + " error-data: " + execStatus.getErrEata());
            if(execStatus.getExitcode() == 127) {
                //127 exit code is returned by OS when there is no execution command.
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.QUIESCING_THAW_SCRIPT_MISSING);
            }
            if(execStatus.getExitcode() == 126) {
                //126 exit code is returned by OS when there is no permission to execute command.
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.QUIESCING_THAW_SCRIPT_PERMISSION_MISSING);
            }
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.POST_THAW_FAILED, String.valueOf(execStatus.getExitcode()));
        }
    }

    /**
     * Thaws through the agent API; unlike preFreezeApi, the failing status string is attached to
     * the POST_THAW_FAILED exception.
     */
    private static void postThawApi(ProxmoxJobTicket ticket, String nodeId) throws Exception {
        ProxmoxService proxmoxServiceSource = ticket.getProxmoxSource();
        String preFreezeThawStatus = proxmoxServiceSource.preFreezeThawVirtualMachine(new VirtualMachineRequest(nodeId, getSourceVmId(ticket)),
                                                                                      getFsfreezeVerifyTimeoutMs());

        if (!preFreezeThawStatus.equals(ProxmoxConstants.API_RESPONSE_CODE.OK.getKey())) {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Proxmox Pre-freeze-thaw call failed: " + preFreezeThawStatus);
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.POST_THAW_FAILED, preFreezeThawStatus);
        }
    }

    /**
     * Converts the configured minutes to milliseconds, defaulting to 5 minutes when unset: null
     * gives 5 * 60000 = 300000 ms, a setting of 2 gives 120000 ms. The long literal makes the
     * multiplication run in long arithmetic.
     */
    private static long getFsfreezeVerifyTimeoutMs() {
        Integer minutes = PluginInfoService.getService().getProxmoxFsfreezeApiTimeOut();
        return (minutes != null ? minutes : 5) * 60000L;
    }

    /**
     * Rotates or discards dirty bitmaps after a run. With CBT on and success, this run's bitmap
     * becomes the disk's previous bitmap and the older previous one is deleted; with CBT on and
     * failure, only this run's bitmap is deleted and the previous one is kept; with CBT off, this
     * run's bitmap is deleted and, on success, the previous one is deleted and cleared.
     * ActionException failures are logged as warnings, not thrown.
     */
    public static void deleteDirtyBitmaps(ProxmoxJobTicket ticket, ExecutionState state, boolean isSuccess) {
        boolean useCbt = JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == ticket.changesTrackingMode(state) || JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state);
        try {
            PrimaryProtocol.Request.Builder deleteDirtyBitmapsRequest = PrimaryProtocol.Request.newBuilder()
                    .setId(ticket.getNextRequestUuid(state))
                    .setCommand(PrimaryProtocolExtender.Command.PROXMOX_DELETE_DIRTY_BITMAP.getCode())
                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                            .setProxmox(PrimaryProtocol.Request.ProxmoxEndpoint.newBuilder().setVm(getSourceVmId(ticket))));
            List<ReportRemovalRequest> reportRemovalRequests = new ArrayList<>();
            int tag = 0;
            // Unlike create(), disks without CBT support are not filtered here; such a disk
            // contributes nothing when both of its bitmap names are null.
            for (DiskState disk : state.getCurrentDisksState().values()) {
                if (disk.shouldSkip()) continue;
                String previousDirtyBitmapName = disk.getPreviousDirtyBitmapName();
                ArrayList<String> dirtyBitmapsToDelete = new ArrayList<>(2);
                // Example with CBT on and success: previous A and current B give a delete list of
                // [A], and previous becomes B.
                if (isSuccess && useCbt) {
                    if (previousDirtyBitmapName != null)
                        dirtyBitmapsToDelete.add(previousDirtyBitmapName);
                    disk.setPreviousDirtyBitmapName(disk.getDirtyBitmapName());
                } else if (useCbt) {
                    if (disk.getDirtyBitmapName() != null) dirtyBitmapsToDelete.add(disk.getDirtyBitmapName());
                } else {
                    if (disk.getDirtyBitmapName() != null) dirtyBitmapsToDelete.add(disk.getDirtyBitmapName());
                    if (isSuccess && previousDirtyBitmapName != null) {
                        dirtyBitmapsToDelete.add(previousDirtyBitmapName);
                        disk.setPreviousDirtyBitmapName(null);
                    }
                }
                // Cleared in every branch, so a later call on the same state sends no second
                // delete for this run's bitmap.
                disk.setDirtyBitmapName(null);
                for (String dirtyBitmapToDelete : dirtyBitmapsToDelete) {
                    // Tags count across all disks in the request, so a disk with two bitmaps to
                    // delete takes two consecutive tags.
                    deleteDirtyBitmapsRequest.addDisks(PrimaryProtocol.Request.DisksPair.newBuilder().setId(disk.getBaseId()).setTag(tag++).setSrcPath(disk.getDriveLabel()).setDstPath(dirtyBitmapToDelete));
                    reportRemovalRequests.add(new ReportRemovalRequest(Constants.TYPE.VM, ticket.getSourceVm().getIdentifier(), Constants.TYPE.DIRTY_BITMAP, StringUtils.createDirtyBitmapIdentifier(disk.getDriveLabel(), dirtyBitmapToDelete)));
                }
                // After the rotation above, getPreviousDirtyBitmapName returns this run's bitmap,
                // so this queues a removal report for the bitmap that is kept rather than sent for
                // deletion.
                if (isSuccess && useCbt)
                    reportRemovalRequests.add(new ReportRemovalRequest(Constants.TYPE.VM, ticket.getSourceVm().getIdentifier(), Constants.TYPE.DIRTY_BITMAP, StringUtils.createDirtyBitmapIdentifier(disk.getDriveLabel(), disk.getPreviousDirtyBitmapName())));
            }
            // No request is sent when no disk has a bitmap to delete; the queued removal reports
            // are still sent to the watchdog below.
            if (deleteDirtyBitmapsRequest.getDisksCount() > 0) {
                ExtendedIoHandler deleteDirtyBitmapsHandler = new ExtendedIoHandler(deleteDirtyBitmapsRequest.getId());
                try {
                    new RemoteConnection(null, deleteDirtyBitmapsHandler)
                            .setConnectRetries(1).setWriteTimeout(CONNECT_TIMEOUT).send(ticket.getSourceTransporter(), deleteDirtyBitmapsRequest, null);
                } catch (ActionException ex) {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.DIRTY_BITMAP_DELETION_FAILED, ex);
                }
            }

            // Watchdog removals are reported only after the remote deletion succeeded or was not
            // needed; a failed send skips them through the outer catch.
            for (ReportRemovalRequest reportRemovalRequest : reportRemovalRequests) {
                ticket.getWatchdog().reportRemoval(reportRemovalRequest);
            }
        } catch (ActionException ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Cannot delete dirty bitmaps");
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, ex);
        }
    }

    /**
     * Deletes this run's overlay files on the source VM in one request and reports their removal
     * to the watchdog. A failed send posts an error event with the overlay identifiers, and
     * ActionException failures end in a logged warning rather than a thrown exception. The overlay
     * paths on the DiskState objects are not cleared.
     */
    public static void deleteOverlayFiles(ProxmoxJobTicket ticket, ExecutionState state) {
        try {
            PrimaryProtocol.Request.Builder deleteSnapshotsRequest = PrimaryProtocol.Request.newBuilder()
                    .setId(ticket.getNextRequestUuid(state))
                    .setCommand(PrimaryProtocolExtender.Command.PROXMOX_DELETE_SNAPSHOT.getCode());
            deleteSnapshotsRequest.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                            .setProxmox(PrimaryProtocol.Request.ProxmoxEndpoint.newBuilder().setVm(getSourceVmId(ticket))));
            List<ReportRemovalRequest> reportRemovalRequests = new ArrayList<>();
            int tag = 0;
            List<String> overlayNameList = new ArrayList<>();
            for (DiskState disk : state.getCurrentDisksState().values()) {
                // Disks for which create() stored no overlay path are left out of both the request
                // and the removal reports.
                if (disk.shouldSkip() || disk.getOverlayFilePath() == null) continue;
                deleteSnapshotsRequest.addDisks(PrimaryProtocol.Request.DisksPair.newBuilder().setId(disk.getBaseId()).setTag(tag++).setSrcPath(disk.getDriveLabel()).setDstPath(disk.getOverlayFilePath()));
                String overlayName = StringUtils.createOverlayFileIdentifier(disk.getDriveLabel(), disk.getOverlayFilePath());
                reportRemovalRequests.add(new ReportRemovalRequest(Constants.TYPE.VM, ticket.getSourceVm().getIdentifier(), Constants.TYPE.OVERLAY_FILE, overlayName));
                overlayNameList.add(overlayName);
            }
            if (deleteSnapshotsRequest.getDisksCount() > 0) {
                ExtendedIoHandler deleteSnapshotsHandler = new ExtendedIoHandler(deleteSnapshotsRequest.getId());
                try {
                    new RemoteConnection(null, deleteSnapshotsHandler)
                            .setConnectRetries(1).setWriteTimeout(CONNECT_TIMEOUT)
                            .send(ticket.getSourceTransporter(), deleteSnapshotsRequest, null);
                } catch (ActionException ex) {
                    // The event hint lists the overlay identifiers joined by commas, e.g. two
                    // disks give id1,id2.
                    String overlayNames = "";
                    if (overlayNameList.size() > 0) {
                        overlayNames = String.join(",", overlayNameList);
                    }
                    ticket.getEvent().create(NotificationService.ID.error202, StringHint.of(overlayNames)).post();
                    // OVERLAY_FILE_DETACHED is treated as removed: the watchdog removals are
                    // reported and the method returns without error. Any other reason is wrapped
                    // and then caught below as a warning.
                    if (ActionException.FailureReason.OVERLAY_FILE_DETACHED == ex.getReason()) {
                        for (ReportRemovalRequest reportRemovalRequest : reportRemovalRequests) {
                            ticket.getWatchdog().reportRemoval(reportRemovalRequest);
                        }
                        return;
                    }
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.OVERLAY_DELETION_FAILED, ex);
                }
            }
            // Reached after a successful send or when there was nothing to delete; each overlay's
            // removal is reported.
            for (ReportRemovalRequest reportRemovalRequest : reportRemovalRequests) {
                ticket.getWatchdog().reportRemoval(reportRemovalRequest);
            }
        } catch (ActionException ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "Cannot delete overlay files", ex);
        }
    }

    /**
     * Parses the VM ID from the source VM identifier; every request and agent call in this class
     * uses it, so an ActionException from it surfaces from the calling method.
     */
    private static String getSourceVmId(ProxmoxJobTicket ticket) throws ActionException {
        return ProxmoxIdentifierUtil.getVmId(ticket.getSourceVm().getIdentifier());
    }
}
