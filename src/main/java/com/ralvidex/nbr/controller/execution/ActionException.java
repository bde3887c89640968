package com.ralvidex.nbr.controller.execution;

/**
 * The failure of an action. The reason tells the job engine what went wrong; the critical flag
 * tells it whether the job must stop.
 */
@SuppressWarnings("nls")
public class ActionException extends Exception {

    public enum FailureReason {
        NESTED
    }

    private static final long serialVersionUID = 1L;

    private final FailureReason reason;

    /**
     * Subclasses copy the criticality of their own reasons into this field.
     */
    protected boolean critical = true;

    public ActionException(FailureReason reason) {
        super(reason.name());
        this.reason = reason;
    }

    public ActionException(FailureReason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public ActionException(FailureReason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public FailureReason getReason() {
        return reason;
    }

    public boolean isCritical() {
        return critical;
    }
}
