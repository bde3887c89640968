package com.ralvidex.nbr.controller.nutanix.state;

/**
 * The source state of one Nutanix disk in a run: the vmdisk it comes from, its label ("bus.index"),
 * the snapshot's base and current files and the capacity in bytes.
 */
public class DiskState {

    private String uuid;
    private String sourceDiskUuid;
    private String label;
    private String sourceBase;
    private String sourceCurrent;
    private long capacity;

    public String getUuid() {
        return uuid;
    }

    public DiskState setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getSourceDiskUuid() {
        return sourceDiskUuid;
    }

    public DiskState setSourceDiskUuid(String sourceDiskUuid) {
        this.sourceDiskUuid = sourceDiskUuid;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public DiskState setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getSourceBase() {
        return sourceBase;
    }

    public DiskState setSourceBase(String sourceBase) {
        this.sourceBase = sourceBase;
        return this;
    }

    public String getSourceCurrent() {
        return sourceCurrent;
    }

    public DiskState setSourceCurrent(String sourceCurrent) {
        this.sourceCurrent = sourceCurrent;
        return this;
    }

    public long getCapacity() {
        return capacity;
    }

    public DiskState setCapacity(long capacity) {
        this.capacity = capacity;
        return this;
    }
}
