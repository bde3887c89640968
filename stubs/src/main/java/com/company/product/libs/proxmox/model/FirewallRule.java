// Stand-in for the Proxmox VE API client library: one firewall rule of a VM; pos is its place in the rule list.
package com.company.product.libs.proxmox.model;

public class FirewallRule {

    private Integer pos;
    private String type;
    private String action;
    private Integer enable;
    private String source;
    private String dest;
    private String proto;
    private String dport;
    private String sport;
    private String macro;
    private String iface;
    private String log;
    private String comment;

    public Integer getPos() {
        return pos;
    }
}
