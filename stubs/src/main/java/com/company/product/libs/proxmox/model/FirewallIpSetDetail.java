// Stand-in for the Proxmox VE API client library: one entry of a firewall IP set.
package com.company.product.libs.proxmox.model;

public class FirewallIpSetDetail {

    private String cidr;
    private String comment;
    private Integer nomatch;

    public String getCidr() {
        return cidr;
    }
}
