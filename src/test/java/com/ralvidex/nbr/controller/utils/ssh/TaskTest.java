/*
 * Runs Task against the SSH server of ProxmoxStandIns and checks the output of a successful
 * command. It also checks the FailureReason for each way to fail: a non-zero exit, a completion
 * timeout, a wrong password, a changed host key and a port with no listener. The host key check
 * reads the known-hosts file named by the nbr.ssh.known.hosts system property, which the test
 * overwrites part way through.
 */
package com.ralvidex.nbr.controller.utils.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.junit.jupiter.api.Test;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxStandIns;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;

class TaskTest {

    private static ActionException failure(final Task task, final String command) {
        // Passes one command and a null second argument, and returns the ActionException so the
        // caller can check its reason and message.
        return assertThrows(ActionException.class, () -> task.execute(List.of(command), null));
    }

    @Test
    void commandsRunOnTheHostAndEachWayToFailThrows() throws Exception {
        try (ProxmoxStandIns proxmox = new ProxmoxStandIns()) {
            int port = proxmox.ssh.getPort();
            Task task = new Task("test", "localhost", port, ProxmoxStandIns.USER, ProxmoxStandIns.PASSWORD).setExpectOutput(true);
            // With expected output on, a command that prints nothing still yields the empty
            // string. The lock set through privilegedCommand then shows in the VM config read back
            // from ProxmoxStandIns.
            assertEquals("", task.execute(List.of(Task.privilegedCommand("qm set 100 --lock backup", ProxmoxStandIns.USER)), null));
            assertTrue(Vm.isLockedForBackup(proxmox.config()));

            // The lock from the previous command is still in place, so the same command now exits
            // with status 255. The message must carry both that status and the command's error
            // text.
            ActionException exit = failure(task, "qm set 100 --lock backup");
            assertEquals(FailureReason.INTERNAL_ERROR, exit.getReason());
            assertTrue(exit.getMessage().contains("exited with status 255: VM is locked (backup)"), exit.getMessage());
            // A completion timeout of 0 makes even this short command fail as SSH_COMMAND_TIMEOUT.
            assertEquals(FailureReason.SSH_COMMAND_TIMEOUT, failure(task.setCompletionTimeout(0), "qm unlock 100").getReason());
            assertEquals(FailureReason.SSH_AUTHENTICATION,
                    failure(new Task("test", "localhost", port, ProxmoxStandIns.USER, "wrong"), "qm unlock 100").getReason());

            // The host's key is no longer the one known for it.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // The entry uses the [host]:port form that known_hosts needs for a non-default port,
            // with a freshly generated EC key, so the server's real key no longer matches it.
            Files.writeString(Path.of(System.getProperty("nbr.ssh.known.hosts")),
                    "[localhost]:" + port + " " + PublicKeyEntry.toString(generator.generateKeyPair().getPublic()) + "\n");
            // With a nonzero timeout of 300 the only cause left is the host key, which is reported
            // like a bad password, as SSH_AUTHENTICATION.
            assertEquals(FailureReason.SSH_AUTHENTICATION, failure(task.setCompletionTimeout(300), "qm unlock 100").getReason());
        }
        int closed;
        // Binding to port 0 and closing at once yields a local port with nothing listening, so the
        // connect itself fails with SSH_CONNECTION.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        assertEquals(FailureReason.SSH_CONNECTION,
                failure(new Task("test", "localhost", closed, "root", "x"), "qm unlock 100").getReason());
    }
}
