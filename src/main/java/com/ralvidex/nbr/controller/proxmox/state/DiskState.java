package com.ralvidex.nbr.controller.proxmox.state;

/**
 * The state of one Proxmox VM disk in a run: where the data mover reads it, its size, how it is
 * attached and the dirty bitmaps and overlay file of its changed-block tracking.
 */
public class DiskState extends com.ralvidex.nbr.controller.state.DiskState {

    private String uuid;
    private String driveLabel;
    private String sourceDiskUuid;
    private String label;
    private String sourceBase;
    private String sourceCurrent;
    private long capacity;
    private boolean shouldMountNbd;
    private boolean supportCbt;
    private String dirtyBitmapName;
    private String previousDirtyBitmapName;
    private String overlayFilePath;

    public String getUuid() {
        return uuid;
    }

    public DiskState setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * The QEMU drive id, such as "drive-scsi0".
     */
    public String getDriveLabel() {
        return driveLabel;
    }

    public DiskState setDriveLabel(String driveLabel) {
        this.driveLabel = driveLabel;
        return this;
    }

    /**
     * The Proxmox volume id of the disk.
     */
    public String getSourceDiskUuid() {
        return sourceDiskUuid;
    }

    public DiskState setSourceDiskUuid(String sourceDiskUuid) {
        this.sourceDiskUuid = sourceDiskUuid;
        return this;
    }

    /**
     * The disk's config key, such as "scsi0".
     */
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

    /**
     * In bytes.
     */
    public long getCapacity() {
        return capacity;
    }

    public DiskState setCapacity(long capacity) {
        this.capacity = capacity;
        return this;
    }

    public boolean shouldMountNbd() {
        return shouldMountNbd;
    }

    public DiskState setShouldMountNbd(boolean shouldMountNbd) {
        this.shouldMountNbd = shouldMountNbd;
        return this;
    }

    public boolean isSupportCbt() {
        return supportCbt;
    }

    public DiskState setSupportCbt(boolean supportCbt) {
        this.supportCbt = supportCbt;
        return this;
    }

    /**
     * The dirty bitmap made in this run.
     */
    public String getDirtyBitmapName() {
        return dirtyBitmapName;
    }

    public DiskState setDirtyBitmapName(String dirtyBitmapName) {
        this.dirtyBitmapName = dirtyBitmapName;
        return this;
    }

    /**
     * The dirty bitmap kept from the last good run; the next run starts its changes from it.
     */
    public String getPreviousDirtyBitmapName() {
        return previousDirtyBitmapName;
    }

    public DiskState setPreviousDirtyBitmapName(String previousDirtyBitmapName) {
        this.previousDirtyBitmapName = previousDirtyBitmapName;
        return this;
    }

    public String getOverlayFilePath() {
        return overlayFilePath;
    }

    public DiskState setOverlayFilePath(String overlayFilePath) {
        this.overlayFilePath = overlayFilePath;
        return this;
    }
}
