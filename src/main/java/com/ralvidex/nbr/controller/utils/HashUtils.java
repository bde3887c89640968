package com.ralvidex.nbr.controller.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import com.google.protobuf.ByteString;

/**
 * Digests of stored blobs, so that a run can tell whether a blob changed since the last one.
 */
public final class HashUtils {

    private HashUtils() {
    }

    /**
     * The SHA-256 digest of the data, or null when it can't be made.
     */
    public static byte[] hash(ByteString data) {
        if (data == null) {
            return null;
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(data.toByteArray()); //$NON-NLS-1$
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    /**
     * True only when both digests are known and equal.
     */
    public static boolean test(byte[] fresh, byte[] saved) {
        return fresh != null && saved != null && Arrays.equals(fresh, saved);
    }
}
