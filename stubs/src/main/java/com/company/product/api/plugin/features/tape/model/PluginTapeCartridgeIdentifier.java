// Stand-in for the product's tape cartridge identity: the cartridge's uuid and the uuid of the cartridge it continues.
package com.company.product.api.plugin.features.tape.model;

public class PluginTapeCartridgeIdentifier {

    private String uuid;
    private String previousUuid;

    public String getUuid() { return uuid; }
    public PluginTapeCartridgeIdentifier setUuid(final String uuid) { this.uuid = uuid; return this; }

    public String getPreviousUuid() { return previousUuid; }
    public PluginTapeCartridgeIdentifier setPreviousUuid(final String previousUuid) { this.previousUuid = previousUuid; return this; }
}
