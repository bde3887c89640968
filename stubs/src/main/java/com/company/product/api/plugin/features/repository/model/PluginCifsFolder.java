// Stand-in for the product's CIFS folder model: a Windows share, its credentials and mount options.
package com.company.product.api.plugin.features.repository.model;

public class PluginCifsFolder extends PluginFolder {

    private String username;
    private String password;
    private String advancedMountOptions;

    public String getUsername() { return username; }
    public PluginCifsFolder setUsername(final String username) { this.username = username; return this; }

    public String getPassword() { return password; }
    public PluginCifsFolder setPassword(final String password) { this.password = password; return this; }

    public String getAdvancedMountOptions() { return advancedMountOptions; }
    public PluginCifsFolder setAdvancedMountOptions(final String options) { this.advancedMountOptions = options; return this; }
}
