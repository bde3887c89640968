// Stand-in for the product's Proxmox VE savepoint model.
package com.company.product.api.plugin.plugins.proxmox.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginVmSavepoint;

public class ProxmoxPluginSavepoint extends AbstractPluginVmSavepoint<ProxmoxPluginSavepoint> {
}
