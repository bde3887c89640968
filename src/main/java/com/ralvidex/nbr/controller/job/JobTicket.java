package com.ralvidex.nbr.controller.job;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;

/**
 * What a job hands to each of its actions: the job's identity and stop token, where events go,
 * the transporters on the source and target side, and the target repository and backup.
 */
public abstract class JobTicket {

    private String uuid;
    private PluginEventListener event;
    private IStopToken stopToken;
    private Transporter sourceTransporter;
    private Transporter targetTransporter;
    private PluginBackupDataStorage targetRepository;
    private String targetBackup;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode = JobConstants.DIFF_TRACKING_MODE.NONE;
    private boolean fullWithActiveBackup;

    public String getUuid() {
        return uuid;
    }

    public JobTicket setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * Creates the job's notification events.
     */
    public PluginEventListener getEvent() {
        return event;
    }

    public JobTicket setEvent(final PluginEventListener event) {
        this.event = event;
        return this;
    }

    public IStopToken getStopToken() {
        return stopToken;
    }

    public JobTicket setStopToken(final IStopToken stopToken) {
        this.stopToken = stopToken;
        return this;
    }

    public Transporter getSourceTransporter() {
        return sourceTransporter;
    }

    public JobTicket setSourceTransporter(final Transporter sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public Transporter getTargetTransporter() {
        return targetTransporter;
    }

    public JobTicket setTargetTransporter(final Transporter targetTransporter) {
        this.targetTransporter = targetTransporter;
        return this;
    }

    public PluginBackupDataStorage getTargetRepository() {
        return targetRepository;
    }

    public JobTicket setTargetRepository(final PluginBackupDataStorage targetRepository) {
        this.targetRepository = targetRepository;
        return this;
    }

    /**
     * The id of the backup this job writes or reads in the target repository.
     */
    public String getTargetBackup() {
        return targetBackup;
    }

    public JobTicket setTargetBackup(final String targetBackup) {
        this.targetBackup = targetBackup;
        return this;
    }

    /**
     * The id of the next request of this run to a transporter: the job's uuid and the state's next
     * call index.
     */
    public String getNextRequestUuid(final ExecutionState<?> state) {
        return uuid + "-" + state.nextRemoteCallIndex(); //$NON-NLS-1$
    }

    /**
     * How this job's run finds the changed data.
     */
    public JobConstants.DIFF_TRACKING_MODE changesTrackingMode(final ExecutionState<?> state) {
        return diffTrackingMode;
    }

    public JobTicket setChangesTrackingMode(final JobConstants.DIFF_TRACKING_MODE diffTrackingMode) {
        this.diffTrackingMode = diffTrackingMode;
        return this;
    }

    /**
     * True when this run reads all the source's data and writes a new full backup.
     */
    public boolean isFullWithActiveBackup() {
        return fullWithActiveBackup;
    }

    public JobTicket setFullWithActiveBackup(final boolean fullWithActiveBackup) {
        this.fullWithActiveBackup = fullWithActiveBackup;
        return this;
    }
}
