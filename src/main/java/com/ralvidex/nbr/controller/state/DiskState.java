package com.ralvidex.nbr.controller.state;

/**
 * The state of one disk or folder in a run.
 */
public class DiskState {

    /**
     * What a run does with the differential base of a disk or folder, the data that the next
     * incremental backup is compared with.
     */
    public enum DiffBaseAction {
        USE,
        REBUILD,
        DISCARD
    }

    /**
     * The id of the disk's differential base on the transporter.
     */
    protected String baseId;

    /**
     * What the run does with the base; null when it has no base.
     */
    protected DiffBaseAction baseAction;

    protected boolean shouldSkip;

    public String getBaseId() {
        return baseId;
    }

    public DiskState setBaseId(final String baseId) {
        this.baseId = baseId;
        return this;
    }

    public DiffBaseAction getBaseAction() {
        return baseAction;
    }

    public DiskState setBaseAction(final DiffBaseAction baseAction) {
        this.baseAction = baseAction;
        return this;
    }

    /**
     * True when the run leaves the disk out.
     */
    public boolean shouldSkip() {
        return shouldSkip;
    }
}
