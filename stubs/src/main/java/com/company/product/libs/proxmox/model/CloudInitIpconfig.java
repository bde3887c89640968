// Stand-in for the Proxmox VE API client library: one cloud-init "ipconfigN" value of a VM.
package com.company.product.libs.proxmox.model;

public class CloudInitIpconfig {

    private int num;
    private String ip;
    private String gw;
    private String ip6;
    private String gw6;

    public int getNum() {
        return num;
    }

    public String getIp() {
        return ip;
    }

    public String getGw() {
        return gw;
    }

    public String getIp6() {
        return ip6;
    }

    public String getGw6() {
        return gw6;
    }
}
