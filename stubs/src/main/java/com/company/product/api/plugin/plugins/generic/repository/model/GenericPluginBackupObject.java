// Stand-in for the product's generic backup object model.
package com.company.product.api.plugin.plugins.generic.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class GenericPluginBackupObject extends AbstractPluginBackupObject<GenericPluginSavepoint> {
}
