package com.ralvidex.nbr.controller.aws.state;

/**
 * The backup state of one EC2 disk: the uuid that links it across runs, its device name as label,
 * the EBS volume it is read from and its size in bytes.
 */
public class DiskState {

    private String uuid;
    private String label;
    private String sourceBase;
    private long capacity;

    public String getUuid() {
        return uuid;
    }

    public DiskState setUuid(String uuid) {
        this.uuid = uuid;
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

    public long getCapacity() {
        return capacity;
    }

    public DiskState setCapacity(long capacity) {
        this.capacity = capacity;
        return this;
    }
}
