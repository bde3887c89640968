// Stand-in for the product's tape cartridge model: what a tape holds and whether it can be written.
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;

public class PluginTapeCartridge {

    private TapeConstants.TAPE_CARTRIDGE_CONTENT content;
    private TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE accessType;
    private PluginTapeCartridgeIdentifier identifier;
    private TapeConstants.IDENTITY_READ_OUTCOME identityReadOutcome;
    private TapeConstants.SUPPORTED_CONTENT_STATE supportedState;

    public String getUuid() { return identifier == null ? null : identifier.getUuid(); }

    public PluginTapeCartridge setContent(final TapeConstants.TAPE_CARTRIDGE_CONTENT content) { this.content = content; return this; }

    public TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE getAccessType() { return accessType; }
    public PluginTapeCartridge setAccessType(final TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE accessType) { this.accessType = accessType; return this; }

    public PluginTapeCartridgeIdentifier getIdentifier() { return identifier; }
    public PluginTapeCartridge setIdentifier(final PluginTapeCartridgeIdentifier identifier) { this.identifier = identifier; return this; }

    public TapeConstants.IDENTITY_READ_OUTCOME getIdentityReadOutcome() { return identityReadOutcome; }
    public PluginTapeCartridge setIdentityReadOutcome(final TapeConstants.IDENTITY_READ_OUTCOME outcome) { this.identityReadOutcome = outcome; return this; }

    public TapeConstants.SUPPORTED_CONTENT_STATE getSupportedState() { return supportedState; }
    public PluginTapeCartridge setSupportedState(final TapeConstants.SUPPORTED_CONTENT_STATE state) { this.supportedState = state; return this; }
}
