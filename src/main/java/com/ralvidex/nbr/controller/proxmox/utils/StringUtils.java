package com.ralvidex.nbr.controller.proxmox.utils;

import java.util.UUID;

import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;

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

    /**
     * A new dirty bitmap name for this run.
     */
    public static String createRandomDirtyBitmapName() {
        return "cbt-" + UUID.randomUUID();
    }

    /**
     * How the watchdog names a dirty bitmap of a drive: "drive-scsi0/cbt-...".
     */
    public static String createDirtyBitmapIdentifier(String driveLabel, String bitmapName) {
        return driveLabel + "/" + bitmapName;
    }

    /**
     * A new overlay file on the source host for the disk: "/var/tmp/100-drive-scsi0-<random>.qcow2".
     */
    public static String createRandomOverlayFileName(ProxmoxJobTicket ticket, DiskState disk) {
        return "/var/tmp/" + ProxmoxIdentifierUtil.getVmId(ticket.getSourceVm().getIdentifier()) + "-"
                + disk.getDriveLabel() + "-" + UUID.randomUUID() + ".qcow2";
    }

    /**
     * How the watchdog names an overlay file of a drive: "drive-scsi0:/var/tmp/...".
     */
    public static String createOverlayFileIdentifier(String driveLabel, String overlayPath) {
        return driveLabel + ":" + overlayPath;
    }
}
