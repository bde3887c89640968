// Stand-in for the Proxmox VE API client library: the release ("9.1") and full version ("9.1.2") of a Proxmox VE host.
package com.company.product.libs.proxmox.model;

public class ProxmoxVersion {

    private final String release;
    private final String version;

    public ProxmoxVersion(String release, String version) {
        this.release = release;
        this.version = version;
    }

    public String getRelease() {
        return release;
    }

    public String getVersion() {
        return version;
    }
}
