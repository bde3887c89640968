// Stand-in for the product's Proxmox backup job settings: how the job locks the VMs it backs up.
package com.company.product.api.plugin.plugins.proxmox.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;

public class VmBackupJobImpl {

    private final JobConstants.PROXMOX_API_BEHAVIOR apiBehavior;

    public VmBackupJobImpl(JobConstants.PROXMOX_API_BEHAVIOR apiBehavior) {
        this.apiBehavior = apiBehavior;
    }

    public JobConstants.PROXMOX_API_BEHAVIOR getApiBehavior() {
        return apiBehavior;
    }
}
