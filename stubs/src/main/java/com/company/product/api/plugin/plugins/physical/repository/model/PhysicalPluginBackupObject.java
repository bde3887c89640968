// Stand-in for the product's physical host backup object model.
package com.company.product.api.plugin.plugins.physical.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class PhysicalPluginBackupObject extends AbstractPluginBackupObject<PhysicalPluginSavepoint> {
}
