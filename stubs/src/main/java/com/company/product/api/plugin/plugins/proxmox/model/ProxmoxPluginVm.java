// Stand-in for the product's Proxmox plugin model: a VM that a job works on, by its identifier "<vmid>:<BIOS UUID>".
package com.company.product.api.plugin.plugins.proxmox.model;

public class ProxmoxPluginVm {

    private final String identifier;

    public ProxmoxPluginVm(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
