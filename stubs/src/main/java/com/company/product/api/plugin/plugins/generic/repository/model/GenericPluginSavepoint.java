// Stand-in for the product's generic savepoint model, used for the product's own backups.
package com.company.product.api.plugin.plugins.generic.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

public class GenericPluginSavepoint extends AbstractPluginSavepoint<GenericPluginSavepoint> {
}
