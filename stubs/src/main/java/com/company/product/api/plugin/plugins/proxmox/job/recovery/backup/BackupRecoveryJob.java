// Stand-in for the product's Proxmox job settings: a recovery of a VM from a backup in a repository.
package com.company.product.api.plugin.plugins.proxmox.job.recovery.backup;

import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.RecoveryJob;

public class BackupRecoveryJob extends RecoveryJob {

    public BackupRecoveryJob(ProxmoxHypervisorHostInfo targetHostInfo, boolean powerVmOn, boolean sourceVmTemplate) {
        super(targetHostInfo, powerVmOn, sourceVmTemplate);
    }
}
