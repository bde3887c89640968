/*
 * Orders dotted version strings by turning each into right-aligned numeric fields of fixed width,
 * so plain string comparison matches numeric order; the 9.1 checks reuse this comparison.
 */
package com.ralvidex.nbr.controller.proxmox.utils;

import java.util.regex.Pattern;

public class VersionComparator {

    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;
    public static final int VERSION_3 = 3;
    public static final int VERSION_4 = 4;
    private static final String TARGET_VERSION_SEPARATOR = ".";
    private static final int MAX_CHARACTERS_IN_PART = 10;
    private static final String PROXMOX_API_9_1 = "9.1";

    /**
     * Returns a negative, zero or positive value as String.compareTo does, using every part of
     * both versions.
     */
    public static int compare(String v1, String v2) {
        String s1 = normaliseVersion(v1, null);
        String s2 = normaliseVersion(v2, null);

        return s1.compareTo(s2);
    }

    /**
     * @param partCount number of parts from the left of the input string that should be used only.
     *                  Other parts are ignored while comparison.
     */
    public static int compare(String v1, String v2, int partCount) {
        String s1 = normaliseVersion(v1, partCount);
        String s2 = normaliseVersion(v2, partCount);

        return s1.compareTo(s2);
    }

    private static String normaliseVersion(String version, Integer partCount) {
        return normaliseVersion(version, TARGET_VERSION_SEPARATOR, MAX_CHARACTERS_IN_PART, partCount);
    }

    /**
     * Each part keeps only its digits and is left-padded with spaces to maxWidth, so in "9.10" the
     * part "10" becomes eight spaces then "10"; since a space sorts below any digit, "10" outranks
     * "2" and 9.10 compares above 9.2.
     */
    private static String normaliseVersion(String version, String sep, int maxWidth, Integer partCount) {
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < split.length; i++) {
            // Stops once partCount parts are used; with partCount 0 the result is empty and any
            // two versions compare equal.
            if (partCount != null && i == partCount) {
                break;
            }
            String part = split[i];
            //remove all characters in part except digits and dots, then pad to a fixed width:
            part = part.replaceAll("[^\\d.]", "");
            sb.append(String.format("%" + maxWidth + 's', part));
        }
        return sb.toString();
    }

    /**
     * True only for versions strictly greater than 9.1, comparing all parts.
     */
    public static boolean isAbove91(String versionToCompare) {
        return compare(versionToCompare, PROXMOX_API_9_1) > 0;
    }

    public static boolean isAboveOrEqual91(String versionToCompare) {
        return compare(versionToCompare, PROXMOX_API_9_1) >= 0;
    }

    public static boolean isBelow91(String versionToCompare) {
        return compare(versionToCompare, PROXMOX_API_9_1) < 0;
    }
}
