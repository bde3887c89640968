/*
 * Checks VersionComparator's part-by-part ordering of dotted version strings, its optional count
 * of leading parts to compare, and its fixed checks against 9.1.
 */
package com.ralvidex.nbr.controller.proxmox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionComparatorTest {

    @Test
    void ordersByPartsWithExtraPartsAboveTheirPrefix() {
        // Parts compare as numbers, so 9.10 ranks above 9.1, and 8.4.1 is below 9.0 because the
        // first part decides.
        assertTrue(VersionComparator.compare("9.10", "9.1") > 0);
        assertTrue(VersionComparator.compare("8.4.1", "9.0") < 0);
        // An extra trailing part ranks above its prefix even when that part is 0.
        assertTrue(VersionComparator.compare("9.1.0", "9.1") > 0);
        assertEquals(0, VersionComparator.compare("9.2", "9.2"));
    }

    @Test
    void partCountIgnoresTheRightmostParts() {
        // With a count of 2 only 9.1 and 9.1 are compared, so the third parts 7 and 2 are ignored;
        // with a count of 3 they decide.
        assertEquals(0, VersionComparator.compare("9.1.7", "9.1.2", 2));
        assertTrue(VersionComparator.compare("9.1.7", "9.1.2", 3) > 0);
    }

    @Test
    void checksAgainstProxmox91() {
        // isAbove91 is strict, while isAboveOrEqual91 includes 9.1 itself.
        assertTrue(VersionComparator.isAbove91("9.2"));
        assertFalse(VersionComparator.isAbove91("9.1"));
        assertTrue(VersionComparator.isAboveOrEqual91("9.1"));
        assertTrue(VersionComparator.isBelow91("8.4"));
        // 9.10 is not below 9.1 because its second part, 10, exceeds 1.
        assertFalse(VersionComparator.isBelow91("9.10"));
    }
}
