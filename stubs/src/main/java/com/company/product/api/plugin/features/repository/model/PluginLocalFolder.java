// Stand-in for the product's local folder model: a folder on the transporter's own file system.
package com.company.product.api.plugin.features.repository.model;

public class PluginLocalFolder extends PluginFolder {
}
