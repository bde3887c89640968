package com.ralvidex.nbr.controller.physical.job;

import org.joda.time.DateTime;

import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.plugins.physical.job.FileLevelBackupJob;
import com.company.product.api.plugin.plugins.physical.model.PhysicalMachine;
import com.ralvidex.nbr.controller.job.JobTicket;

/**
 * The ticket of a physical host's job: the host, what the transporter collected about it, and the
 * folders a file-level backup reads.
 */
public class PhysicalJobTicket extends JobTicket {

    private PhysicalMachine sourcePm;
    private FileLevelBackupJob fileLevelBackupJob;
    private CollectHostInfoResponse hostInfo;
    private byte[] sourceVmMetadata;
    private DateTime timestamp;

    public PhysicalMachine getSourcePm() {
        return sourcePm;
    }

    public PhysicalJobTicket setSourcePm(final PhysicalMachine sourcePm) {
        this.sourcePm = sourcePm;
        return this;
    }

    public FileLevelBackupJob getFileLevelBackupJob() {
        return fileLevelBackupJob;
    }

    public PhysicalJobTicket setFileLevelBackupJob(final FileLevelBackupJob fileLevelBackupJob) {
        this.fileLevelBackupJob = fileLevelBackupJob;
        return this;
    }

    public CollectHostInfoResponse getHostInfo() {
        return hostInfo;
    }

    public PhysicalJobTicket setHostInfo(final CollectHostInfoResponse hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    /**
     * What the product keeps about the source with its backup; null when nothing.
     */
    public byte[] getSourceVmMetadata() {
        return sourceVmMetadata;
    }

    public PhysicalJobTicket setSourceVmMetadata(final byte[] sourceVmMetadata) {
        this.sourceVmMetadata = sourceVmMetadata;
        return this;
    }

    /**
     * When this run started.
     */
    public DateTime getTimestamp() {
        return timestamp;
    }

    public PhysicalJobTicket setTimestamp(final DateTime timestamp) {
        this.timestamp = timestamp;
        return this;
    }
}
