// Stand-in for the Proxmox VE API client library: a request for the QEMU machine types a node offers.
package com.company.product.libs.proxmox.model;

public class GetMachineTypesRequest {

    private final String node;

    public GetMachineTypesRequest(String node) {
        this.node = node;
    }

    public String getNode() {
        return node;
    }
}
