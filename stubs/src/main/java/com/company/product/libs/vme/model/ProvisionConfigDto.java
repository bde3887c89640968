// Stand-in for the VME client library's model of an instance's provisioning config: filled from the manager's JSON.
package com.company.product.libs.vme.model;

import java.util.List;

public class ProvisionConfigDto {

    private Boolean uefi;
    private Boolean tpm;
    private Boolean secureBoot;
    private String userData;
    private String timezone;
    private Boolean nestedVirtualization;
    private Boolean disableGraphics;
    private Boolean attachVirtIODrivers;
    private String qemuArgs;
    private List<String> expose;

    public Boolean getUefi() {
        return uefi;
    }

    public Boolean getTpm() {
        return tpm;
    }

    public Boolean getSecureBoot() {
        return secureBoot;
    }

    public String getUserData() {
        return userData;
    }

    public String getTimezone() {
        return timezone;
    }

    public Boolean getNestedVirtualization() {
        return nestedVirtualization;
    }

    public Boolean getDisableGraphics() {
        return disableGraphics;
    }

    public Boolean getAttachVirtIODrivers() {
        return attachVirtIODrivers;
    }

    public String getQemuArgs() {
        return qemuArgs;
    }

    public List<String> getExpose() {
        return expose;
    }
}
