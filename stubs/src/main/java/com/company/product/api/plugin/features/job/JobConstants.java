// Stand-in for the product's job constants: the enums of the job settings.
package com.company.product.api.plugin.features.job;

public class JobConstants {

    /**
     * How a job finds the data changed since the last run: not at all, through the hypervisor's
     * change tracking, through the product's own tracking, or through both.
     */
    public enum DIFF_TRACKING_MODE { NONE, HYPERVISOR, PROPRIETARY, DOUBLE_CHECK }

    /**
     * How a Proxmox job locks the source VM: through the Proxmox VE API, through "qm" on the host
     * over SSH, or not at all.
     */
    public enum PROXMOX_API_BEHAVIOR { NORMAL, RUN_COMMAND_VIA_SSH, SKIP }
}
