/*
 * Wraps Hyper-V failures in an ActionException that also carries a Hyper-V-specific reason, whose
 * message becomes the exception message and whose criticality the constructors copy into the
 * inherited flag. translateHypervException is the single path that turns any throwable from
 * Hyper-V calls into such an exception or a stop.
 */
package com.ralvidex.nbr.controller.hyperv.execution;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;

import intel.management.wsman.core.exception.HypervException;

@SuppressWarnings("nls")
public class HypervActionException extends ActionException {

    /**
     * All seven reasons are marked critical, so every HypervActionException currently leaves the
     * job-stopping flag set to true.
     */
    public enum HypervFailureReason {
        GENERIC(true, "Generic Hyper-V failure"),
        API(true, "Hyper-V API failure"),
        NAME_TOO_LONG(true, "The VM name must be shorter than 100 characters"),
        ALREADY_EXISTS(true, "The target file already exists"),
        VERSION_UPGRADE(true, "Hyper-V VM configuration version upgrade failure"),
        TRANSPORTER_DEVICES_LIMIT(true, "No free disk slot is left on the transporter"),
        RESOURCE_NOT_FOUND(true, "The specified resource is not found.");

        private final boolean critical;
        private final String message;

        HypervFailureReason(boolean critical, String message) {
            this.critical = critical;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private static final long serialVersionUID = 1L;

    private final HypervFailureReason hypervReason;

    /**
     * The base reason is always NESTED. The Hyper-V-specific cause is kept separately and read
     * through getHypervReason.
     */
    public HypervActionException(HypervFailureReason reason) {
        super(FailureReason.NESTED, reason.getMessage());
        this.hypervReason = reason;
        // The base class initializes critical to true in its field declaration, so this write
        // after super is what makes the reason's own value stick.
        this.critical = reason.critical;
    }

    public HypervActionException(HypervFailureReason reason, Throwable th) {
        super(FailureReason.NESTED, reason.getMessage(), th);
        this.hypervReason = reason;
        this.critical = reason.critical;
    }

    public HypervFailureReason getHypervReason() {
        return this.hypervReason;
    }

    /**
     * An existing ActionException is returned unchanged. An interruption becomes a stop, a
     * Hyper-V "not found" becomes RESOURCE_NOT_FOUND, and anything else is wrapped as GENERIC with
     * the original as the cause.
     */
    public static ActionException translateHypervException(Throwable ex) {
        // Checked first so a StoppedActionException or HypervActionException that passes through
        // again is not rewrapped as GENERIC and loses its reason.
        if (ex instanceof ActionException) {
            return (ActionException) ex;
        }
        // Only the throwable and its direct cause are checked; an InterruptedException nested two
        // levels deep falls through to GENERIC.
        if (ex instanceof InterruptedException || ex.getCause() instanceof InterruptedException) {
            return new StoppedActionException();
        }
        if (ex instanceof HypervException && ((HypervException) ex).isNotFound()) {
            return new HypervActionException(HypervFailureReason.RESOURCE_NOT_FOUND, ex);
        }
        return new HypervActionException(HypervFailureReason.GENERIC, ex);
    }
}
