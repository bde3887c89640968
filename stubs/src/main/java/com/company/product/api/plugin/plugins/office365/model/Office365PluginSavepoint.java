// Stand-in for the product's Microsoft 365 savepoint model.
package com.company.product.api.plugin.plugins.office365.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

public class Office365PluginSavepoint extends AbstractPluginSavepoint<Office365PluginSavepoint> {

    private String originalId;
    private String statistics;

    public Office365PluginSavepoint setOriginalId(final String originalId) { this.originalId = originalId; return this; }
    public Office365PluginSavepoint setStatistics(final String statistics) { this.statistics = statistics; return this; }
}
