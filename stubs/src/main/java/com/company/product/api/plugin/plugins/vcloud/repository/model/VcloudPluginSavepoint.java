// Stand-in for the product's vCloud savepoint model.
package com.company.product.api.plugin.plugins.vcloud.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginVmSavepoint;

public class VcloudPluginSavepoint extends AbstractPluginVmSavepoint<VcloudPluginSavepoint> {
}
