// Stand-in for the Proxmox VE API client library: one firewall alias of a VM.
package com.company.product.libs.proxmox.model;

public class FirewallAlias {

    private String name;
    private String cidr;
    private String comment;

    public String getName() {
        return name;
    }

    public String getCidr() {
        return cidr;
    }
}
