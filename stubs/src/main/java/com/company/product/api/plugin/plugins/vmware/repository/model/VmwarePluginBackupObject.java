// Stand-in for the product's VMware backup object model.
package com.company.product.api.plugin.plugins.vmware.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class VmwarePluginBackupObject extends AbstractPluginBackupObject<VmwarePluginSavepoint> {
}
