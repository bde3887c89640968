// Stand-in for the product's standalone tape drive location: a drive, its block size and the cartridge in use.
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.tape.TapeConstants;

public class PluginTapeStandaloneDriveBackupLocation extends PluginBackupDataStorage {

    private String drive;
    private int blockSize;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression = TapeConstants.TAPE_CARTRIDGE_COMPRESSION.DISABLED;
    private PluginTapeCartridge cartridge;

    public String getDrive() { return drive; }
    public PluginTapeStandaloneDriveBackupLocation setDrive(final String drive) { this.drive = drive; return this; }

    public int getBlockSize() { return blockSize; }
    public PluginTapeStandaloneDriveBackupLocation setBlockSize(final int blockSize) { this.blockSize = blockSize; return this; }

    public TapeConstants.TAPE_CARTRIDGE_COMPRESSION getCartridgeCompression() { return cartridgeCompression; }
    public PluginTapeStandaloneDriveBackupLocation setCartridgeCompression(final TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression) { this.cartridgeCompression = compression; return this; }

    public PluginTapeCartridge getCartridge() { return cartridge; }
    public PluginTapeStandaloneDriveBackupLocation setCartridge(final PluginTapeCartridge cartridge) { this.cartridge = cartridge; return this; }
}
