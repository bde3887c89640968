// Stand-in for the product's Proxmox replication job settings: the source node and how the job locks its VMs.
package com.company.product.api.plugin.plugins.proxmox.job.replication;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;

public class VmReplicationJobImpl {

    private final JobConstants.PROXMOX_API_BEHAVIOR apiBehavior;
    private final ProxmoxHypervisorHostInfo sourceHostInfo;

    public VmReplicationJobImpl(JobConstants.PROXMOX_API_BEHAVIOR apiBehavior, ProxmoxHypervisorHostInfo sourceHostInfo) {
        this.apiBehavior = apiBehavior;
        this.sourceHostInfo = sourceHostInfo;
    }

    public JobConstants.PROXMOX_API_BEHAVIOR getApiBehavior() {
        return apiBehavior;
    }

    public ProxmoxHypervisorHostInfo getSourceHostInfo() {
        return sourceHostInfo;
    }
}
