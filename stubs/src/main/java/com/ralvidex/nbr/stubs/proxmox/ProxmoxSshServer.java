// Stand-in for the SSH service of a Proxmox VE host: an SSH server on this machine (password login) whose "qm"
// commands act on one node of the in-memory ProxmoxService.
package com.ralvidex.nbr.stubs.proxmox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import com.company.product.libs.proxmox.model.TaskResponse;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;

/**
 * Understands {@code qm set <id> --lock backup}, {@code qm unlock <id>} and
 * {@code qm disk rescan --vmid <id>}, each also behind {@code sudo -n}. A failed command prints its
 * error and exits with 255, an unknown one exits with 127.
 */
public class ProxmoxSshServer implements AutoCloseable {

    private static final Pattern LOCK = Pattern.compile("qm set (\\S+) --lock backup");
    private static final Pattern UNLOCK = Pattern.compile("qm unlock (\\S+)");
    private static final Pattern RESCAN = Pattern.compile("qm disk rescan --vmid (\\S+)");

    private final ProxmoxService service;
    private final String node;
    private final SshServer server = SshServer.setUpDefaultServer();

    /**
     * Listens on this machine at a free port.
     */
    public ProxmoxSshServer(ProxmoxService service, String node, String username, String password) throws IOException {
        this.service = service;
        this.node = node;
        server.setHost("localhost");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, secret, session) -> username.equals(user) && password.equals(secret));
        server.setCommandFactory((channel, command) -> new Qm(command));
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    /**
     * Runs one command line and returns its exit status, writing its error to {@code err}.
     */
    private int run(String commandLine, StringBuilder err) {
        String command = commandLine.startsWith("sudo -n ") ? commandLine.substring("sudo -n ".length()) : commandLine;
        Matcher lock = LOCK.matcher(command);
        Matcher unlock = UNLOCK.matcher(command);
        Matcher rescan = RESCAN.matcher(command);
        TaskResponse response;
        if (lock.matches()) {
            response = service.lockVmForBackup(new VirtualMachineRequest(node, lock.group(1)));
        } else if (unlock.matches()) {
            response = service.unLockVm(new VirtualMachineRequest(node, unlock.group(1)));
        } else if (rescan.matches()) {
            response = service.rescanVmDisks(new VirtualMachineRequest(node, rescan.group(1)));
        } else {
            err.append(command.split(" ")[0]).append(": command not found or not understood: ").append(command);
            return 127;
        }
        if (!response.isSuccess()) {
            err.append(response.getReason());
            return 255;
        }
        return 0;
    }

    private class Qm implements Command {

        private final String commandLine;
        private OutputStream err;
        private ExitCallback exit;

        Qm(String commandLine) {
            this.commandLine = commandLine;
        }

        @Override
        public void start(ChannelSession channel, Environment env) throws IOException {
            StringBuilder error = new StringBuilder();
            int status = run(commandLine, error);
            if (error.length() > 0) {
                err.write((error + "\n").getBytes(StandardCharsets.UTF_8));
                err.flush();
            }
            exit.onExit(status);
        }

        @Override
        public void destroy(ChannelSession channel) {
        }

        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setOutputStream(OutputStream out) {
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }
}
