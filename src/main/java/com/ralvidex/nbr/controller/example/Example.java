/*
 * Drives the actions of three jobs by hand and prints the state that each step leaves behind. main
 * builds an in-memory hypervisor service with one storage and two VMs. It then runs a backup of VM
 * 100 and a recovery of VM 200 while an SSH server and a transporter server are open, and runs a
 * file-level backup of a physical host after both servers have closed. Each job follows the same
 * pattern. It builds a ticket and a state, runs the actions through execute, and passes the
 * resulting success flag to finish, which commits or cleans up the same actions in reverse order.
 */
package com.ralvidex.nbr.controller.example;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.job.JobConstants.PROXMOX_API_BEHAVIOR;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.VolatileObjectListener;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.plugins.physical.job.FileLevelBackupJob;
import com.company.product.api.plugin.plugins.physical.model.PhysicalMachine;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.model.ProxmoxPluginVm;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.JsonUtils;
import com.company.product.transporter.ProxmoxDriveStore;
import com.company.product.transporter.RepositoryStore;
import com.company.product.transporter.TransporterServer;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.execution.SummarizeFileLevelBackupAction;
import com.ralvidex.nbr.controller.physical.backup.state.FileLevelBackupState;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.proxmox.execution.FreezeSourceVmAction;
import com.ralvidex.nbr.controller.proxmox.execution.PowerOnVmAction;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.state.ExecutionState;
import com.ralvidex.nbr.controller.proxmox.state.RecoveryState;
import com.ralvidex.nbr.controller.proxmox.utils.Snapshot;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.stubs.proxmox.ProxmoxSshServer;

/**
 * Does the job engine's part for three jobs against the stand-ins: a Proxmox backup (freeze, snapshot,
 * commit), a Proxmox recovery (power on) and a physical file-level backup (summary), printing what each
 * step changed. A failing action prints its reason and is cleaned up.
 */
@SuppressWarnings("nls")
public final class Example {

    private static final String NODE = "pve";
    private static final String USER = "backup";
    private static final String PASSWORD = "secret";

    private Example() {
    }

    public static void main(final String[] args) throws Exception {
        // Points the nbr.ssh.known.hosts property at a path inside a new temporary directory. This
        // happens first, before any service or server below is built. Only the path is set; the
        // file itself is not created.
        System.setProperty("nbr.ssh.known.hosts", Files.createTempDirectory("nbr-ssh").resolve("known_hosts").toString());
        ProxmoxService proxmox = new ProxmoxService();
        // The storage is registered before the VMs because every VM disk below names local-lvm as
        // its storage.
        proxmox.addStorage(JsonUtils.fromJson("{\"storage\":\"local-lvm\",\"type\":\"lvmthin\",\"vgname\":\"pve\"}", Storage.class));
        proxmox.createVirtualMachine(NODE, "{\"vmid\":100,\"name\":\"db\",\"agent\":\"1\",\"scsi0\":\"local-lvm:8\",\"scsi1\":\"local-lvm:4\"}");
        // Only VM 100, the backup source, gets a guest agent and a second disk; VM 200 is the
        // recovery target.
        proxmox.installGuestAgent(NODE, "100", "Linux 6.1");
        proxmox.createVirtualMachine(NODE, "{\"vmid\":200,\"name\":\"db-recovered\",\"scsi0\":\"local-lvm:8\"}");
        ProxmoxDriveStore drives = new ProxmoxDriveStore();
        // Try-with-resources closes both servers once the backup and recovery return. The
        // file-level backup runs after that because it uses neither server.
        try (ProxmoxSshServer ssh = new ProxmoxSshServer(proxmox, NODE, USER, PASSWORD);
                TransporterServer transporter = new TransporterServer(new RepositoryStore(), drives)) {
            // The host info carries the node, the credentials and the port that the SSH server is
            // listening on.
            ProxmoxHypervisorHostInfo host = new ProxmoxHypervisorHostInfo(NODE, "localhost", ssh.getPort(), USER, PASSWORD);
            proxmoxBackup(proxmox, host, new Transporter("localhost", transporter.getPort()));
            proxmoxRecovery(proxmox, host);
        }
        fileLevelBackup();
    }

    private static void proxmoxBackup(final ProxmoxService proxmox, final ProxmoxHypervisorHostInfo host,
            final Transporter transporter) throws Exception {
        System.out.println("== Proxmox backup of VM 100");
        ProxmoxJobTicket ticket = ticket(proxmox, host, new VmBackupJobImpl(PROXMOX_API_BEHAVIOR.RUN_COMMAND_VIA_SSH), "100");
        ticket.setSourceTransporter(transporter);
        ticket.setChangesTrackingMode(DIFF_TRACKING_MODE.HYPERVISOR);
        ExecutionState state = new ExecutionState();
        FreezeSourceVmAction freeze = new FreezeSourceVmAction();
        // The freeze result decides whether the snapshot is attempted, and it also becomes the
        // flag that chooses between commit and cleanup.
        boolean success = execute(freeze, ticket, state);
        printVm(proxmox, "100");
        if (success) {
            try {
                GetVirtualMachineConfigResponse config = config(proxmox, "100");
                HashMap<String, DiskState> disks = new HashMap<>();
                Map<String, Boolean> mapping = new HashMap<>();
                // Every disk uuid in the VM config is marked true. disks starts empty and is read
                // after the call, so resolveLabeledDisks fills it, keyed by label.
                config.getVmConfig().getDisks().forEach(disk -> mapping.put(disk.getUuid(), true));
                Vm.resolveLabeledDisks(proxmox, config, disks, mapping, NODE);
                // Each resolved disk is copied into the run state with base id "base-" plus its
                // label; for example, scsi0 gets base-scsi0.
                disks.forEach((label, disk) -> state.getCurrentDisksState().put(label, (DiskState) disk.setBaseId("base-" + label)));
                Snapshot.create(ticket, state, true, config.getVmConfig());
                // Reads back the dirty bitmap name and overlay path of each disk after the
                // snapshot.
                for (Map.Entry<String, DiskState> disk : state.getCurrentDisksState().entrySet()) {
                    System.out.println("disk " + disk.getKey() + ": bitmap " + disk.getValue().getDirtyBitmapName()
                            + ", overlay " + disk.getValue().getOverlayFilePath());
                }
            } catch (ActionException ex) {
                System.out.println("snapshot failed: " + ex.getReason() + " " + ex.getMessage());
                success = false;
            }
        }
        // The freeze is the only action passed, so it alone is committed or cleaned up. The VM is
        // printed again afterwards to show the change.
        finish(List.of(freeze), ticket, state, success);
        printVm(proxmox, "100");
    }

    private static void proxmoxRecovery(final ProxmoxService proxmox, final ProxmoxHypervisorHostInfo host) throws Exception {
        System.out.println("== Proxmox recovery of VM 200");
        ProxmoxJobTicket ticket = ticket(proxmox, host, new BackupRecoveryJob(host, true, false), "200");
        // The recovery state names VM 200's uuid as the recovered VM, which the config lookup must
        // find in the service.
        RecoveryState state = new RecoveryState().setRecoveredVm(config(proxmox, "200").getVmConfig().getUuid());
        PowerOnVmAction powerOn = new PowerOnVmAction();
        // execute runs while the arguments are evaluated, before finish, and its boolean selects
        // commit or cleanup for the power-on.
        finish(List.of(powerOn), ticket, state, execute(powerOn, ticket, state));
        printVm(proxmox, "200");
    }

    private static void fileLevelBackup() throws Exception {
        System.out.println("== File-level backup of host files01");
        System.setProperty("nbr.work.folder", Files.createTempDirectory("nbr-work").toString());
        CollectHostInfoResponse hostInfo = new CollectHostInfoResponse().setBiosId("bios-1")
                .setBiosType(CollectHostInfoResponse.BiosType.UEFI).setMemorySize(16384L).setMemoryType("DDR4")
                .setHostName("files01").setOsName("Debian").setOsVersion("12").setOsType(CollectHostInfoResponse.OsType.LINUX);
        // The job covers two folders, /srv/data and /etc, and is timestamped with the current
        // time.
        PhysicalJobTicket ticket = new PhysicalJobTicket().setSourcePm(new PhysicalMachine("files01"))
                .setFileLevelBackupJob(new FileLevelBackupJob(List.of("/srv/data", "/etc"))).setHostInfo(hostInfo)
                .setTimestamp(DateTime.now());
        // Unlike the VM backup, this run uses PROPRIETARY tracking. That is the mode in which
        // DifferentialBaseHelper chooses REBUILD or USE for a carried-over base, never DISCARD.
        ticket.setChangesTrackingMode(DIFF_TRACKING_MODE.PROPRIETARY);
        FileLevelBackupState state = new FileLevelBackupState();
        state.setFirstRun();
        SummarizeFileLevelBackupAction summary = new SummarizeFileLevelBackupAction();
        finish(List.of(summary), ticket, state, execute(summary, ticket, state));
        System.out.println("stored config: " + state.getConfig() + " in " + System.getProperty("nbr.work.folder"));
        System.out.println("recovery point: " + state.getRecoveryPoint() + ", backup hint: " + state.getBackupHint().getName());
        // Prints, for each folder in the state, the base action and skip flag that the summary
        // left.
        state.getCurrentDisksState().forEach((folder, disk) -> System.out.println("folder " + folder + ": base action "
                + disk.getBaseAction() + ", skip " + disk.shouldSkip()));
    }

    /**
     * Builds one ticket shape for both VM jobs. The same service acts as source and target, and
     * the node is NODE. The VM config is looked up to get the uuid, so vmId must name an existing
     * VM.
     */
    private static ProxmoxJobTicket ticket(final ProxmoxService proxmox, final ProxmoxHypervisorHostInfo host,
            final Object job, final String vmId) throws Exception {
        ProxmoxJobTicket ticket = new ProxmoxJobTicket().setJob(job)
                .setSourceVm(new ProxmoxPluginVm(config(proxmox, vmId).getVmConfig().getUuid()))
                .setCurrentBackupJobSourceNodeId(NODE).setProxmoxSource(proxmox).setProxmoxTarget(proxmox)
                .setProxmoxSourceHostInfo(host).setWatchdog(new VolatileObjectListener());
        // The job uuid is "job-" plus the VM id, for example job-100. The event listener set here
        // is the one finish reads posted events from.
        ticket.setUuid("job-" + vmId).setEvent(new PluginEventListener());
        return ticket;
    }

    /**
     * Runs an action's execute as the job engine does: a stop is no error, another failure posts
     * its event and prints its reason.
     */
    private static boolean execute(final IAction action, final JobTicket ticket,
            final com.ralvidex.nbr.controller.state.ExecutionState<?> state) {
        // Returns true only when execute completes without throwing. Every caught failure falls
        // through to return false.
        String name = action.getClass().getSimpleName();
        try {
            action.execute(ticket, state);
            System.out.println(name + ": done");
            return true;
        } catch (StoppedActionException ex) {
            System.out.println(name + ": stopped");
        } catch (ActionException ex) {
            // An event is optional; when one is attached, it is posted before the reason is
            // printed.
            if (ex.getEvent() != null) {
                ex.getEvent().post();
            }
            System.out.println(name + ": failed, " + ex.getReason() + " " + ex.getMessage()
                    + (ex.isCritical() ? " (critical)" : ""));
        } catch (RuntimeException ex) {
            // Prints the cause when there is one, so a wrapped exception shows its underlying
            // error. Errors and other throwables are not caught and propagate to main.
            System.out.println(name + ": failed, " + (ex.getCause() != null ? ex.getCause() : ex));
        }
        return false;
    }

    /**
     * Ends the run: commit on success, cleanup otherwise, in reverse order of execution.
     */
    private static void finish(final List<IAction> actions, final JobTicket ticket,
            final com.ralvidex.nbr.controller.state.ExecutionState<?> state, final boolean success) throws ActionException {
        // Walks the list backwards, so the last action executed is finished first. An exception
        // from commit or cleanup leaves finish at once and skips the remaining actions.
        for (int i = actions.size() - 1; i >= 0; i--) {
            if (success) {
                actions.get(i).commit(ticket, state);
            } else {
                actions.get(i).cleanup(ticket, state);
            }
        }
        System.out.println(success ? "committed" : "cleaned up");
        // Posted events are printed only when the ticket has a listener and that listener holds at
        // least one event.
        if (ticket.getEvent() != null && !ticket.getEvent().getPosted().isEmpty()) {
            System.out.println("events: " + ticket.getEvent().getPosted());
        }
    }

    private static GetVirtualMachineConfigResponse config(final ProxmoxService proxmox, final String vmId) throws Exception {
        // The id is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException
        // before any request is made.
        return proxmox.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(NODE, Long.valueOf(vmId)));
    }

    private static void printVm(final ProxmoxService proxmox, final String vmId) throws Exception {
        VirtualMachineConfig vm = config(proxmox, vmId).getVmConfig();
        // Builds one status line from the current config, for example "VM 100: running, frozen,
        // locked for backup", leaving out each flag that is not set.
        System.out.println("VM " + vmId + ": " + (Vm.isRunning(vm) ? "running" : "stopped")
                + (Vm.isFrozen(vm) ? ", frozen" : "") + (Vm.isLockedForBackup(vm) ? ", locked for backup" : ""));
    }
}
