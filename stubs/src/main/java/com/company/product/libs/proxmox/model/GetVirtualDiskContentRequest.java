// Stand-in for the Proxmox VE API client library: a request for one volume of a storage.
package com.company.product.libs.proxmox.model;

public class GetVirtualDiskContentRequest {

    private final String node;
    private final String storage;
    private final String volume;

    public GetVirtualDiskContentRequest(String node, String storage, String volume) {
        this.node = node;
        this.storage = storage;
        this.volume = volume;
    }

    public String getNode() {
        return node;
    }

    public String getStorage() {
        return storage;
    }

    public String getVolume() {
        return volume;
    }
}
