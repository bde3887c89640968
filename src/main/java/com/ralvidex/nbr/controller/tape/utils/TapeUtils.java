package com.ralvidex.nbr.controller.tape.utils;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

/**
 * Tape endpoints of transporter requests, and the cartridge state that a transporter reports in
 * the flags of a cartridge's repository content.
 */
public final class TapeUtils {

    /**
     * The cartridge is full.
     */
    public static final int END_OF_MEDIA_FLAG = 0x1 << 24;

    /**
     * The cartridge can't be written.
     */
    public static final int WRITE_PROTECTED_FLAG = 0x1 << 25;

    private TapeUtils() {
    }

    public static PrimaryProtocol.Request.TapeEndpoint.Builder tapeDriveEndpointBuilder(final String drive,
            final int blockSize, final boolean hardwareCompression) {
        return PrimaryProtocol.Request.TapeEndpoint.newBuilder()
                .setDevice(drive)
                .setBlockSize(blockSize)
                .setCompression(hardwareCompression);
    }

    public static PrimaryProtocol.Request.TapeEndpoint.Builder tapeLibEndpointBuilder(
            final PluginTapeLibraryBackupLocation location) {
        return PrimaryProtocol.Request.TapeEndpoint.newBuilder()
                .setLibrary(location.getLibrary())
                .setDevice(location.getDrive());
    }

    /**
     * The repository of a cartridge: the cartridge uuid is its id.
     *
     * @param path null when the cartridge has none
     */
    public static PrimaryProtocol.Request.BackupRepository.Builder repoBuilder(final String cartridgeUuid,
            final String path, final int flags) {
        PrimaryProtocol.Request.BackupRepository.Builder repository = PrimaryProtocol.Request.BackupRepository.newBuilder()
                .setId(cartridgeUuid)
                .setFlags(flags);
        if (null != path) {
            repository.setPath(path);
        }
        return repository;
    }

    public static boolean isFull(final PrimaryProtocol.Status status) {
        return 0 != (status.getRepository().getFlags() & END_OF_MEDIA_FLAG);
    }

    public static TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE isWriteProtected(final PrimaryProtocol.Status status) {
        return 0 != (status.getRepository().getFlags() & WRITE_PROTECTED_FLAG)
                ? TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.READ_ONLY
                : TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.RW;
    }
}
