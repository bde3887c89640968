// Stand-in for the Proxmox VE API client library: one snapshot of a VM.
package com.company.product.libs.proxmox.model;

public class Snapshot {

    private final String name;

    public Snapshot(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
