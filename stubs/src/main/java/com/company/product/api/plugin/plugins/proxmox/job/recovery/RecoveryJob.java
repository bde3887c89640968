// Stand-in for the product's Proxmox recovery job settings: the node that gets the recovered VM, whether to power it
// on, and whether the backed-up VM was a template.
package com.company.product.api.plugin.plugins.proxmox.job.recovery;

import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;

public abstract class RecoveryJob {

    private final ProxmoxHypervisorHostInfo targetHostInfo;
    private final boolean powerVmOn;
    private final boolean sourceVmTemplate;

    protected RecoveryJob(ProxmoxHypervisorHostInfo targetHostInfo, boolean powerVmOn, boolean sourceVmTemplate) {
        this.targetHostInfo = targetHostInfo;
        this.powerVmOn = powerVmOn;
        this.sourceVmTemplate = sourceVmTemplate;
    }

    public ProxmoxHypervisorHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public boolean isPowerVmOn() {
        return powerVmOn;
    }

    public boolean isSourceVmTemplate() {
        return sourceVmTemplate;
    }
}
