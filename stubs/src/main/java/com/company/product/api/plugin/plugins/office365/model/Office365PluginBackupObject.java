// Stand-in for the product's Microsoft 365 backup object model.
package com.company.product.api.plugin.plugins.office365.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class Office365PluginBackupObject extends AbstractPluginBackupObject<Office365PluginSavepoint> {
}
