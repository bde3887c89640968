package com.ralvidex.nbr.controller.backup.state;

import java.util.List;

import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;

/**
 * The part of a run's state that describes the backup it writes: its type, id, hint and the
 * source's network adapters.
 */
public interface BackupState {

    BackupProtocol.BackupType getBackupType();

    void setBackupType(BackupProtocol.BackupType type);

    String getBackupId();

    void setBackupId(String backupId);

    BackupProtocol.ConfigHint getBackupHint();

    void setBackupHint(BackupProtocol.ConfigHint hint);

    List<NicState> getNicsState();

    void addNicState(NicState state);
}
