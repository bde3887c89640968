// Stand-in for the Proxmox VE API client library: one NIC of a VM, read from its "netN" config value.
package com.company.product.libs.proxmox.model;

import com.google.gson.annotations.SerializedName;

/**
 * The uuid is the leading "model=MAC" token of the value.
 */
public class VirtualNic {

    private String name;
    private String uuid;
    private String model;
    private String mac;
    private String bridge;
    private String firewall;
    private String rate;
    private String tag;
    private String mtu;
    private String queues;
    @SerializedName("link_down")
    private String linkDown;

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getModel() {
        return model;
    }

    public String getMac() {
        return mac;
    }

    public String getBridge() {
        return bridge;
    }

    public String getFirewall() {
        return firewall;
    }

    public String getRate() {
        return rate;
    }

    public String getTag() {
        return tag;
    }

    public String getMtu() {
        return mtu;
    }

    public String getQueues() {
        return queues;
    }

    public String getLinkDown() {
        return linkDown;
    }
}
