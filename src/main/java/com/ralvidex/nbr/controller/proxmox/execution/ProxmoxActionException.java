/*
 * Proxmox failures are carried as an ActionException whose base reason is always NESTED and whose
 * detail is a ProxmoxFailureReason. Each constructor copies the reason's critical flag onto the
 * inherited critical field. It uses the reason's text as the message unless an explicit message is
 * given. translateProxmoxException turns any throwable into this type: an existing instance passes
 * through unchanged, and anything else is wrapped as GENERIC with the original as cause.
 */
package com.ralvidex.nbr.controller.proxmox.execution;

import com.ralvidex.nbr.controller.execution.ActionException;

@SuppressWarnings("nls")
public class ProxmoxActionException extends ActionException {

    /**
     * Every constant listed here is built with critical set to true, so every exception of this
     * type ends up critical.
     */
    public enum ProxmoxFailureReason {
        GENERIC(true, "Generic Proxmox failure"),
        PROXMOX_SERVICE(true, "Proxmox Service failure"),
        VM_CREATION_FAILED(true, "Proxmox VM creation failure"),
        CBT_FAILED(true, "Proxmox CBT failure"),
        GUEST_AGENT_NOT_INSTALLED(true, "Proxmox guest agent is not installed"),
        GUEST_AGENT_NOT_RUNNING(true, "Proxmox guest agent is not running"),
        GUEST_AGENT_NOT_ENABLED(true, "Proxmox guest agent is disabled"),
        INVALID_THAW_STATUS(true, "Proxmox thaw status is invalid"),
        QUIESCING_SCRIPT_MISSING(true, "Quiescing script not installed"),
        QUIESCING_SCRIPT_PERMISSION_MISSING(true, "Quiescing script permission missing"),
        QUIESCING_THAW_SCRIPT_MISSING(true, "Quiescing thaw script not installed"),
        QUIESCING_THAW_SCRIPT_PERMISSION_MISSING(true, "Quiescing thaw script permission missing"),
        QUIESCING_THAW_FINALLY(true, "Quiescing thaw finally failed"),
        DIRTY_BITMAP_CREATION_FAILED(true, "Proxmox dirty bitmap creation failure"),
        DIRTY_BITMAP_DELETION_FAILED(true, "Proxmox dirty bitmap deletion failure"),
        DIRTY_BITMAP_EXPORT_FAILED(true, "Proxmox dirty bitmap export failure"),
        CBT_FILE_CREATION_FAILED(true, "Proxmox CBT file creation failure"),
        SNAPSHOT_CREATION_FAILED(true, "Proxmox Snapshot creation failure"),
        OVERLAY_CREATION_FAILED(true, "Proxmox overlay file creation failure"),
        SNAPSHOT_DELETION_FAILED(true, "Proxmox Snapshot deletion failure"),
        OVERLAY_DELETION_FAILED(true, "Proxmox overlay file deletion failure"),
        PRE_FREEZE_FAILED(true,"Proxmox pre-freeze failure"),
        POST_THAW_FAILED(true,"Proxmox post-thaw failure"),
        TRANSPORTER_LOCK(true, "Proxmox transporter lock"),
        NO_AVAILABLE_NBD_DEVICES(true, "Proxmox available NBD devices are less than source disks"),
        MOUNT_NBD_FAILED(true, "Proxmox mounting NBD failure"),
        GET_DISK_PATH_FAILED(true, "Proxmox getting disk path failure"),
        FREEZE_FAILED(true,"Proxmox freeze failure"),
        START_FAILED(true,"Proxmox start failure"),
        VM_LOCK_FAILED(true,"Proxmox lock failure"),
        VM_LOCKED(true,"Proxmox VM already locked"),
        VM_UUID_MISMATCH(true,"Proxmox VM UUID mismatch"),
        RESOURCE_NOT_FOUND(true,"The specified resource is not found."),
        VM_TEMPLATE_CREATION_FAILED(true, "Proxmox VM template creation failure"),
        VM_STATE(true, "Incompatible VM state"),
        SNAPSHOT_MISSING(true, "Snapshot is missing"),
        SNAPSHOT_REVERT_FAILED(true, "Proxmox snapshot revert failure"),
        VM_UPDATE_FAILED(true, "Proxmox VM update failure"),
        ISCSI_FAILURE(true, "iSCSI operation failed"),
        STORAGE_IS_NOT_SUPPORTED_SNAPSHOT(true, "Storage is not supported snapshot");

        /**
         * There is no getter; the constructors of the enclosing exception read this flag directly,
         * which Java allows for a nested type's private field.
         */
        private final boolean critical;
        private final String message;

        ProxmoxFailureReason(boolean critical, String message) {
            this.critical = critical;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private static final long serialVersionUID = 1L;

    /**
     * Each constructor dereferences the reason, so a null reason throws NullPointerException and a
     * constructed instance always holds a non-null value.
     */
    private ProxmoxFailureReason ProxmoxReason;

    public ProxmoxActionException(ProxmoxFailureReason reason) {
        super(FailureReason.NESTED, reason.getMessage());
        this.ProxmoxReason = reason;
        this.critical = reason.critical;
    }

    /**
     * The caller's message replaces the reason's text, but the reason still sets criticality; for
     * example, VM_LOCKED with "vm 101 locked" has that message and is critical.
     */
    public ProxmoxActionException(ProxmoxFailureReason reason, String message) {
        super(FailureReason.NESTED, message);
        this.ProxmoxReason = reason;
        this.critical = reason.critical;
    }

    /**
     * The message comes from the reason and the throwable is kept as the cause.
     */
    public ProxmoxActionException(ProxmoxFailureReason reason, Throwable th) {
        super(FailureReason.NESTED, reason.getMessage(), th);
        this.ProxmoxReason = reason;
        this.critical = reason.critical;
    }

    public ProxmoxFailureReason getProxmoxReason() {
        return this.ProxmoxReason;
    }

    /**
     * For example, an IOException becomes a GENERIC instance with message "Generic Proxmox
     * failure" and the IOException as cause. An existing ProxmoxActionException is returned as the
     * same object, keeping its reason.
     */
    public static ProxmoxActionException translateProxmoxException(Throwable ex) {
        if (ex instanceof ProxmoxActionException) {
            return (ProxmoxActionException)ex;
        }

        return new ProxmoxActionException(ProxmoxFailureReason.GENERIC, ex);
    }
}
