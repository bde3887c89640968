package com.ralvidex.nbr.controller.proxmox.job;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.VolatileObjectListener;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.proxmox.job.replication.VmReplicationJobImpl;
import com.company.product.api.plugin.plugins.proxmox.model.ProxmoxPluginVm;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.ralvidex.nbr.controller.job.JobTicket;

/**
 * The ticket of a Proxmox job: the job's settings, the VM it works on now, the Proxmox VE clusters
 * on the source and target side, the source host's SSH access, and the watchdog that learns of
 * each volatile object the job makes.
 */
public class ProxmoxJobTicket extends JobTicket {

    private Object job;
    private ProxmoxPluginVm sourceVm;
    private String currentBackupJobSourceNodeId;
    private ProxmoxService proxmoxSource;
    private ProxmoxService proxmoxTarget;
    private ProxmoxHypervisorHostInfo proxmoxSourceHostInfo;
    private VolatileObjectListener watchdog;

    /**
     * The job's settings: a backup, replication, recovery or flash boot job.
     */
    public Object getJob() {
        return job;
    }

    public ProxmoxJobTicket setJob(final Object job) {
        this.job = job;
        return this;
    }

    public VmBackupJobImpl getBackupJob() {
        return (VmBackupJobImpl) job;
    }

    /**
     * Null when the job is not a replication job.
     */
    public VmReplicationJobImpl getReplicationJob() {
        return job instanceof VmReplicationJobImpl ? (VmReplicationJobImpl) job : null;
    }

    public BackupRecoveryJob getBackupRecoveryJob() {
        return (BackupRecoveryJob) job;
    }

    public TapeBackupRecoveryJob getTapeBackupRecoveryJob() {
        return (TapeBackupRecoveryJob) job;
    }

    public VmBootJob getBackupFlashBootJob() {
        return (VmBootJob) job;
    }

    /**
     * The VM the job works on now.
     */
    public ProxmoxPluginVm getSourceVm() {
        return sourceVm;
    }

    public ProxmoxJobTicket setSourceVm(final ProxmoxPluginVm sourceVm) {
        this.sourceVm = sourceVm;
        return this;
    }

    /**
     * The node of the VM that a backup job backs up now.
     */
    public String getCurrentBackupJobSourceNodeId() {
        return currentBackupJobSourceNodeId;
    }

    public ProxmoxJobTicket setCurrentBackupJobSourceNodeId(final String currentBackupJobSourceNodeId) {
        this.currentBackupJobSourceNodeId = currentBackupJobSourceNodeId;
        return this;
    }

    /**
     * The logged-in client of the source cluster.
     */
    public ProxmoxService getProxmoxSource() {
        return proxmoxSource;
    }

    public ProxmoxJobTicket setProxmoxSource(final ProxmoxService proxmoxSource) {
        this.proxmoxSource = proxmoxSource;
        return this;
    }

    /**
     * The logged-in client of the target cluster.
     */
    public ProxmoxService getProxmoxTarget() {
        return proxmoxTarget;
    }

    public ProxmoxJobTicket setProxmoxTarget(final ProxmoxService proxmoxTarget) {
        this.proxmoxTarget = proxmoxTarget;
        return this;
    }

    /**
     * The source node's host with its SSH port and login.
     */
    public ProxmoxHypervisorHostInfo getProxmoxSourceHostInfo() {
        return proxmoxSourceHostInfo;
    }

    public ProxmoxJobTicket setProxmoxSourceHostInfo(final ProxmoxHypervisorHostInfo proxmoxSourceHostInfo) {
        this.proxmoxSourceHostInfo = proxmoxSourceHostInfo;
        return this;
    }

    public VolatileObjectListener getWatchdog() {
        return watchdog;
    }

    public ProxmoxJobTicket setWatchdog(final VolatileObjectListener watchdog) {
        this.watchdog = watchdog;
        return this;
    }
}
