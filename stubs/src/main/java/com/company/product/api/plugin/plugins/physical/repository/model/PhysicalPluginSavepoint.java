// Stand-in for the product's physical host savepoint model.
package com.company.product.api.plugin.plugins.physical.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginVmSavepoint;

public class PhysicalPluginSavepoint extends AbstractPluginVmSavepoint<PhysicalPluginSavepoint> {

    private String biosGuid;
    private String os;

    public PhysicalPluginSavepoint setBiosGuid(final String biosGuid) { this.biosGuid = biosGuid; return this; }
    public PhysicalPluginSavepoint setOs(final String os) { this.os = os; return this; }
}
