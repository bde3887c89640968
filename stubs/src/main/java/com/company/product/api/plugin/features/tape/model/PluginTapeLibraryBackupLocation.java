// Stand-in for the product's tape library location: a library, the drive it loads into and the cartridge in use.
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.tape.TapeConstants;

public class PluginTapeLibraryBackupLocation extends PluginBackupDataStorage {

    private String library;
    private String drive;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression = TapeConstants.TAPE_CARTRIDGE_COMPRESSION.DISABLED;
    private PluginTapeCartridge cartridge;

    public String getLibrary() { return library; }
    public PluginTapeLibraryBackupLocation setLibrary(final String library) { this.library = library; return this; }

    public String getDrive() { return drive; }
    public PluginTapeLibraryBackupLocation setDrive(final String drive) { this.drive = drive; return this; }

    public TapeConstants.TAPE_CARTRIDGE_COMPRESSION getCartridgeCompression() { return cartridgeCompression; }
    public PluginTapeLibraryBackupLocation setCartridgeCompression(final TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression) { this.cartridgeCompression = compression; return this; }

    public PluginTapeCartridge getCartridge() { return cartridge; }
    public PluginTapeLibraryBackupLocation setCartridge(final PluginTapeCartridge cartridge) { this.cartridge = cartridge; return this; }
}
