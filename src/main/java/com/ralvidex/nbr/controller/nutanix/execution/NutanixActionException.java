package com.ralvidex.nbr.controller.nutanix.execution;

import com.ralvidex.nbr.controller.execution.ActionException;

@SuppressWarnings("nls")
public class NutanixActionException extends ActionException {

    /**
     * Each reason gives a criticality flag and a default message.
     */
    public enum NutanixFailureReason {
        GENERIC(true, "Generic Nutanix failure");

        private final boolean critical;
        private final String message;

        NutanixFailureReason(boolean critical, String message) {
            this.critical = critical;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private static final long serialVersionUID = 1L;

    private NutanixFailureReason nutanixReason;

    /**
     * The base reason is always NESTED; the Nutanix-specific cause is read through
     * getNutanixReason.
     */
    public NutanixActionException(NutanixFailureReason reason, String message) {
        super(FailureReason.NESTED, message);
        this.nutanixReason = reason;
        this.critical = reason.critical;
    }

    public NutanixActionException(NutanixFailureReason reason, Throwable th) {
        super(FailureReason.NESTED, reason.getMessage(), th);
        this.nutanixReason = reason;
        this.critical = reason.critical;
    }

    public NutanixFailureReason getNutanixReason() {
        return this.nutanixReason;
    }

    /**
     * An existing NutanixActionException is returned unchanged. Anything else is wrapped as
     * GENERIC with the original as the cause.
     */
    public static NutanixActionException translateNutanixException(Throwable ex) {
        if (ex instanceof NutanixActionException) {
            return (NutanixActionException) ex;
        }

        return new NutanixActionException(NutanixFailureReason.GENERIC, ex);
    }
}
