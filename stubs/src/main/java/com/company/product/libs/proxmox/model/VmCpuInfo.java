// Stand-in for the Proxmox VE API client library: a VM's CPU type and its CPU flags, each flag as written in the config ("+md-clear").
package com.company.product.libs.proxmox.model;

import com.google.gson.annotations.SerializedName;

public class VmCpuInfo {

    private String type;
    @SerializedName("nested-virt")
    private String nestedVirt;
    @SerializedName("md-clear")
    private String mdClear;
    @SerializedName("pcid")
    private String pcId;
    @SerializedName("spec-ctrl")
    private String specCtrl;
    private String ssbd;
    private String ibpb;
    @SerializedName("virt-ssbd")
    private String virtSsbd;
    @SerializedName("amd-ssbd")
    private String amdSsbd;
    @SerializedName("amd-no-ssb")
    private String amdNoSsb;
    private String pdpe1gb;
    @SerializedName("hv-tlbflush")
    private String hvTlbFlush;
    @SerializedName("hv-evmcs")
    private String hvEvmcs;
    private String aes;

    public String getType() {
        return type;
    }

    public String getNestedVirt() {
        return nestedVirt;
    }

    public String getMdClear() {
        return mdClear;
    }

    public String getPcId() {
        return pcId;
    }

    public String getSpecCtrl() {
        return specCtrl;
    }

    public String getSsbd() {
        return ssbd;
    }

    public String getIbpb() {
        return ibpb;
    }

    public String getVirtSsbd() {
        return virtSsbd;
    }

    public String getAmdSsbd() {
        return amdSsbd;
    }

    public String getAmdNoSsb() {
        return amdNoSsb;
    }

    public String getPdpe1gb() {
        return pdpe1gb;
    }

    public String getHvTlbFlush() {
        return hvTlbFlush;
    }

    public String getHvEvmcs() {
        return hvEvmcs;
    }

    public String getAes() {
        return aes;
    }
}
