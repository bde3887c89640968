// Stand-in for the product's folder model: a folder that a transporter reads from or writes to.
package com.company.product.api.plugin.features.repository.model;

public abstract class PluginFolder {

    private String path;

    public String getPath() { return path; }
    public PluginFolder setPath(final String path) { this.path = path; return this; }
}
