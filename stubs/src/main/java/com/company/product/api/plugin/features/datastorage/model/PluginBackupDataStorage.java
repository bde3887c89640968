// Stand-in for the product's data storage model: the common type of backup repositories and tape locations.
package com.company.product.api.plugin.features.datastorage.model;

public abstract class PluginBackupDataStorage {
}
