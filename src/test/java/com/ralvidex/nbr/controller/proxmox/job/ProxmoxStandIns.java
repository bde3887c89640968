/*
 * Builds, per instance, Proxmox node "pve" with storage local-lvm and VM 100, an SSH server for
 * that node, a transporter server, and event and watchdog listeners, then hands out job tickets
 * wired to all of them. Field initializers run before the constructor body, so the service exists
 * when storage and the VM are added. The VM must exist before its id is read and before the SSH
 * server is built over the service. Tests create one instance per test and close it afterwards,
 * which stops both servers.
 */
package com.ralvidex.nbr.controller.proxmox.job;

import java.nio.file.Files;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.VolatileObjectListener;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.model.ProxmoxPluginVm;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.JsonUtils;
import com.company.product.transporter.ProxmoxDriveStore;
import com.company.product.transporter.RepositoryStore;
import com.company.product.transporter.TransporterServer;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.stubs.proxmox.ProxmoxSshServer;

/**
 * What a Proxmox job meets: a Proxmox VE node "pve" with the stopped VM 100 (two disks, guest
 * agent on in its config), the node's SSH service, a transporter, the job's events and watchdog;
 * and the tickets of such jobs.
 */
public final class ProxmoxStandIns implements AutoCloseable {

    public static final String NODE = "pve";
    public static final String USER = "backup";
    public static final String PASSWORD = "secret";

    public final ProxmoxService service = new ProxmoxService();
    public final ProxmoxDriveStore drives = new ProxmoxDriveStore();
    public final PluginEventListener events = new PluginEventListener();
    public final VolatileObjectListener watchdog = new VolatileObjectListener();
    /**
     * The transporter server shares the `drives` store held in this object.
     */
    public final TransporterServer transporter = new TransporterServer(new RepositoryStore(), drives);
    public final ProxmoxSshServer ssh;
    /**
     * The identifier of VM 100.
     */
    public final String vm;

    public ProxmoxStandIns() throws Exception {
        // The storage must exist before the VM, whose disks "local-lvm:8" and "local-lvm:4" refer
        // to it.
        service.addStorage(JsonUtils.fromJson("{\"storage\":\"local-lvm\",\"type\":\"lvmthin\",\"vgname\":\"pve\"}", Storage.class));
        service.createVirtualMachine(NODE, "{\"vmid\":100,\"name\":\"db\",\"agent\":\"1\",\"scsi0\":\"local-lvm:8\",\"scsi1\":\"local-lvm:4\"}");
        // The id is read back from the created VM's config, so this must follow
        // createVirtualMachine.
        vm = config().getUuid();
        // The SSH server accepts only USER with PASSWORD, so tickets built with another password
        // fail to log in.
        ssh = new ProxmoxSshServer(service, NODE, USER, PASSWORD);
        // Each instance points the known-hosts property at a file not yet created in a new temp
        // folder, so no host key from an earlier instance is found there. The property is JVM-wide
        // and is not cleared.
        System.setProperty("nbr.ssh.known.hosts", Files.createTempDirectory("nbr-ssh").resolve("known_hosts").toString());
    }

    public VirtualMachineConfig config() throws Exception {
        // Each call reads VM 100's config again, so it reflects what an action changed.
        return service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(NODE, 100L)).getVmConfig();
    }

    public ProxmoxHypervisorHostInfo host(final String password) {
        // The password may be null, as PowerOnVmActionTest passes it when building recovery jobs.
        return new ProxmoxHypervisorHostInfo(NODE, "localhost", ssh.getPort(), USER, password);
    }

    /**
     * A ticket of the job for VM 100, whose SSH login uses the given password.
     */
    public ProxmoxJobTicket ticket(final Object job, final String password) {
        // The same service is both source and target, and the watchdog is the shared one the tests
        // inspect.
        ProxmoxJobTicket ticket = new ProxmoxJobTicket().setJob(job).setSourceVm(new ProxmoxPluginVm(vm))
                .setCurrentBackupJobSourceNodeId(NODE).setProxmoxSource(service).setProxmoxTarget(service)
                .setProxmoxSourceHostInfo(host(password)).setWatchdog(watchdog);
        // The transporter client connects to the local transporter server's port, and events go to
        // the shared listener.
        ticket.setUuid("job").setEvent(events).setSourceTransporter(new Transporter("localhost", transporter.getPort()));
        return ticket;
    }

    @Override
    public void close() throws Exception {
        // Both servers are closed so their ports are freed before the next test's instance starts.
        transporter.close();
        ssh.close();
    }
}
