// Stand-in for the product's file-level backup object model.
package com.company.product.api.plugin.plugins.physical.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class FileLevelPluginBackupObject extends AbstractPluginBackupObject<FileLevelPluginSavepoint> {
}
