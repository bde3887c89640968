// Stand-in for the Proxmox VE API client library: a VM's configuration, typed and as the raw PVE config object.
package com.company.product.libs.proxmox.model;

import com.google.gson.JsonObject;

public class GetVirtualMachineConfigResponse {

    private final VirtualMachineConfig vmConfig;
    private final JsonObject config;

    public GetVirtualMachineConfigResponse(VirtualMachineConfig vmConfig, JsonObject config) {
        this.vmConfig = vmConfig;
        this.config = config;
    }

    public VirtualMachineConfig getVmConfig() {
        return vmConfig;
    }

    public JsonObject getConfig() {
        return config;
    }
}
