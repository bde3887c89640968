// Shadow of yavijava 6.0.05's class of this name (same fields and accessors), adding
// the encryption key id (keyId, a vSphere 6.5 property).
package com.vmware.vim25;

/**
 * Stores a sparse disk backing in public fields with plain getters and unchecked setters. Unset
 * Boolean, Integer and reference fields read as null, and parent may chain to another backing of
 * this class.
 */
public class VirtualDiskSeSparseBackingInfo extends VirtualDeviceFileBackingInfo {
    public String diskMode;
    public Boolean writeThrough;
    public String uuid;
    public String contentId;
    public String changeId;
    public VirtualDiskSeSparseBackingInfo parent;
    public String deltaDiskFormat;
    public Boolean digestEnabled;
    public Integer grainSize;
    public CryptoKeyId keyId;

    public String getDiskMode() {
        return diskMode;
    }

    public Boolean getWriteThrough() {
        return writeThrough;
    }

    public String getUuid() {
        return uuid;
    }

    public String getContentId() {
        return contentId;
    }

    public String getChangeId() {
        return changeId;
    }

    public VirtualDiskSeSparseBackingInfo getParent() {
        return parent;
    }

    public String getDeltaDiskFormat() {
        return deltaDiskFormat;
    }

    public Boolean getDigestEnabled() {
        return digestEnabled;
    }

    public Integer getGrainSize() {
        return grainSize;
    }

    public void setDiskMode(String diskMode) {
        this.diskMode = diskMode;
    }

    public void setWriteThrough(Boolean writeThrough) {
        this.writeThrough = writeThrough;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setChangeId(String changeId) {
        this.changeId = changeId;
    }

    public void setParent(VirtualDiskSeSparseBackingInfo parent) {
        this.parent = parent;
    }

    public void setDeltaDiskFormat(String deltaDiskFormat) {
        this.deltaDiskFormat = deltaDiskFormat;
    }

    public void setDigestEnabled(Boolean digestEnabled) {
        this.digestEnabled = digestEnabled;
    }

    public void setGrainSize(Integer grainSize) {
        this.grainSize = grainSize;
    }

    public CryptoKeyId getKeyId() {
        return keyId;
    }

    public void setKeyId(CryptoKeyId keyId) {
        this.keyId = keyId;
    }
}
