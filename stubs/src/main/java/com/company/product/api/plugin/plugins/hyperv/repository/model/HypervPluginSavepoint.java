// Stand-in for the product's Hyper-V savepoint model.
package com.company.product.api.plugin.plugins.hyperv.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginVmSavepoint;

public class HypervPluginSavepoint extends AbstractPluginVmSavepoint<HypervPluginSavepoint> {

    private String vmGeneration;

    public HypervPluginSavepoint setVmGeneration(final String vmGeneration) { this.vmGeneration = vmGeneration; return this; }
}
