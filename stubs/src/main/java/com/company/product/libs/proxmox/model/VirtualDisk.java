// Stand-in for the Proxmox VE API client library: one disk of a VM, read from its config value ("local-lvm:vm-100-disk-0,cache=none,size=32G").
package com.company.product.libs.proxmox.model;

import com.google.gson.annotations.SerializedName;

/**
 * The uuid is the volume id ("local-lvm:vm-100-disk-0", or "none" for an empty drive); storage is
 * the same volume id for a disk on a storage and null otherwise. The size is in KiB, originalSizeStr
 * is the size as written in the config ("32G").
 */
public class VirtualDisk {

    private String name;
    private String uuid;
    private String storage;
    private String media;
    private String format;
    @SerializedName("efitype")
    private String efiType;
    @SerializedName("pre-enrolled-keys")
    private String preEnrolledKeys;
    private String version;
    private String cache;
    private String aio;
    private String discard;
    @SerializedName("iops_rd")
    private String iopsRd;
    @SerializedName("iops_rd_max")
    private String iopsRdMax;
    @SerializedName("iops_wr")
    private String iopsWr;
    @SerializedName("iops_wr_max")
    private String iopsWrMax;
    @SerializedName("iothread")
    private String ioThread;
    @SerializedName("mbps_rd")
    private String mbpsRd;
    @SerializedName("mbps_rd_max")
    private String mbpsRdMax;
    @SerializedName("mbps_wr")
    private String mbpsWr;
    @SerializedName("mbps_wr_max")
    private String mbpsWrMax;
    private String replicate;
    private String ro;
    private String ssd;
    private String originalSizeStr;
    private Long size;
    private Long sizeInBytes;
    private boolean shouldMountNbd;
    private boolean supportCbt;

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getStorage() {
        return storage;
    }

    public String getMedia() {
        return media;
    }

    public String getFormat() {
        return format;
    }

    public String getEfiType() {
        return efiType;
    }

    public String getPreEnrolledKeys() {
        return preEnrolledKeys;
    }

    public String getVersion() {
        return version;
    }

    public String getCache() {
        return cache;
    }

    public String getAio() {
        return aio;
    }

    public String getDiscard() {
        return discard;
    }

    public String getIopsRd() {
        return iopsRd;
    }

    public String getIopsRdMax() {
        return iopsRdMax;
    }

    public String getIopsWr() {
        return iopsWr;
    }

    public String getIopsWrMax() {
        return iopsWrMax;
    }

    public String getIoThread() {
        return ioThread;
    }

    public String getMbpsRd() {
        return mbpsRd;
    }

    public String getMbpsRdMax() {
        return mbpsRdMax;
    }

    public String getMbpsWr() {
        return mbpsWr;
    }

    public String getMbpsWrMax() {
        return mbpsWrMax;
    }

    public String getReplicate() {
        return replicate;
    }

    public String getRo() {
        return ro;
    }

    public String getSsd() {
        return ssd;
    }

    public String getOriginalSizeStr() {
        return originalSizeStr;
    }

    public void setOriginalSizeStr(String originalSizeStr) {
        this.originalSizeStr = originalSizeStr;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getSizeInBytes() {
        return sizeInBytes;
    }

    public boolean isShouldMountNbd() {
        return shouldMountNbd;
    }

    public void setShouldMountNbd(boolean shouldMountNbd) {
        this.shouldMountNbd = shouldMountNbd;
    }

    public boolean isSupportCbt() {
        return supportCbt;
    }
}
