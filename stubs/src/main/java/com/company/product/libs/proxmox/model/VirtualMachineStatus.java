// Stand-in for the Proxmox VE API client library: the current runtime status of a VM.
package com.company.product.libs.proxmox.model;

public class VirtualMachineStatus {

    private final String status;

    public VirtualMachineStatus(String status) {
        this.status = status;
    }

    /**
     * "running" or "stopped".
     */
    public String getStatus() {
        return status;
    }
}
