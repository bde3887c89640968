// Stand-in for the Proxmox VE API client library: one VM known to the cluster.
package com.company.product.libs.proxmox.model;

public class VirtualMachine {

    private final Long vmId;

    public VirtualMachine(Long vmId) {
        this.vmId = vmId;
    }

    public Long getVmId() {
        return vmId;
    }
}
