// Stand-in for the product's NFS folder model: an NFS share and its mount options.
package com.company.product.api.plugin.features.repository.model;

public class PluginNfsFolder extends PluginFolder {

    private String advancedMountOptions;

    public String getAdvancedMountOptions() { return advancedMountOptions; }
    public PluginNfsFolder setAdvancedMountOptions(final String options) { this.advancedMountOptions = options; return this; }
}
