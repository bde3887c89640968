// Stand-in for the Proxmox VE API client library: the firewall options of a VM.
package com.company.product.libs.proxmox.model;

import com.google.gson.annotations.SerializedName;

public class FirewallOption {

    private Integer enable;
    private Integer dhcp;
    private Integer ipfilter;
    private Integer macfilter;
    private Integer ndp;
    private Integer radv;
    @SerializedName("policy_in")
    private String policyIn;
    @SerializedName("policy_out")
    private String policyOut;
    @SerializedName("log_level_in")
    private String logLevelIn;
    @SerializedName("log_level_out")
    private String logLevelOut;
}
