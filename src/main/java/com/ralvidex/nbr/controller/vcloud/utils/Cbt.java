package com.ralvidex.nbr.controller.vcloud.utils;

import java.util.regex.Pattern;

/**
 * Changed block tracking (CBT) of vCenter VMs.
 */
@SuppressWarnings("nls")
public final class Cbt {

    /**
     * The vmx options that switch CBT on for the VM ("ctkEnabled") or for one disk
     * ("scsi0:1.ctkEnabled").
     */
    private static final Pattern CBT_OPTION = Pattern.compile("([a-z]+\\d+:\\d+\\.)?ctkEnabled",
            Pattern.CASE_INSENSITIVE);

    private Cbt() {
    }

    public static boolean testExtraOption(final String key) {
        return CBT_OPTION.matcher(key).matches();
    }
}
