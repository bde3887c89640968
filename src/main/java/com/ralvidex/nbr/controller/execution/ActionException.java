package com.ralvidex.nbr.controller.execution;

import com.company.product.api.plugin.factory.services.notification.PluginEvent;

/**
 * The failure of an action. The reason tells the job engine what went wrong; the critical flag
 * tells it whether the job must stop. An action may attach a notification event, which the job
 * engine posts.
 */
@SuppressWarnings("nls")
public class ActionException extends Exception {

    public enum FailureReason {
        NESTED,
        STOPPED,
        INTERNAL_ERROR,
        INVALID_ARGUMENT,
        NOT_SUPPORTED,
        TARGET_OBJECT_CANNOT_BE_CREATED,
        OS_QUIESCING_CREDENTIALS,
        SSH_AUTHENTICATION,
        SSH_CONNECTION,
        SSH_COMMAND_TIMEOUT,
        TRANSPORTER_BACKUP_OBJECT_CORRUPTED,
        TRANSPORTER_BACKUP_REPOSITORY_INVALID,
        OVERLAY_FILE_DETACHED,
        VM_HAS_ZEROINIT
    }

    private static final long serialVersionUID = 1L;

    private final FailureReason reason;

    /**
     * Subclasses copy the criticality of their own reasons into this field.
     */
    protected boolean critical = true;

    private String hint;

    private transient PluginEvent event;

    public ActionException(FailureReason reason) {
        super(reason.name());
        this.reason = reason;
    }

    public ActionException(FailureReason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public ActionException(FailureReason reason, Throwable cause) {
        super(reason.name(), cause);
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

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    /**
     * A detail for the job report, such as the tail of a failed task's log.
     */
    public String getHint() {
        return hint;
    }

    public ActionException setHint(String hint) {
        this.hint = hint;
        return this;
    }

    /**
     * The event to post for this failure; the action creates it and the job engine posts it.
     */
    public PluginEvent getEvent() {
        return event;
    }

    public void setEvent(PluginEvent event) {
        this.event = event;
    }
}
