/*
 * Holds the resumable state of a recovery into a VMware virtual machine. It extends ExecutionState
 * with the recovered VM reference, a config string and hash, and a map of file tokens keyed by
 * string. Two persistence paths write the same protobuf ExecutionState message:
 * toStorage/fromBytes for the normal controller state, and toTapeBackupBytes/fromTapeBackupBytes
 * for the tape backup plugin, which build and restore the active section field by field. Both
 * paths store recoveredVmMor in a separate RecoveryToVmware section, which is written only when
 * the reference is set. The BackupState methods that do not apply here are no-ops that return
 * null.
 */
package com.ralvidex.nbr.controller.physical.state;

import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.state.FileToken;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RecoveryToVmwareState extends ExecutionState implements BackupState {

    /**
     * Transient, so Java serialization skips it; the protobuf paths below persist it in the
     * RecoveryToVmware section.
     */
    protected transient String recoveredVmMor;
    /**
     * Transient and never written by the storage methods in this class, so after a reload from
     * bytes it keeps whatever value the passed-in state object already had.
     */
    protected transient String config;

    protected byte[] configHash;
    protected HashMap<String, FileToken> tokens;

    public String getRecoveredVmMor() {
        return recoveredVmMor;
    }

    public void setRecoveredVmMor(String recoveredVmMor) {
        this.recoveredVmMor = recoveredVmMor;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public byte[] getConfigHash() {
        return configHash;
    }

    public void setConfigHash(byte[] hash) {
        configHash = hash;
    }

    /**
     * Creates the map lazily on first access, so addFileToken can always put into it; getFileToken
     * and getSortedbyLabelFileTokens read the field directly, so this or setFileTokens must have
     * run before them.
     */
    public Map<String, FileToken> getFileTokens() {
        if (tokens == null) {
            this.tokens = new HashMap<>();
        }
        return this.tokens;
    }

    /**
     * Copies the values into a new list and sorts that with the default-locale Collator, so order
     * follows locale text rules rather than raw char codes and the map itself is untouched.
     */
    public List<FileToken> getSortedbyLabelFileTokens() {
        LinkedList<FileToken> fileTokens = new LinkedList<>();
        for (FileToken disk : this.tokens.values()) {
            fileTokens.add(disk);
        }

        fileTokens.sort(new Comparator<FileToken>() {
            @Override
            public int compare(FileToken d1, FileToken d2) {
                return Collator.getInstance().compare(d1.getLabel(), d2.getLabel());
            }
        });
        return fileTokens;
    }

    /**
     * Returns null both when the key is absent and when it maps to null.
     */
    public FileToken getFileToken(String key) {
        if (tokens.containsKey(key)) {
            return tokens.get(key);
        }
        return null;
    }

    /**
     * Builds the token with chained setters and stores it under key, replacing any token already
     * there; the token is returned so callers can set more fields on it.
     */
    public FileToken addFileToken(String key, String label, String file) {
        FileToken token = new FileToken(key).setLabel(label).setFile(file);
        getFileTokens().put(key, token);
        return token;
    }

    public void setFileTokens(HashMap<String, FileToken> tokens) {
        this.tokens = tokens;
    }

    /**
     * The BackupState accessors from here down carry no data for a recovery: getters return null
     * and setters discard their argument.
     */
    public BackupProtocol.BackupType getBackupType() {
        return null;
    }

    public void setBackupType(BackupProtocol.BackupType type) {
    }

    public String getBackupId() {
        return null;
    }

    public void setBackupId(String backupId) {
    }

    public BackupProtocol.ConfigHint getBackupHint() {
        return null;
    }

    public void setBackupHint(BackupProtocol.ConfigHint hint) {
    }

    public List<NicState> getNicsState() {
        return null;
    }

    public void addNicState(NicState state) {
    }

    // storage
    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage() {

        // Starts from the base ExecutionState builder and adds the RecoveryToVmware section only
        // when recoveredVmMor is set, so fromStorage leaves a null reference null.
        StoredStateProtocol.ExecutionState.Builder state = super.toStorage();

        if (null != recoveredVmMor) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryToVmwareState.Builder active =
                StoredStateProtocol.ExecutionState.ActiveRecoveryToVmwareState.newBuilder();
            active.setRecoveredVmMor(recoveredVmMor);

            state.setRecoveryToVmware(active);
        }

        return state;
    }

    /**
     * Fills the given state in place, base fields first through ExecutionState.fromStorage and
     * then recoveredVmMor if the section exists, and returns that same object.
     */
    public static RecoveryToVmwareState fromStorage(RecoveryToVmwareState state,
            StoredStateProtocol.ExecutionState storage) {

        ExecutionState.fromStorage(state, storage);

        if (storage.hasRecoveryToVmware()) {
            state.setRecoveredVmMor(storage.getRecoveryToVmware().getRecoveredVmMor());
        }

        return state;
    }

    public static RecoveryToVmwareState fromBytes(RecoveryToVmwareState state, byte[] bytes) throws GenericException {

        // Null bytes mean no saved state exists, so the state is marked as a first run instead of
        // being parsed.
        if (null == bytes) {
            state.setFirstRun();
            return state;
        }

        try {
            return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        }
        catch (Exception ex) {
            // Any parse or restore failure, including InvalidProtocolBufferException from
            // parseFrom, is wrapped in GenericException.
            throw new GenericException(ex);
        }
    }

    // tape backup plugin state
    public byte[] toTapeBackupBytes(boolean intermediate) {
        // Serializes the tape-plugin form; when intermediate is false, the step is stored as -1
        // and the source cartridge UUID is dropped.
        return toTapeBackupStorage(intermediate).build().toByteArray();
    }

    private StoredStateProtocol.ExecutionState.Builder toTapeBackupStorage(boolean intermediate) {
        StoredStateProtocol.ExecutionState.ActiveState.Builder active =
                StoredStateProtocol.ExecutionState.ActiveState.newBuilder();
        // A non-intermediate save records -1 in place of the current step: with step 5, the value
        // 5 is stored only when intermediate is true.
        active.setStep(intermediate ? step : -1);
        active.setMappingCompleted(isMappingCompleted);
        active.setRemoteCallIndex(remoteCallIndex);
        if (null != recoveryPoint) {
            active.setRecoveryPoint(recoveryPoint);
        }
        if (null != rollbackPoint) {
            active.setRollbackPoint(rollbackPoint);
        }

        // disksCurrent is iterated without a check, so it must be non-null; snapshots and
        // skippedVolumes may be null and are then left out.
        for (DiskState disk : disksCurrent.values()) {
            active.addCurrentDisks(disk.toStorage());
        }

        if (snapshots != null) {
            active.addAllSnapshots(toStorage(snapshots));
        }

        if (skippedVolumes != null) {
            active.addAllSkippedVolumes(toStorage(skippedVolumes));
        }
        // Store source cartridge UUID only in the intermediate state during execution
        if (intermediate && null != sourceCartridgeUuid) {
            active.setSourceCartridgeUuid(sourceCartridgeUuid);
        }

        // The base message comes from toStorageNoIntermediate, and then the reverse-connect flag
        // and this active section are set on it; setActive replaces any active section already on
        // the builder.
        StoredStateProtocol.ExecutionState.Builder state = toStorageNoIntermediate()
            .setReverseConnectMode(useReverseConnection)
            .setActive(active);

        if (null != recoveredVmMor) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryToVmwareState.Builder activeRecovery =
                    StoredStateProtocol.ExecutionState.ActiveRecoveryToVmwareState.newBuilder();
            activeRecovery.setRecoveredVmMor(recoveredVmMor);

            state.setRecoveryToVmware(activeRecovery);
        }
        return state;
    }

    public static RecoveryToVmwareState fromTapeBackupBytes(RecoveryToVmwareState state, byte[] bytes)
            throws GenericException {

        if (null == bytes) {
            state.setFirstRun();
            return state;
        }

        try {
            return fromTapeBackupStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        }
        catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    private static RecoveryToVmwareState fromTapeBackupStorage(
            RecoveryToVmwareState state,
            StoredStateProtocol.ExecutionState storage
    ) {
        // Boolean flags here are only ever switched on, never cleared, so a state object that
        // already has them set keeps them even when storage holds false.
        if (storage.hasReverseConnectMode() && storage.getReverseConnectMode()) {
            state.setReverseConnect(true);
        }

        if (storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()) {
            state.setAllowRetainCompression(true);
        }

        for (int i = 0; i < storage.getDisksCount(); i++) {
            DiskState disk = new DiskState();
            DiskState.fromStorage(disk, storage.getDisks(i));
            state.addDiskState(disk);
        }

        if (storage.hasPreviousRecoveryPoint()) {
            state.setPreviousRecoveryPoint(storage.getPreviousRecoveryPoint());
        }

        if (storage.hasActive()) {
            StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();
            // The step is restored as written, so a state saved with intermediate false comes back
            // with step -1.
            state.setStep(active.getStep());
            if (active.hasAllowHotAdd()) {
                state.setAllowHotAdd(active.getAllowHotAdd());
            }
            if (active.getFirstRun()) {
                state.setFirstRun();
            }
            if (active.getMappingCompleted()) {
                state.setMappingCompleted();
            }
            if (active.hasRemoteCallIndex()) {
                state.setRemoteCallIndex(active.getRemoteCallIndex());
            }
            if (active.hasRecoveryPoint()) {
                state.setRecoveryPoint(active.getRecoveryPoint());
            }
            if (active.hasRollbackPoint()) {
                state.setRollbackPoint(active.getRollbackPoint());
            }
            for (int i = 0; i < active.getCurrentDisksCount(); i++) {
                DiskState disk = new DiskState();
                DiskState.fromStorage(disk, active.getCurrentDisks(i));
                state.addCurrentDisk(disk);
            }
            // Empty repeated fields count as absent and leave the state's existing snapshots or
            // skipped volumes unchanged.
            if (!active.getSnapshotsList().isEmpty()) {
                state.setSnapshots(fromStorage(active.getSnapshotsList()));
            }
            if (!active.getSkippedVolumesList().isEmpty()) {
                state.setSkippedVolumes(fromStorage(active.getSkippedVolumesList()));
            }
            if (active.hasSourceCartridgeUuid()) {
                state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());
            }
        }

        if (storage.hasRecoveryToVmware()) {
            state.setRecoveredVmMor(storage.getRecoveryToVmware().getRecoveredVmMor());
        }

        return state;
    }

    @Override
    public String toString() {
        // Lists the base and local fields for logging; configHash goes through Arrays.toString, so
        // the byte values print rather than the array identity.
        return "RecoveryToVmwareState{" +
                "disks=" + disks +
                ", disksCurrent=" + disksCurrent +
                ", step=" + step +
                ", remoteCallIndex=" + remoteCallIndex +
                ", isFirstRun=" + isFirstRun +
                ", isMappingCompleted=" + isMappingCompleted +
                ", useReverseConnection=" + useReverseConnection +
                ", recoveryPoint='" + recoveryPoint + '\'' +
                ", rollbackPoint='" + rollbackPoint + '\'' +
                ", stateInfo=" + stateInfo +
                ", sourceCartridgeUuid='" + sourceCartridgeUuid + '\'' +
                ", targetCartridgeUuid='" + targetCartridgeUuid + '\'' +
                ", recoveredVmMor='" + recoveredVmMor + '\'' +
                ", config='" + config + '\'' +
                ", configHash=" + Arrays.toString(configHash) +
                ", tokens=" + tokens +
                "} ";
    }
}
