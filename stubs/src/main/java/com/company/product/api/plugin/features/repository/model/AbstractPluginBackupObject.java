// Stand-in for the product's backup object model: one backup in a repository and its savepoints.
package com.company.product.api.plugin.features.repository.model;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public abstract class AbstractPluginBackupObject<S extends AbstractPluginSavepoint<S>> {

    public enum SOURCE_TYPE {
        VM_BACKUP, VCLOUD_VAPP, VCLOUD_VM, OUTLOOK_USER, OUTLOOK_OTHER, O365_GROUP, SHARE_POINT_PERSONAL,
        SHARE_POINT, SHARE_POINT_GROUP, ONE_DRIVE, O365_TEAMS, FILE_LEVEL, SELF_BACKUP
    }

    private List<S> savepoints = new ArrayList<>();
    private SOURCE_TYPE sourceType;
    private String uuid;
    private DateTime lastUpdated;
    private long consumedSize;

    public List<S> getSavepoints() { return savepoints; }
    public AbstractPluginBackupObject<S> setSavepoints(final List<S> savepoints) { this.savepoints = savepoints; return this; }

    public AbstractPluginBackupObject<S> setSourceType(final SOURCE_TYPE sourceType) { this.sourceType = sourceType; return this; }

    public AbstractPluginBackupObject<S> setUuid(final String uuid) { this.uuid = uuid; return this; }

    public AbstractPluginBackupObject<S> setLastUpdated(final DateTime lastUpdated) { this.lastUpdated = lastUpdated; return this; }

    public long getConsumedSize() { return consumedSize; }
    public AbstractPluginBackupObject<S> setConsumedSize(final long consumedSize) { this.consumedSize = consumedSize; return this; }
}
