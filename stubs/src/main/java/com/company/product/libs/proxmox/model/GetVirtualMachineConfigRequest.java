// Stand-in for the Proxmox VE API client library: a request for the configuration of one VM on a node.
package com.company.product.libs.proxmox.model;

public class GetVirtualMachineConfigRequest {

    private final String node;
    private final Long vmId;

    public GetVirtualMachineConfigRequest(String node, Long vmId) {
        this.node = node;
        this.vmId = vmId;
    }

    public String getNode() {
        return node;
    }

    public Long getVmId() {
        return vmId;
    }
}
