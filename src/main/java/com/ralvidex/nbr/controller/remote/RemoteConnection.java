package com.ralvidex.nbr.controller.remote;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

/**
 * Sends one request to a transporter and hands each status reply to the request's handler. The
 * request and the replies travel over a socket as length-delimited {@link PrimaryProtocol}
 * messages; the transporter sends PROGRESS statuses and ends with one COMPLETED or FAILED status.
 * The outcome is then read from the handler, which may have turned a failure into success.
 */
@SuppressWarnings("nls")
public class RemoteConnection {

    /**
     * How often a wait looks at the stop token.
     */
    private static final int POLL_MILLIS = 200;

    private static final Map<Integer, FailureReason> FAILURE_REASONS = Map.of(
            ErrorCode.REPOSITORY_NOT_FOUND, FailureReason.TRANSPORTER_BACKUP_REPOSITORY_INVALID,
            ErrorCode.OBJECT_NOT_FOUND, FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED,
            ErrorCode.COMMAND_NOT_SUPPORTED, FailureReason.NOT_SUPPORTED,
            ErrorCode.OVERLAY_FILE_DETACHED, FailureReason.OVERLAY_FILE_DETACHED,
            ErrorCode.VM_HAS_ZEROINIT, FailureReason.VM_HAS_ZEROINIT);

    private final String jobUuid;
    private final ExtendedIoHandler handler;
    private int connectRetries = 1;
    private int connectRetryMinMillis;
    private int connectRetryMaxMillis;
    private int idleTimeout = 300;
    private int writeTimeout = 30;

    /**
     * @param jobUuid the job the request belongs to, for the log; may be null
     */
    public RemoteConnection(final String jobUuid, final ExtendedIoHandler handler) {
        this.jobUuid = jobUuid;
        this.handler = handler;
    }

    /**
     * How many times to try to connect before the request fails.
     */
    public RemoteConnection setConnectRetries(final int connectRetries) {
        this.connectRetries = connectRetries;
        return this;
    }

    /**
     * The wait between two connect tries, a random time between the two bounds.
     */
    public RemoteConnection setConnectRetryInterval(final int minMillis, final int maxMillis) {
        this.connectRetryMinMillis = minMillis;
        this.connectRetryMaxMillis = maxMillis;
        return this;
    }

    /**
     * How long the transporter may stay silent before the request fails.
     */
    public RemoteConnection setIdleTimeout(final int seconds) {
        this.idleTimeout = seconds;
        return this;
    }

    /**
     * How long connecting to the transporter may take.
     */
    public RemoteConnection setWriteTimeout(final int seconds) {
        this.writeTimeout = seconds;
        return this;
    }

    /**
     * Sends the request and waits for its last status.
     *
     * @param stopToken the job's stop token, looked at while waiting; may be null
     * @throws StoppedActionException when the job is stopped meanwhile
     * @throws ActionException when the transporter can't be reached, goes silent, or the request failed
     */
    public void send(final Transporter transporter, final PrimaryProtocol.Request.Builder request,
            final IStopToken stopToken) throws ActionException {
        handler.updateRequest(request);
        PrimaryProtocol.Request message = request.build();
        PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER,
                "Job {0}: request {1}, command {2}, to {3}:{4}", jobUuid, message.getId(),
                String.valueOf(message.getCommand()), transporter.getHost(), String.valueOf(transporter.getPort()));
        String details = null;
        try (Socket socket = connect(transporter, stopToken)) {
            message.writeDelimitedTo(socket.getOutputStream());
            InputStream in = socket.getInputStream();
            PrimaryProtocol.Status status;
            do {
                status = readStatus(socket, in, stopToken);
                if (status.hasResponseDetails() && !status.getResponseDetails().isEmpty()) {
                    details = status.getResponseDetails();
                }
                switch (status.getState()) {
                    case COMPLETED -> handler.completed(status);
                    case FAILED -> handler.failed(status);
                    default -> handler.progress(status);
                }
            } while (status.getState() == PrimaryProtocol.Status.State.PROGRESS);
        } catch (IOException ex) {
            throw new ActionException(FailureReason.INTERNAL_ERROR,
                    "Request " + message.getId() + " to the transporter broke off: " + ex.getMessage(), ex);
        }
        if (handler.result != PrimaryProtocol.Status.State.COMPLETED) {
            FailureReason reason = handler.error == null ? FailureReason.INTERNAL_ERROR
                    : FAILURE_REASONS.getOrDefault(handler.error, FailureReason.INTERNAL_ERROR);
            throw new ActionException(reason, "Request " + message.getId() + " failed on the transporter with error "
                    + handler.error + (details == null ? "" : ": " + details));
        }
    }

    private Socket connect(final Transporter transporter, final IStopToken stopToken) throws ActionException {
        for (int attempt = 1;; attempt++) {
            checkStop(stopToken);
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(transporter.getHost(), transporter.getPort()), writeTimeout * 1000);
                return socket;
            } catch (IOException ex) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                if (attempt >= connectRetries) {
                    throw new ActionException(FailureReason.INTERNAL_ERROR, "Cannot connect to the transporter at "
                            + transporter.getHost() + ":" + transporter.getPort() + ": " + ex.getMessage(), ex);
                }
                PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER,
                        "Job {0}: connect try {1} to {2} failed: {3}", jobUuid, attempt, transporter.getHost(), ex.getMessage());
                long wait = connectRetryMinMillis
                        + ThreadLocalRandom.current().nextLong(Math.max(1, connectRetryMaxMillis - connectRetryMinMillis + 1));
                for (long end = System.currentTimeMillis() + wait; System.currentTimeMillis() < end;) {
                    checkStop(stopToken);
                    try {
                        Thread.sleep(Math.min(POLL_MILLIS, Math.max(1, end - System.currentTimeMillis())));
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        throw new StoppedActionException();
                    }
                }
            }
        }
    }

    /**
     * Waits for the next status in short slices, so that a stop is seen while the transporter works.
     * Once a status has begun, the rest of it is read within the idle timeout.
     */
    private PrimaryProtocol.Status readStatus(final Socket socket, final InputStream in, final IStopToken stopToken)
            throws IOException, ActionException {
        long idleEnd = System.currentTimeMillis() + idleTimeout * 1000L;
        socket.setSoTimeout(POLL_MILLIS);
        int first;
        while (true) {
            try {
                first = in.read();
                break;
            } catch (SocketTimeoutException ex) {
                checkStop(stopToken);
                if (idleTimeout > 0 && System.currentTimeMillis() >= idleEnd) {
                    throw new ActionException(FailureReason.INTERNAL_ERROR,
                            "The transporter sent nothing for " + idleTimeout + " s on request " + handler.getId());
                }
            }
        }
        if (first < 0) {
            throw new ActionException(FailureReason.INTERNAL_ERROR,
                    "The transporter closed the connection before request " + handler.getId() + " ended");
        }
        socket.setSoTimeout(idleTimeout * 1000);
        return PrimaryProtocol.Status.parseDelimitedFrom(
                new SequenceInputStream(new ByteArrayInputStream(new byte[] { (byte) first }), in));
    }

    private static void checkStop(final IStopToken stopToken) throws StoppedActionException {
        if (stopToken != null && stopToken.getStopFlag()) {
            throw new StoppedActionException();
        }
    }
}
