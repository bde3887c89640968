// Stand-in for the product's savepoint model: what every recovery point of a backup holds. The
// setters return the concrete savepoint type, so base and platform setters chain in any order.
package com.company.product.api.plugin.features.repository.model;

import org.joda.time.DateTime;

import com.company.product.api.plugin.features.repository.RepositoryConstants;

public abstract class AbstractPluginSavepoint<T extends AbstractPluginSavepoint<T>> {

    private String uuid;
    private String name;
    private DateTime created;
    private long consumedSize;
    private DateTime retainUntilDate;
    private boolean last;
    private Integer blockSize;
    private RepositoryConstants.SAVEPOINT_QUALITY quality;
    private RepositoryConstants.SAVEPOINT_TYPE type;
    private String internalSavepointIdentifier;
    private String previousSavepointUuid;
    private byte[] sourceItemMetadata;

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public String getUuid() { return uuid; }
    public T setUuid(final String uuid) { this.uuid = uuid; return self(); }

    public T setName(final String name) { this.name = name; return self(); }

    public T setCreated(final DateTime created) { this.created = created; return self(); }

    public long getConsumedSize() { return consumedSize; }
    public T setConsumedSize(final long consumedSize) { this.consumedSize = consumedSize; return self(); }

    public T setRetainUntilDate(final DateTime retainUntilDate) { this.retainUntilDate = retainUntilDate; return self(); }

    public boolean isLast() { return last; }
    public T setLast(final boolean last) { this.last = last; return self(); }

    public T setBlockSize(final Integer blockSize) { this.blockSize = blockSize; return self(); }

    public RepositoryConstants.SAVEPOINT_QUALITY getQuality() { return quality; }
    public T setQuality(final RepositoryConstants.SAVEPOINT_QUALITY quality) { this.quality = quality; return self(); }

    public RepositoryConstants.SAVEPOINT_TYPE getType() { return type; }
    public T setType(final RepositoryConstants.SAVEPOINT_TYPE type) { this.type = type; return self(); }

    public String getInternalSavepointIdentifier() { return internalSavepointIdentifier; }
    public T setInternalSavepointIdentifier(final String id) { this.internalSavepointIdentifier = id; return self(); }

    public T setPreviousSavepointUuid(final String uuid) { this.previousSavepointUuid = uuid; return self(); }

    public T setSourceItemMetadata(final byte[] metadata) { this.sourceItemMetadata = metadata; return self(); }
}
