package com.ralvidex.nbr.controller.proxmox.utils;

/**
 * String helpers of the Proxmox code.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The QEMU drive id of a disk's config key: "scsi0" gives "drive-scsi0".
     */
    public static String getDriveLabel(String diskKey) {
        return "drive-" + diskKey;
    }

    /**
     * True for a libiscsi URL ("iscsi://portal/target/lun").
     */
    public static boolean isIscsiDisk(String path) {
        return path != null && path.startsWith("iscsi://");
    }
}
