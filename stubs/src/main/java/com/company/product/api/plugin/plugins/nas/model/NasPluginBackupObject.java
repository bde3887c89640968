// Stand-in for the product's file share backup object model.
package com.company.product.api.plugin.plugins.nas.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class NasPluginBackupObject extends AbstractPluginBackupObject<NasPluginSavepoint> {
}
