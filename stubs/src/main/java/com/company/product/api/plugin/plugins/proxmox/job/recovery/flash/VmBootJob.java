// Stand-in for the product's Proxmox job settings: a flash boot, a VM run straight from its backup for a while.
package com.company.product.api.plugin.plugins.proxmox.job.recovery.flash;

import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.RecoveryJob;

public class VmBootJob extends RecoveryJob {

    public VmBootJob(ProxmoxHypervisorHostInfo targetHostInfo, boolean powerVmOn) {
        super(targetHostInfo, powerVmOn, false);
    }
}
