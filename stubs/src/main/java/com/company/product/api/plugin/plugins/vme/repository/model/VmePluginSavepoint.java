// Stand-in for the product's VME savepoint model.
package com.company.product.api.plugin.plugins.vme.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginVmSavepoint;

public class VmePluginSavepoint extends AbstractPluginVmSavepoint<VmePluginSavepoint> {
}
