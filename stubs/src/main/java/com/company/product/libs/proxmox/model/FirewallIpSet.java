// Stand-in for the Proxmox VE API client library: one firewall IP set of a VM; its detail is the JSON text of its entries.
package com.company.product.libs.proxmox.model;

public class FirewallIpSet {

    private String name;
    private String comment;
    private String detail;

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }
}
