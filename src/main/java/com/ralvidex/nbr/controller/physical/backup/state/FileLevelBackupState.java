package com.ralvidex.nbr.controller.physical.backup.state;

import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.physical.state.DiskState;
import com.ralvidex.nbr.controller.physical.state.ExecutionState;

/**
 * The state of a file-level backup of a host's folders: beside the folders, the stored host
 * configuration and the hint the backup is written with.
 */
public class FileLevelBackupState extends ExecutionState {

    /**
     * The name the host configuration is stored under.
     */
    private String config;
    private byte[] configHash;
    private BackupProtocol.ConfigHint backupHint;

    public String getConfig() {
        return config;
    }

    public void setConfig(final String config) {
        this.config = config;
    }

    public byte[] getConfigHash() {
        return configHash;
    }

    public void setConfigHash(final byte[] configHash) {
        this.configHash = configHash;
    }

    public BackupProtocol.ConfigHint getBackupHint() {
        return backupHint;
    }

    public void setBackupHint(final BackupProtocol.ConfigHint backupHint) {
        this.backupHint = backupHint;
    }

    public DiskState newDisk() {
        return new DiskState();
    }
}
