// Stand-in for the Proxmox VE API client library: names one VM on a node for a VM call.
package com.company.product.libs.proxmox.model;

public class VirtualMachineRequest {

    private final String node;
    private final String vmId;

    public VirtualMachineRequest(String node, String vmId) {
        this.node = node;
        this.vmId = vmId;
    }

    public String getNode() {
        return node;
    }

    public String getVmId() {
        return vmId;
    }
}
