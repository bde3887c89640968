package com.ralvidex.nbr.controller.nutanix.utils;

/**
 * The Nutanix API version checks against 6.5, on the comparison of the Proxmox part. An unknown
 * (null) version counts as below 6.5.
 */
public class VersionComparator extends com.ralvidex.nbr.controller.proxmox.utils.VersionComparator {

    private static final String NUTANIX_API_6_5 = "6.5";

    public static boolean isAbove65(String versionToCompare) {
        return versionToCompare != null && compare(versionToCompare, NUTANIX_API_6_5) > 0;
    }

    public static boolean isAboveOrEqual65(String versionToCompare) {
        return versionToCompare != null && compare(versionToCompare, NUTANIX_API_6_5) >= 0;
    }

    public static boolean isBelow65(String versionToCompare) {
        return versionToCompare == null || compare(versionToCompare, NUTANIX_API_6_5) < 0;
    }
}
