package com.ralvidex.nbr.controller.vme.execution;

import com.ralvidex.nbr.controller.execution.ActionException;

@SuppressWarnings("nls")
public class VmeActionException extends ActionException {

    /**
     * Each reason gives a criticality flag and a default message. At present every reason is
     * critical.
     */
    public enum VmeFailureReason {
        MANAGER_UNAVAILABLE(true, "The VME manager cannot be reached"),
        MEMBER_CONFIG_AMBIGUOUS(true, "The guest server of the VME instance cannot be singled out"),
        ALREADY_EXISTS(true, "An instance of that name already exists on the VME manager"),
        TARGET_CATALOG_UNAVAILABLE(true, "The target VME manager's catalog cannot be read"),
        TARGET_DATASTORE_UNAVAILABLE(true, "The target VME datastore is unavailable");

        private final boolean critical;
        private final String message;

        VmeFailureReason(boolean critical, String message) {
            this.critical = critical;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private static final long serialVersionUID = 1L;

    private final VmeFailureReason vmeReason;

    /**
     * The base reason is always NESTED. The VME-specific cause is kept separately and read through
     * getVmeReason.
     */
    public VmeActionException(VmeFailureReason reason) {
        this(reason, reason.getMessage(), null);
    }

    public VmeActionException(VmeFailureReason reason, String message) {
        this(reason, message, null);
    }

    public VmeActionException(VmeFailureReason reason, String message, Throwable th) {
        super(FailureReason.NESTED, message, th);
        this.vmeReason = reason;
        this.critical = reason.critical;
    }

    public VmeFailureReason getVmeReason() {
        return vmeReason;
    }

    /**
     * A manager call that could not reach the manager.
     *
     * @param sourceManager whether the call went to the source VM's manager rather than the
     *                      recovery's target manager
     */
    public static VmeActionException fromManagerCall(Exception ex, boolean sourceManager) {
        return new VmeActionException(VmeFailureReason.MANAGER_UNAVAILABLE, "The " + (sourceManager ? "source" : "target")
                + " VME manager cannot be reached: " + ex.getMessage(), ex);
    }
}
