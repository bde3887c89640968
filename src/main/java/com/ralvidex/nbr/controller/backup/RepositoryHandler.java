/*
 * Wraps one data storage and reports whether it is a backup repository and which uuid identifies
 * it. For a repository that is the repository's own uuid; for a tape library or standalone drive
 * location it is the uuid of the cartridge held there.
 */
package com.ralvidex.nbr.controller.backup;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;

/**
 * The storage a repository session reads: a backup repository, or the cartridge in a tape
 * location.
 */
public class RepositoryHandler {

    private final PluginBackupDataStorage storage;

    public RepositoryHandler(final PluginBackupDataStorage storage) {
        this.storage = storage;
    }

    public boolean isBackupRepository() {
        return storage instanceof PluginBackupRepository;
    }

    /**
     * The repository's uuid, or the cartridge's.
     */
    public String getUuid() {
        if (storage instanceof PluginBackupRepository repository) {
            return repository.getUuid();
        }
        if (storage instanceof PluginTapeLibraryBackupLocation library) {
            return library.getCartridge().getUuid();
        }
        // Any storage that is neither a repository nor a tape library location is cast to a
        // standalone drive location, so any other kind of storage ends in a ClassCastException
        // here.
        return ((PluginTapeStandaloneDriveBackupLocation) storage).getCartridge().getUuid();
    }
}
