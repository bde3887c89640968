package com.ralvidex.nbr.controller.utils.ssh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver;
import org.apache.sshd.client.config.hosts.KnownHostEntry;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.KnownHostsServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;

/**
 * Runs commands on a host over SSH, logged in with a user name and password, one after the other
 * in one session. A command that does not end within the completion timeout, or ends with a
 * non-zero exit status, fails the task. The host's key is checked against the known-hosts file of
 * the setting {@code nbr.ssh.known.hosts} (~/.ssh/known_hosts when unset): a host met for the
 * first time is added to it, and a host whose key differs from the one known is refused.
 */
@SuppressWarnings("nls")
public class Task {

    private static final long CONNECT_TIMEOUT_MILLIS = 30_000;
    /**
     * How often a wait looks at the stop token.
     */
    private static final long POLL_MILLIS = 200;

    private final String name;
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private int completionTimeout = 300;
    private boolean expectOutput;

    public Task(final String name, final String host, final int port, final String username, final String password) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /**
     * The command as run by a user who may not be root: through {@code sudo}, which must not ask
     * for a password.
     */
    public static String privilegedCommand(final String command, final String username) {
        return "root".equals(username) ? command : "sudo -n " + command;
    }

    /**
     * How long each command may run, in seconds.
     */
    public Task setCompletionTimeout(final int seconds) {
        this.completionTimeout = seconds;
        return this;
    }

    /**
     * Whether {@link #execute} returns the commands' output, or null.
     */
    public Task setExpectOutput(final boolean expectOutput) {
        this.expectOutput = expectOutput;
        return this;
    }

    /**
     * Runs the commands and returns their standard output, one after the other.
     *
     * @param stopToken the job's stop token, looked at while a command runs; may be null
     * @throws ActionException SSH_CONNECTION, SSH_AUTHENTICATION or SSH_COMMAND_TIMEOUT, or
     *         INTERNAL_ERROR when a command ends with a non-zero exit status
     */
    public String execute(final List<String> commands, final IStopToken stopToken) throws ActionException {
        SshClient client = SshClient.setUpDefaultClient();
        client.setHostConfigEntryResolver(HostConfigEntryResolver.EMPTY);
        client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
        client.setServerKeyVerifier(new KnownHostsServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE,
                Path.of(System.getProperty("nbr.ssh.known.hosts", KnownHostEntry.getDefaultKnownHostsFile().toString()))));
        client.start();
        try (ClientSession session = connect(client)) {
            session.addPasswordIdentity(password);
            try {
                session.auth().verify(CONNECT_TIMEOUT_MILLIS);
            } catch (IOException ex) {
                throw new ActionException(FailureReason.SSH_AUTHENTICATION,
                        name + ": login as " + username + " on " + host + ":" + port + " failed: " + ex.getMessage(), ex);
            }
            StringBuilder output = new StringBuilder();
            for (String command : commands) {
                output.append(run(session, command, stopToken));
            }
            return expectOutput ? output.toString() : null;
        } catch (IOException ex) {
            throw new ActionException(FailureReason.SSH_CONNECTION, name + ": the session with " + host + " broke off: " + ex.getMessage(), ex);
        } finally {
            client.stop();
        }
    }

    private ClientSession connect(final SshClient client) throws ActionException {
        try {
            return client.connect(username, host, port).verify(CONNECT_TIMEOUT_MILLIS).getSession();
        } catch (IOException ex) {
            throw new ActionException(FailureReason.SSH_CONNECTION,
                    name + ": cannot connect to " + host + ":" + port + ": " + ex.getMessage(), ex);
        }
    }

    private String run(final ClientSession session, final String command, final IStopToken stopToken)
            throws IOException, ActionException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try (ChannelExec channel = session.createExecChannel(command)) {
            channel.setOut(out);
            channel.setErr(err);
            channel.open().verify(CONNECT_TIMEOUT_MILLIS);
            long end = System.currentTimeMillis() + completionTimeout * 1000L;
            Set<ClientChannelEvent> events = Set.of();
            while (!events.contains(ClientChannelEvent.CLOSED)) {
                if (stopToken != null && stopToken.getStopFlag()) {
                    throw new StoppedActionException();
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new ActionException(FailureReason.SSH_COMMAND_TIMEOUT,
                            name + ": \"" + command + "\" did not end within " + completionTimeout + " s");
                }
                events = channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Math.min(left, POLL_MILLIS));
            }
            Integer status = channel.getExitStatus();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "{0}: \"{1}\" on {2} exited with {3}",
                    name, command, host, status);
            if (status == null || status != 0) {
                throw new ActionException(FailureReason.INTERNAL_ERROR, name + ": \"" + command + "\" exited with status "
                        + status + ": " + err.toString(StandardCharsets.UTF_8).trim());
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
