/*
 * Checks how RemoteConnection.send reacts to a transporter's failed replies, to a stop request and
 * to a transporter that cannot be reached. A loopback ServerSocket plays the transporter. Each
 * call to answer starts one daemon thread that serves a single connection: it reads one delimited
 * Request and writes back the given Status messages. A test must therefore call answer before each
 * send that should reach a listener. Each test instance opens its own socket, and close releases
 * it after every test.
 */
package com.ralvidex.nbr.controller.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

class RemoteConnectionTest {

    /**
     * Port 0 lets the system pick a free port, which the tests read back with getLocalPort. The
     * initializer can throw IOException, so the constructor declares throws Exception.
     */
    private final ServerSocket transporter = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

    RemoteConnectionTest() throws Exception {
    }

    @AfterEach
    void close() throws Exception {
        transporter.close();
    }

    /**
     * Lets the transporter read the next request and answer it with the given statuses, or with
     * nothing when none are given.
     */
    private void answer(final PrimaryProtocol.Status... statuses) {
        Thread thread = new Thread(() -> {
            try (Socket socket = transporter.accept()) {
                PrimaryProtocol.Request.parseDelimitedFrom(socket.getInputStream());
                for (PrimaryProtocol.Status status : statuses) {
                    status.writeDelimitedTo(socket.getOutputStream());
                }
                // This read blocks until the client side closes the socket, so the connection
                // stays open after the last status has been written.
                socket.getInputStream().read();
            } catch (Exception ex) {
                // the test ended the connection
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if the connection is never closed.
        thread.setDaemon(true);
        thread.start();
    }

    private ActionException sendFailing(final RemoteConnection connection, final Transporter to) {
        // The stop token always answers false, so the call cannot end as stopped and must fail
        // through the reply or the connection.
        return assertThrows(ActionException.class, () -> connection.send(to,
                PrimaryProtocol.Request.newBuilder().setId("job-0"), () -> false));
    }

    @Test
    void failedRepliesGiveTheReasonOfTheirErrorCode() {
        Transporter to = new Transporter("localhost", transporter.getLocalPort());
        // Code 99 is neither of the two named codes and is expected to fall back to
        // INTERNAL_ERROR. Each entry gets its own answer thread, because one thread serves only
        // one connection.
        Map.of(ErrorCode.OVERLAY_FILE_DETACHED, FailureReason.OVERLAY_FILE_DETACHED, ErrorCode.VM_HAS_ZEROINIT,
                FailureReason.VM_HAS_ZEROINIT, 99, FailureReason.INTERNAL_ERROR).forEach((error, reason) -> {
                    // A PROGRESS status comes first, so the reason has to come from the later
                    // FAILED status rather than from the first reply.
                    answer(PrimaryProtocol.Status.newBuilder().setState(PrimaryProtocol.Status.State.PROGRESS).build(),
                            PrimaryProtocol.Status.newBuilder().setState(PrimaryProtocol.Status.State.FAILED)
                                    .setError(error).build());
                    assertEquals(reason, sendFailing(new RemoteConnection(null, new ExtendedIoHandler("job-0")), to).getReason());
                });
    }

    @Test
    void aStopOrAnUnreachableTransporterEndsTheRequest() throws Exception {
        // The transporter reads the request and never replies. The counter makes the stop token
        // return true on its second check, so send has to look at it again while it waits and end
        // with StoppedActionException.
        answer();
        AtomicInteger looks = new AtomicInteger();
        assertThrows(StoppedActionException.class, () -> new RemoteConnection("job", new ExtendedIoHandler("job-0"))
                .send(new Transporter("localhost", transporter.getLocalPort()),
                        PrimaryProtocol.Request.newBuilder().setId("job-0"), () -> looks.incrementAndGet() > 1));
        int port = transporter.getLocalPort();
        // Once the socket is closed, nothing listens on the saved port. Two retries with zero
        // intervals fail at once and give INTERNAL_ERROR. The later close in close() runs on an
        // already closed ServerSocket, which has no effect.
        transporter.close();
        ActionException ex = sendFailing(new RemoteConnection("job", new ExtendedIoHandler("job-0"))
                .setConnectRetries(2).setConnectRetryInterval(0, 0), new Transporter("localhost", port));
        assertEquals(FailureReason.INTERNAL_ERROR, ex.getReason());
    }
}
