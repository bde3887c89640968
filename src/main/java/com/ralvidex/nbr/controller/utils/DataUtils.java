package com.ralvidex.nbr.controller.utils;

import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;

/**
 * What the recovery points of a backup say about how their data is stored.
 */
public final class DataUtils {

    private DataUtils() {
    }

    /**
     * The block size the disk's data is stored in, or null when the point does not say.
     */
    public static Integer getBlockSize(final BackupProtocol.DiskHint disk) {
        return disk.hasBlockSize() ? disk.getBlockSize() : null;
    }

    /**
     * The block size the folder's data is stored in, or null when the point does not say.
     */
    public static Integer getBlockSize(final BackupProtocol.FolderHint folder) {
        return folder.hasBlockSize() ? folder.getBlockSize() : null;
    }
}
