package com.ralvidex.nbr.controller.remote;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

/**
 * Receives the status replies to one transporter request, and records its outcome. After the last
 * status {@link RemoteConnection} judges the request by {@code result} and {@code error}, so a
 * subclass may turn a failure into success.
 */
public class ExtendedIoHandler {

    protected final String id;

    /**
     * COMPLETED or FAILED once the last status arrived; null before.
     */
    protected PrimaryProtocol.Status.State result;

    /**
     * The transporter's error code of a failed request, or null.
     */
    protected Integer error;

    public ExtendedIoHandler(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void progress(final PrimaryProtocol.Status status) throws ActionException {
    }

    public void completed(final PrimaryProtocol.Status status) throws ActionException {
        result = PrimaryProtocol.Status.State.COMPLETED;
        error = null;
    }

    public void failed(final PrimaryProtocol.Status status) throws ActionException {
        result = PrimaryProtocol.Status.State.FAILED;
        error = status.hasError() ? status.getError() : null;
    }

    /**
     * Lets a handler adjust its request before it is sent.
     */
    public void updateRequest(final PrimaryProtocol.Request.Builder request) {
    }
}
