// Stand-in for the Proxmox VE API client library: one volume listed on a storage; its size is in KiB.
package com.company.product.libs.proxmox.model;

public class StorageContent {

    private final String volid;
    private final Long size;

    public StorageContent(String volid, Long size) {
        this.volid = volid;
        this.size = size;
    }

    public String getVolid() {
        return volid;
    }

    public Long getSize() {
        return size;
    }
}
