/*
 * Reduces a cluster version string to the major.minor API version that the version checks compare.
 */
package com.ralvidex.nbr.controller.nutanix.utils;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NutanixUtils {

    private static final Pattern API_VERSION = Pattern.compile("\\d+\\.\\d+");

    /**
     * The API version is the major.minor start of the cluster version, e.g. "6.5" of "6.5.2.7".
     */
    public static String getApiVersion(String clusterVersion) throws ActionException {
        Matcher matcher = API_VERSION.matcher(clusterVersion == null ? "" : clusterVersion);
        // lookingAt anchors only at the start, so "10.12.3" gives "10.12". "v6.5", a bare "6", or
        // a null version (read as empty) all fail with GENERIC.
        if (!matcher.lookingAt()) {
            throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GENERIC,
                    "Invalid cluster version: " + clusterVersion);
        }
        return matcher.group();
    }
}
