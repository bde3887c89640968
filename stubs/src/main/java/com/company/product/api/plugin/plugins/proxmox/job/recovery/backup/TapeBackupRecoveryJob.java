// Stand-in for the product's Proxmox job settings: a recovery of a VM from a backup on tape.
package com.company.product.api.plugin.plugins.proxmox.job.recovery.backup;

import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.RecoveryJob;

public class TapeBackupRecoveryJob extends RecoveryJob {

    public TapeBackupRecoveryJob(ProxmoxHypervisorHostInfo targetHostInfo, boolean powerVmOn, boolean sourceVmTemplate) {
        super(targetHostInfo, powerVmOn, sourceVmTemplate);
    }
}
