package com.ralvidex.nbr.controller.remote.protocol;

/**
 * The numbers of the backup catalog that {@link PrimaryProtocol} carries as plain ints.
 */
public final class JavaProtocolExtender {

    /**
     * The kind of a Microsoft 365 backup entry, sent as its ordinal in {@code BackupSummary.type}.
     */
    public enum EntryType {
        UNDEFINED,
        REPOSITORY,
        USER_MAILBOX,
        OTHER_MAILBOX,
        GROUP_MAILBOX,
        SHARE_POINT_PERSONAL,
        SHARE_POINT_NON_PERSONAL,
        SHARE_POINT_GROUP,
        USER_ONE_DRIVE,
        TEAMS;

        /**
         * The entry type of a code, or null for a code no entry type has.
         */
        public static EntryType valueOf(final int code) {
            EntryType[] types = values();
            return code >= 0 && code < types.length ? types[code] : null;
        }
    }

    private JavaProtocolExtender() {
    }
}
