// Shadow of yavijava 6.0.05's class of this name (same fields and accessors), adding
// the encryption key id (keyId, a vSphere 6.5 property).
package com.vmware.vim25;

/**
 * Keeps a sparse disk backing in public fields behind plain accessors with no checks.
 * spaceUsedInKB and the other wrapper fields read null until set, and parent may chain backings.
 */
public class VirtualDiskSparseVer2BackingInfo extends VirtualDeviceFileBackingInfo {
    public String diskMode;
    public Boolean split;
    public Boolean writeThrough;
    public Long spaceUsedInKB;
    public String uuid;
    public String contentId;
    public String changeId;
    public VirtualDiskSparseVer2BackingInfo parent;
    public CryptoKeyId keyId;

    public String getDiskMode() {
        return diskMode;
    }

    public Boolean getSplit() {
        return split;
    }

    public Boolean getWriteThrough() {
        return writeThrough;
    }

    public Long getSpaceUsedInKB() {
        return spaceUsedInKB;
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

    public VirtualDiskSparseVer2BackingInfo getParent() {
        return parent;
    }

    public void setDiskMode(String diskMode) {
        this.diskMode = diskMode;
    }

    public void setSplit(Boolean split) {
        this.split = split;
    }

    public void setWriteThrough(Boolean writeThrough) {
        this.writeThrough = writeThrough;
    }

    public void setSpaceUsedInKB(Long spaceUsedInKB) {
        this.spaceUsedInKB = spaceUsedInKB;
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

    public void setParent(VirtualDiskSparseVer2BackingInfo parent) {
        this.parent = parent;
    }

    public CryptoKeyId getKeyId() {
        return keyId;
    }

    public void setKeyId(CryptoKeyId keyId) {
        this.keyId = keyId;
    }
}
