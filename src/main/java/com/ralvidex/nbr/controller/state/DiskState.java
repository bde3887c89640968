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

    protected boolean shouldSkip;

    public String getBaseId() {
        return baseId;
    }

    /**
     * True when the run leaves the disk out.
     */
    public boolean shouldSkip() {
        return shouldSkip;
    }
}
