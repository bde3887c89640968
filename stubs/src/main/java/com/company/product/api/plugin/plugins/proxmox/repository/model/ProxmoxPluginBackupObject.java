// Stand-in for the product's Proxmox VE backup object model.
package com.company.product.api.plugin.plugins.proxmox.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class ProxmoxPluginBackupObject extends AbstractPluginBackupObject<ProxmoxPluginSavepoint> {
}
