// Stand-in for the product's Proxmox plugin model: a Proxmox VE node and how to reach its host over SSH.
package com.company.product.api.plugin.plugins.proxmox.common;

public class ProxmoxHypervisorHostInfo {

    private final String nodeId;
    private final String host;
    private final int sshPort;
    private final String username;
    private final String password;

    public ProxmoxHypervisorHostInfo(String nodeId, String host, int sshPort, String username, String password) {
        this.nodeId = nodeId;
        this.host = host;
        this.sshPort = sshPort;
        this.username = username;
        this.password = password;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getHost() {
        return host;
    }

    public int getSshPort() {
        return sshPort;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
