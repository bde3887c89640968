// Stand-in for the product's file share savepoint model: the share folders backed up at one point.
package com.company.product.api.plugin.plugins.nas.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

public class NasPluginSavepoint extends AbstractPluginSavepoint<NasPluginSavepoint> {

    private long sourcesSize;
    private long sourcesSizeDelta;

    public NasPluginSavepoint setSourcesSize(final long size) { this.sourcesSize = size; return this; }
    public NasPluginSavepoint setSourcesSizeDelta(final long delta) { this.sourcesSizeDelta = delta; return this; }
}
