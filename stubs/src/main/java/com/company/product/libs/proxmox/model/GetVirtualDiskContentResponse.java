// Stand-in for the Proxmox VE API client library: one volume of a storage, or null when the storage holds no such volume.
package com.company.product.libs.proxmox.model;

public class GetVirtualDiskContentResponse {

    private final VirtualDiskContent disk;

    public GetVirtualDiskContentResponse(VirtualDiskContent disk) {
        this.disk = disk;
    }

    public VirtualDiskContent getDisk() {
        return disk;
    }
}
