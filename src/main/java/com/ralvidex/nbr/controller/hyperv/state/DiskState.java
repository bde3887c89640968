package com.ralvidex.nbr.controller.hyperv.state;

/**
 * What a Hyper-V job keeps of one labelled source disk between runs: its own UUID, the virtual
 * disk ID and path of the base of its chain, the snapshot's current file and the capacity.
 */
public class DiskState {

    private String uuid;
    private String sourceDiskUuid;
    private String sourceBase;
    private String sourceCurrent;
    private String label;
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

    public String getLabel() {
        return label;
    }

    public DiskState setLabel(String label) {
        this.label = label;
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
