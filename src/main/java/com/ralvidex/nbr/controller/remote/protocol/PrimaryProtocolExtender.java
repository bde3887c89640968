package com.ralvidex.nbr.controller.remote.protocol;

/**
 * The numbers of the transporter protocol that {@link PrimaryProtocol} carries as plain ints: the
 * request commands, the request flag bits and the error codes of failed statuses.
 */
public final class PrimaryProtocolExtender {

    /**
     * The command of a request, sent as its code in {@code Request.command}.
     */
    public enum Command {
        READ_OBJECT(1),
        DOWNLOAD_OBJECT_FILE(2),
        READ_SKIP_LOG(3),
        CONSOLIDATE_REPOSITORY(4),
        PROXMOX_CREATE_DIRTY_BITMAP(101),
        PROXMOX_DELETE_DIRTY_BITMAP(102),
        PROXMOX_CREATE_SNAPSHOT(103),
        PROXMOX_DELETE_SNAPSHOT(104);

        private final int code;

        Command(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The error codes of {@code Status.error}. They are boxed, so that {@code equals} compares them
     * with the reported value.
     */
    public static final class ErrorCode {
        /** The tape holds no data. */
        public static final Integer NO_DATA_DETECTED = 1;
        /** The tape's identity could not be read. */
        public static final Integer DEVICE_IO_ERROR = 2;
        public static final Integer REPOSITORY_NOT_FOUND = 3;
        public static final Integer OBJECT_NOT_FOUND = 4;
        public static final Integer COMMAND_NOT_SUPPORTED = 5;
        /** The overlay file of a Proxmox disk snapshot is no longer attached to the VM. */
        public static final Integer OVERLAY_FILE_DETACHED = 6;
        /** A Proxmox VM disk uses zero-init, so no overlay can be made for it. */
        public static final Integer VM_HAS_ZEROINIT = 7;

        private ErrorCode() {
        }
    }

    private PrimaryProtocolExtender() {
    }

    /**
     * The transporter logs the request's work at debug level.
     */
    public static int debugLogFlag() {
        return 0x1;
    }

    /**
     * A consolidation also verifies the backup's points.
     */
    public static int consolidateVerifyFlag() {
        return 0x2;
    }

    /**
     * A consolidation only resumes one that was interrupted.
     */
    public static int consolidateResumeOnlyFlag() {
        return 0x4;
    }
}
