// Stand-in for the product's EC2 backup object model.
package com.company.product.api.plugin.plugins.aws.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class AwsPluginBackupObject extends AbstractPluginBackupObject<AwsPluginSavepoint> {
}
