// Stand-in for the product's EC2 savepoint model.
package com.company.product.api.plugin.plugins.aws.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginVmSavepoint;

public class AwsPluginSavepoint extends AbstractPluginVmSavepoint<AwsPluginSavepoint> {

    private String instanceType;
    private String virtualizationType;

    public AwsPluginSavepoint setInstanceType(final String instanceType) { this.instanceType = instanceType; return this; }
    public AwsPluginSavepoint setVirtualizationType(final String type) { this.virtualizationType = type; return this; }
}
