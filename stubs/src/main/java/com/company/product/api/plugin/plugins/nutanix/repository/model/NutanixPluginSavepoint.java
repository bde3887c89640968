// Stand-in for the product's Nutanix AHV savepoint model.
package com.company.product.api.plugin.plugins.nutanix.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginVmSavepoint;

public class NutanixPluginSavepoint extends AbstractPluginVmSavepoint<NutanixPluginSavepoint> {
}
