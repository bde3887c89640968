// Stand-in for the Proxmox VE API client library: the VM identifier "<vmid>:<BIOS UUID>" ("<vmid>" alone when the UUID is not known).
package com.company.product.libs.proxmox.util;

public final class ProxmoxIdentifierUtil {

    private static final char SEPARATOR = ':';

    private ProxmoxIdentifierUtil() {
    }

    public static String getVmIdentifier(Long vmId, String vmUuid) {
        return vmUuid == null || vmUuid.isEmpty() ? String.valueOf(vmId) : vmId + String.valueOf(SEPARATOR) + vmUuid;
    }

    /**
     * Throws NumberFormatException when the id part is not a number.
     */
    public static Long getVmIdAsLong(String vmIdentifier) {
        int separator = vmIdentifier.indexOf(SEPARATOR);
        return Long.valueOf(separator < 0 ? vmIdentifier : vmIdentifier.substring(0, separator));
    }

    public static String getVmId(String vmIdentifier) {
        return String.valueOf(getVmIdAsLong(vmIdentifier));
    }

    /**
     * The BIOS UUID part, or "" when the identifier has none.
     */
    public static String getVmUuid(String vmIdentifier) {
        int separator = vmIdentifier.indexOf(SEPARATOR);
        return separator < 0 ? "" : vmIdentifier.substring(separator + 1);
    }
}
