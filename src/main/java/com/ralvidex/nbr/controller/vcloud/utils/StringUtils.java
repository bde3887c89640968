package com.ralvidex.nbr.controller.vcloud.utils;

import java.util.Locale;

/**
 * Names of vCenter inventory objects, disks and VM files.
 */
@SuppressWarnings("nls")
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Escapes the characters that vSphere escapes in inventory names: "%" as "%25", "/" as "%2f"
     * and "\" as "%5c", so "a/b" gives "a%2fb".
     */
    public static String escapeUrlChars(final String name) {
        return name.replace("%", "%25").replace("/", "%2f").replace("\\", "%5c");
    }

    /**
     * The key of a disk label in a restore's disks map: trimmed, runs of blanks as one space, in
     * lower case, so "Hard  disk 1 " gives "hard disk 1".
     */
    public static String normalizeDiskLabel(final String label) {
        return label.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * The nvram file name of a VM created under the given name: the escaped name with ".nvram".
     * The API version and type are those of the server it is created on; the name does not
     * depend on them.
     */
    public static String buildVmNvramName(final String vmName, final String apiVersion, final String apiType) {
        return escapeUrlChars(vmName) + ".nvram";
    }
}
