package com.ralvidex.nbr.controller.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.execution.ActionException;

/**
 * The files that jobs keep in the work folder, the folder of the setting {@code nbr.work.folder}
 * (the system's temporary folder when unset).
 */
@SuppressWarnings("nls")
public final class FileUtils {

    private FileUtils() {
    }

    private static Path getWorkFolder() {
        return Path.of(System.getProperty("nbr.work.folder", System.getProperty("java.io.tmpdir")));
    }

    /**
     * Keeps the data in the work folder under the name, replacing what it held before.
     */
    public static void store(final String name, final ByteString data) throws ActionException {
        try {
            Files.createDirectories(getWorkFolder());
            Files.write(getWorkFolder().resolve(name), data.toByteArray());
        } catch (IOException ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Cannot store " + name, ex);
        }
    }
}
