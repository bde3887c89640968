package com.ralvidex.nbr.controller.hyperv.utils;

/**
 * String work on Hyper-V values: WMI object references, labels, MAC addresses, subtypes and disk
 * file names. A reference is a WMI object path such as
 * {@code \\HOST\root\virtualization\v2:Msvm_ResourceAllocationSettingData.InstanceID="Microsoft:1\\2"},
 * whose key values escape a backslash or a quote with a backslash.
 */
@SuppressWarnings("nls")
public class StringUtils {

    /**
     * The InstanceID of the boot entry a boot order reference points at.
     */
    public static String extractReferenceId(String ref) {
        return extractKey(ref, "InstanceID");
    }

    /**
     * The InstanceID in a Parent reference, or null for null.
     */
    public static String extractParentId(String ref) {
        return extractKey(ref, "InstanceID");
    }

    /**
     * The Name key of a reference, such as the switch a connection points at.
     */
    public static String extractParentName(String ref) {
        return extractKey(ref, "Name");
    }

    /**
     * The unescaped value of the key in the reference, or null when either is missing.
     */
    private static String extractKey(String ref, String key) {
        if (null == ref) {
            return null;
        }
        String start = key + "=\"";
        int index = ref.indexOf(start);
        // skip a longer key that ends with this one, such as CreationClassName for Name
        while (index > 0 && Character.isLetterOrDigit(ref.charAt(index - 1))) {
            index = ref.indexOf(start, index + 1);
        }
        if (index < 0) {
            return null;
        }
        StringBuilder value = new StringBuilder();
        for (int i = index + start.length(); i < ref.length(); i++) {
            char c = ref.charAt(i);
            if ('\\' == c && i + 1 < ref.length()) {
                value.append(ref.charAt(++i));
            } else if ('"' == c) {
                return value.toString();
            } else {
                value.append(c);
            }
        }
        return null;
    }

    public static String getNicLabel(int index) {
        return "Network adapter " + index;
    }

    public static String getDiskLabel(int index) {
        return "Hard disk " + index;
    }

    /**
     * A MAC address as 12 upper-case hex digits, without separators; null for null.
     */
    public static String macAddress(String mac) {
        return null == mac ? null : mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
    }

    public static boolean isKeyboard(String subType) {
        return "Microsoft:Hyper-V:Synthetic Keyboard".equals(subType) || "Microsoft:Hyper-V:Ps2 Keyboard".equals(subType);
    }

    public static boolean isMouse(String subType) {
        return "Microsoft:Hyper-V:Synthetic Mouse".equals(subType) || "Microsoft:Hyper-V:Ps2 Mouse".equals(subType);
    }

    public static boolean isSyntheticNic(String subType) {
        return "Microsoft:Hyper-V:Synthetic Ethernet Port".equals(subType);
    }

    /**
     * The file name of a VM's disk by its number, e.g. "web_2.vhdx".
     */
    public static String buildDiskName(String vmName, int index, boolean vhd) {
        return buildDiskName(vmName + "_" + index, vhd);
    }

    /**
     * The name with the extension of the format: ".vhd" for VHD (format 2), ".vhdx" otherwise.
     */
    public static String buildDiskName(String name, boolean vhd) {
        return name + (vhd ? ".vhd" : ".vhdx");
    }

    public static boolean isSameDiskFormat(String path1, String path2) {
        return extension(path1).equalsIgnoreCase(extension(path2));
    }

    private static String extension(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /**
     * The generation of a VM subtype, e.g. "2" for "Microsoft:Hyper-V:SubType:2"; null for null.
     */
    public static String extractGeneration(String subType) {
        return null == subType ? null : subType.substring(subType.lastIndexOf(':') + 1);
    }

    /**
     * The owner node's name qualified with the cluster's domain, e.g. "node1" in
     * "cluster.corp.local" gives "node1.corp.local". A name that is already qualified stays.
     */
    public static String resolveHostName(String clusterFqdn, String ownerNode) {
        if (null == ownerNode || ownerNode.contains(".") || null == clusterFqdn || false == clusterFqdn.contains(".")) {
            return ownerNode;
        }
        return ownerNode + clusterFqdn.substring(clusterFqdn.indexOf('.'));
    }
}
