// Stand-in for the VME client library's volume helpers: which volumes are disks, and a disk's label.
package com.company.product.libs.vme.model;

public final class VmeVolumes {

    private static final String DISK_CATEGORY = "disk";

    private VmeVolumes() {
    }

    /**
     * A volume of the disk category, or of none; CD-ROM, ISO and cloud-init volumes are not disks.
     */
    public static boolean isDataDisk(VolumeDto volume) {
        return null != volume && (null == volume.getCategory() || DISK_CATEGORY.equalsIgnoreCase(volume.getCategory()));
    }

    /**
     * The first non-empty of the name and the device name, else a label made of the id, else
     * null. A label given back as the name gives the same label.
     */
    public static String diskLabel(String name, String deviceName, String id) {
        if (null != name && !name.isEmpty()) {
            return name;
        }
        if (null != deviceName && !deviceName.isEmpty()) {
            return deviceName;
        }
        return null != id && !id.isEmpty() ? "disk-" + id : null;
    }
}
