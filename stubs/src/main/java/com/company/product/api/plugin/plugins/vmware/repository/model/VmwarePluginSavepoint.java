// Stand-in for the product's VMware savepoint model.
package com.company.product.api.plugin.plugins.vmware.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginVmSavepoint;

public class VmwarePluginSavepoint extends AbstractPluginVmSavepoint<VmwarePluginSavepoint> {
}
