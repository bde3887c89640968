// Stand-in for the product's file-level savepoint model: the host folders backed up at one point.
package com.company.product.api.plugin.plugins.physical.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

public class FileLevelPluginSavepoint extends AbstractPluginSavepoint<FileLevelPluginSavepoint> {

    private long sourcesSize;
    private long sourcesSizeDelta;
    private String os;

    public FileLevelPluginSavepoint setSourcesSize(final long size) { this.sourcesSize = size; return this; }
    public FileLevelPluginSavepoint setSourcesSizeDelta(final long delta) { this.sourcesSizeDelta = delta; return this; }
    public FileLevelPluginSavepoint setOs(final String os) { this.os = os; return this; }
}
