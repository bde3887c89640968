// Stand-in for the Proxmox VE API client library: a volume's device or file path and its size in bytes.
package com.company.product.libs.proxmox.model;

public class VirtualDiskContent {

    private final String path;
    private final Long size;

    public VirtualDiskContent(String path, Long size) {
        this.path = path;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public Long getSize() {
        return size;
    }
}
