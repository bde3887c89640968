/*
 * Holds one disk or folder of a physical host for a run and converts it to and from the
 * StoredStateProtocol.DiskState message. toStorage writes only the fields that are not null, and
 * fromStorage turns absent fields back into null, so a saved and reloaded disk keeps its nulls.
 * Setters return this so that calls can be chained.
 */
package com.ralvidex.nbr.controller.physical.state;

/**
 * The state of one disk or folder of a physical host in a run: where its data is read on the
 * source and written on the target.
 */
public class DiskState extends com.ralvidex.nbr.controller.state.DiskState {

    /**
     * The uuid is the key under which ExecutionState files this disk, so it should be set before
     * the disk is added there.
     */
    private String uuid;
    private String label;
    private String sourceBase;
    private String sourceCurrent;
    private String targetBase;

    public String getUuid() {
        return uuid;
    }

    public DiskState setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public DiskState setLabel(final String label) {
        this.label = label;
        return this;
    }

    public DiskState setSourceBase(final String sourceBase) {
        this.sourceBase = sourceBase;
        return this;
    }

    public DiskState setSourceCurrent(final String sourceCurrent) {
        this.sourceCurrent = sourceCurrent;
        return this;
    }

    /**
     * Writes the superclass's shouldSkip flag, which toStorage always stores, unlike the optional
     * fields.
     */
    public DiskState setShouldSkip(final boolean shouldSkip) {
        this.shouldSkip = shouldSkip;
        return this;
    }

    public String getTargetBase() {
        return targetBase;
    }

    public DiskState setTargetBase(final String targetBase) {
        this.targetBase = targetBase;
        return this;
    }

    public StoredStateProtocol.DiskState toStorage() {
        // shouldSkip is set unconditionally, so every stored disk carries it, and an unset flag
        // reads back as false.
        StoredStateProtocol.DiskState.Builder storage = StoredStateProtocol.DiskState.newBuilder().setShouldSkip(shouldSkip);
        // Each optional field is set only when it is not null, because protobuf builder setters
        // throw on null.
        if (null != uuid) {
            storage.setUuid(uuid);
        }
        if (null != label) {
            storage.setLabel(label);
        }
        if (null != sourceBase) {
            storage.setSourceBase(sourceBase);
        }
        if (null != sourceCurrent) {
            storage.setSourceCurrent(sourceCurrent);
        }
        if (null != targetBase) {
            storage.setTargetBase(targetBase);
        }
        if (null != baseId) {
            storage.setBaseId(baseId);
        }
        if (null != baseAction) {
            // baseAction is stored by its enum constant name and read back with valueOf, so
            // renaming a DiffBaseAction constant makes earlier stored names throw
            // IllegalArgumentException.
            storage.setBaseAction(baseAction.name());
        }
        return storage.build();
    }

    /**
     * Fills the passed instance instead of creating one and overwrites every field, so no earlier
     * value survives.
     */
    public static DiskState fromStorage(final DiskState disk, final StoredStateProtocol.DiskState storage) {
        disk.uuid = storage.hasUuid() ? storage.getUuid() : null;
        disk.label = storage.hasLabel() ? storage.getLabel() : null;
        disk.sourceBase = storage.hasSourceBase() ? storage.getSourceBase() : null;
        disk.sourceCurrent = storage.hasSourceCurrent() ? storage.getSourceCurrent() : null;
        disk.targetBase = storage.hasTargetBase() ? storage.getTargetBase() : null;
        disk.baseId = storage.hasBaseId() ? storage.getBaseId() : null;
        disk.baseAction = storage.hasBaseAction() ? DiffBaseAction.valueOf(storage.getBaseAction()) : null;
        disk.shouldSkip = storage.getShouldSkip();
        return disk;
    }
}
