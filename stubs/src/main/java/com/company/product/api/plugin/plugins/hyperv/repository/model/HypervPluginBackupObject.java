// Stand-in for the product's Hyper-V backup object model.
package com.company.product.api.plugin.plugins.hyperv.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class HypervPluginBackupObject extends AbstractPluginBackupObject<HypervPluginSavepoint> {
}
