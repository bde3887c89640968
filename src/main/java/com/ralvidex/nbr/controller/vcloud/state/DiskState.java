/*
 * A mutable holder for one disk's values within a run, filled in by chained calls, since every
 * setter returns the same instance. Nothing is checked, copied or derived here: each field stays
 * null, or zero for the device key and capacity, until a caller sets it, and a later call to the
 * same setter simply overwrites the earlier value.
 */
package com.ralvidex.nbr.controller.vcloud.state;

/**
 * The state of one vCenter disk in a run, keyed by its label: the stable uuid, the source disk's
 * current and base files, its device key, CBT change id, base-file uuid and capacity in bytes.
 */
public class DiskState {

    private String uuid;
    private String sourceCurrent;
    private String sourceBase;
    private String label;
    /**
     * Zero until set, so nothing here tells an unset key from a real key of zero.
     */
    private int deviceKey;
    private String changeId;
    private String sourceDiskUuid;
    /**
     * Kept as a long because a byte count quickly passes the int range: a 4 GiB disk is 4294967296
     * bytes.
     */
    private long capacity;

    public String getUuid() {
        return uuid;
    }

    public DiskState setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getSourceCurrent() {
        return sourceCurrent;
    }

    public DiskState setSourceCurrent(final String sourceCurrent) {
        this.sourceCurrent = sourceCurrent;
        return this;
    }

    public String getSourceBase() {
        return sourceBase;
    }

    public DiskState setSourceBase(final String sourceBase) {
        this.sourceBase = sourceBase;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public DiskState setLabel(final String label) {
        this.label = label;
        return this;
    }

    public int getDeviceKey() {
        return deviceKey;
    }

    public DiskState setDeviceKey(final int deviceKey) {
        this.deviceKey = deviceKey;
        return this;
    }

    public String getChangeId() {
        return changeId;
    }

    public DiskState setChangeId(final String changeId) {
        this.changeId = changeId;
        return this;
    }

    public String getSourceDiskUuid() {
        return sourceDiskUuid;
    }

    public DiskState setSourceDiskUuid(final String sourceDiskUuid) {
        this.sourceDiskUuid = sourceDiskUuid;
        return this;
    }

    public long getCapacity() {
        return capacity;
    }

    public DiskState setCapacity(final long capacity) {
        this.capacity = capacity;
        return this;
    }
}
