// Stand-in for the Proxmox VE API client library: one QEMU machine type.
package com.company.product.libs.proxmox.model;

public class MachineType {

    private final String id;

    public MachineType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
