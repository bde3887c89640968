/*
 * Adapts vCenter failures to the controller's ActionException. Each VcloudFailureReason pairs a
 * critical flag with a default message. Every constructor passes NESTED as the base reason, keeps
 * the specific reason, and copies its flag onto the inherited critical field.
 * translateVcloudException turns any throwable into an instance of this class.
 */
package com.ralvidex.nbr.controller.vcloud.execution;

import com.ralvidex.nbr.controller.execution.ActionException;

@SuppressWarnings("nls")
public class VcloudActionException extends ActionException {

    public enum VcloudFailureReason {
        /**
         * Every reason listed here is marked critical, so every exception of this class ends up
         * with critical set to true.
         */
        GENERIC(true, "Generic vCenter failure"),
        DEVICE_OPERATION(true, "vCenter device operation failure"),
        VCPUS_EXCEED_LIMIT(true, "The number of virtual CPUs exceeds the host's limit"),
        UPDATE_VM_FOLDER(true, "vCenter VM folder update failure"),
        SDRS_FAILURE(true, "Storage DRS placement failure"),
        VERSION_UPGRADE(true, "VM hardware version upgrade failure"),
        SNAPSHOT_MISSING(true, "Snapshot is missing");

        private final boolean critical;
        private final String message;

        VcloudFailureReason(boolean critical, String message) {
            this.critical = critical;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private static final long serialVersionUID = 1L;

    private final VcloudFailureReason vcloudReason;

    /**
     * The base reason is always NESTED. The vCenter-specific cause is kept separately and read
     * through getVcloudReason.
     */
    public VcloudActionException(VcloudFailureReason reason) {
        super(FailureReason.NESTED, reason.getMessage());
        this.vcloudReason = reason;
        // The flag is assigned after super returns, so the reason's value replaces whatever the
        // base constructor set.
        this.critical = reason.critical;
    }

    /**
     * The given message replaces the reason's default text.
     */
    public VcloudActionException(VcloudFailureReason reason, String message) {
        super(FailureReason.NESTED, message);
        this.vcloudReason = reason;
        this.critical = reason.critical;
    }

    /**
     * Keeps the reason's default text and attaches the throwable as the cause.
     */
    public VcloudActionException(VcloudFailureReason reason, Throwable th) {
        super(FailureReason.NESTED, reason.getMessage(), th);
        this.vcloudReason = reason;
        this.critical = reason.critical;
    }

    public VcloudFailureReason getVcloudReason() {
        return vcloudReason;
    }

    /**
     * An existing VcloudActionException is returned unchanged. Anything else is wrapped as
     * GENERIC with the original as the cause.
     */
    public static VcloudActionException translateVcloudException(Throwable ex) {
        if (ex instanceof VcloudActionException) {
            return (VcloudActionException) ex;
        }

        // A null argument also ends up here, as GENERIC with a null cause, because instanceof is
        // false for null.
        return new VcloudActionException(VcloudFailureReason.GENERIC, ex);
    }
}
