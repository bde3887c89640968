// Stand-in for the Proxmox VE API client library: names one NIC of a VM for a remove call.
package com.company.product.libs.proxmox.model;

public class NetworkRequest {

    private String node;
    private String vmId;
    private String networkProtocol;

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    /**
     * The NIC's config key, such as "net1".
     */
    public String getNetworkProtocol() {
        return networkProtocol;
    }

    public void setNetworkProtocol(String networkProtocol) {
        this.networkProtocol = networkProtocol;
    }
}
