/*
 * Holds a physical host job's state in two parts: the disks and previous recovery point left by
 * the run before, and the progress of the run in progress (step, current disks, recovery and
 * rollback points, snapshots, skipped volumes). toStorage nests that progress in an ActiveState on
 * top of what toStorageNoIntermediate builds, so the latter saves only what outlasts the run.
 * fromStorage reads the active part only when one is stored; otherwise step stays 0, the flags
 * stay false and the lists stay null.
 */
package com.ralvidex.nbr.controller.physical.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of a physical host's job: what the run before left (its disks and recovery point) and
 * how far this run got, stored as a {@link StoredStateProtocol.ExecutionState}.
 */
public class ExecutionState extends com.ralvidex.nbr.controller.state.ExecutionState<DiskState> {

    /**
     * The disks of the run before, keyed by uuid.
     */
    protected Map<String, DiskState> disks = new LinkedHashMap<>();
    /**
     * The step is kept only in the active part, so toStorageNoIntermediate drops it.
     */
    protected int step;
    /**
     * True when no run before left a state.
     */
    protected boolean isFirstRun;
    protected boolean isMappingCompleted;
    /**
     * The reverse-connect flag is added to the outer message by toStorage alone, so
     * toStorageNoIntermediate leaves it out.
     */
    protected boolean useReverseConnection;
    protected boolean allowRetainCompression;
    protected boolean allowHotAdd;
    protected String previousRecoveryPoint;
    protected String recoveryPoint;
    /**
     * The recovery point to go back to when the run fails.
     */
    protected String rollbackPoint;
    /**
     * What the run last reported about itself.
     */
    protected String stateInfo;
    protected String sourceCartridgeUuid;
    protected String targetCartridgeUuid;
    /**
     * Both lists stay null until they are set, and toStorage then skips them; fromStorage always
     * sets them when an active part exists, possibly to empty lists.
     */
    protected List<String> snapshots;
    protected List<String> skippedVolumes;

    public Map<String, DiskState> getDisksState() {
        return disks;
    }

    /**
     * Because the map is a LinkedHashMap keyed by uuid, a second disk with the same uuid replaces
     * the first but keeps the first one's position.
     */
    public void addDiskState(final DiskState disk) {
        disks.put(disk.getUuid(), disk);
    }

    /**
     * Uses the same uuid keying in the superclass's map of this run's disks, which toStorage
     * writes into the active part.
     */
    public void addCurrentDisk(final DiskState disk) {
        disksCurrent.put(disk.getUuid(), disk);
    }

    public int getStep() {
        return step;
    }

    public void setStep(final int step) {
        this.step = step;
    }

    public boolean isFirstRun() {
        return isFirstRun;
    }

    /**
     * This setter can only turn the flag on, so fromStorage writes the field directly to restore a
     * stored false.
     */
    public void setFirstRun() {
        isFirstRun = true;
    }

    public void setMappingCompleted() {
        isMappingCompleted = true;
    }

    public void setReverseConnect(final boolean useReverseConnection) {
        this.useReverseConnection = useReverseConnection;
    }

    public void setAllowRetainCompression(final boolean allowRetainCompression) {
        this.allowRetainCompression = allowRetainCompression;
    }

    public void setAllowHotAdd(final boolean allowHotAdd) {
        this.allowHotAdd = allowHotAdd;
    }

    /**
     * Sets the superclass's remoteCallIndex, which is saved with the active part.
     */
    public void setRemoteCallIndex(final int remoteCallIndex) {
        this.remoteCallIndex = remoteCallIndex;
    }

    public void setPreviousRecoveryPoint(final String previousRecoveryPoint) {
        this.previousRecoveryPoint = previousRecoveryPoint;
    }

    public String getRecoveryPoint() {
        return recoveryPoint;
    }

    public void setRecoveryPoint(final String recoveryPoint) {
        this.recoveryPoint = recoveryPoint;
    }

    public String getRollbackPoint() {
        return rollbackPoint;
    }

    public void setRollbackPoint(final String rollbackPoint) {
        this.rollbackPoint = rollbackPoint;
    }

    public String getSourceCartridgeUuid() {
        return sourceCartridgeUuid;
    }

    public void setSourceCartridgeUuid(final String sourceCartridgeUuid) {
        this.sourceCartridgeUuid = sourceCartridgeUuid;
    }

    public void setSnapshots(final List<String> snapshots) {
        this.snapshots = snapshots;
    }

    public void setSkippedVolumes(final List<String> skippedVolumes) {
        this.skippedVolumes = skippedVolumes;
    }

    /**
     * The whole state, with the run in progress.
     */
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState
                .newBuilder()
                .setStep(step)
                .setFirstRun(isFirstRun)
                .setMappingCompleted(isMappingCompleted)
                .setRemoteCallIndex(remoteCallIndex)
                .setAllowHotAdd(allowHotAdd);
        if (null != recoveryPoint) {
            active.setRecoveryPoint(recoveryPoint);
        }
        if (null != rollbackPoint) {
            active.setRollbackPoint(rollbackPoint);
        }
        // Current disks are written in the map's insertion order.
        for (DiskState disk : disksCurrent.values()) {
            active.addCurrentDisks(disk.toStorage());
        }
        if (null != snapshots) {
            active.addAllSnapshots(toStorage(snapshots));
        }
        if (null != skippedVolumes) {
            active.addAllSkippedVolumes(toStorage(skippedVolumes));
        }
        if (null != sourceCartridgeUuid) {
            active.setSourceCartridgeUuid(sourceCartridgeUuid);
        }
        // Building on toStorageNoIntermediate's builder keeps the two methods in agreement on the
        // part that outlasts the run.
        return toStorageNoIntermediate().setReverseConnectMode(useReverseConnection).setActive(active);
    }

    /**
     * The state without the run in progress: the disks and recovery point of the run before.
     */
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate() {
        // allowRetainCompression and the previous run's disks go on the outer message, outside the
        // active part.
        StoredStateProtocol.ExecutionState.Builder state = StoredStateProtocol.ExecutionState.newBuilder()
                .setAllowRetainCompression(allowRetainCompression);
        for (DiskState disk : disks.values()) {
            state.addDisks(disk.toStorage());
        }
        if (null != previousRecoveryPoint) {
            state.setPreviousRecoveryPoint(previousRecoveryPoint);
        }
        return state;
    }

    /**
     * Fills the given state and adds disks to its existing map without clearing it, so a state
     * that already holds disks ends up with both sets, the stored ones replacing any with the same
     * uuid.
     */
    public static ExecutionState fromStorage(final ExecutionState state, final StoredStateProtocol.ExecutionState storage) {
        state.setReverseConnect(storage.getReverseConnectMode());
        state.setAllowRetainCompression(storage.getAllowRetainCompression());
        for (StoredStateProtocol.DiskState disk : storage.getDisksList()) {
            state.addDiskState(DiskState.fromStorage(new DiskState(), disk));
        }
        if (storage.hasPreviousRecoveryPoint()) {
            state.setPreviousRecoveryPoint(storage.getPreviousRecoveryPoint());
        }
        if (storage.hasActive()) {
            StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();
            state.setStep(active.getStep());
            state.isFirstRun = active.getFirstRun();
            state.isMappingCompleted = active.getMappingCompleted();
            state.setRemoteCallIndex(active.getRemoteCallIndex());
            state.setAllowHotAdd(active.getAllowHotAdd());
            // An absent point is set to null, which clears any value the state held before.
            state.setRecoveryPoint(active.hasRecoveryPoint() ? active.getRecoveryPoint() : null);
            state.setRollbackPoint(active.hasRollbackPoint() ? active.getRollbackPoint() : null);
            for (StoredStateProtocol.DiskState disk : active.getCurrentDisksList()) {
                state.addCurrentDisk(DiskState.fromStorage(new DiskState(), disk));
            }
            state.setSnapshots(fromStorage(active.getSnapshotsList()));
            state.setSkippedVolumes(fromStorage(active.getSkippedVolumesList()));
            // Like the recovery points, an absent cartridge uuid clears the field rather than
            // keeping an earlier value.
            state.setSourceCartridgeUuid(active.hasSourceCartridgeUuid() ? active.getSourceCartridgeUuid() : null);
        }
        return state;
    }

    /**
     * The stored form of a list of snapshot or volume names.
     */
    protected static List<String> toStorage(final List<String> names) {
        // Returns the same list without copying it.
        return names;
    }

    /**
     * A list of snapshot or volume names read from storage, which the state may change.
     */
    protected static List<String> fromStorage(final List<String> names) {
        // The copy is needed because the lists that generated protobuf messages return cannot be
        // modified.
        return new ArrayList<>(names);
    }
}
