package com.ralvidex.nbr.controller.nutanix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;

import org.junit.jupiter.api.Test;

class VersionComparatorTest {

    @Test
    void checksAgainstNutanix65WithAnUnknownVersionBelow() {
        assertFalse(VersionComparator.isAbove65("6.5"));
        assertTrue(VersionComparator.isAboveOrEqual65("6.5"));
        assertTrue(VersionComparator.isAbove65("6.10"));
        assertTrue(VersionComparator.isBelow65("6.1"));
        assertFalse(VersionComparator.isBelow65("7.0"));
        assertTrue(VersionComparator.isBelow65(null));
        assertFalse(VersionComparator.isAboveOrEqual65(null));
    }

    @Test
    void apiVersionIsTheStartOfTheClusterVersion() throws Exception {
        assertEquals("6.5", NutanixUtils.getApiVersion("6.5.2.7"));
        assertEquals("10.0", NutanixUtils.getApiVersion("10.0"));
        assertThrows(NutanixActionException.class, () -> NutanixUtils.getApiVersion("master"));
        assertThrows(NutanixActionException.class, () -> NutanixUtils.getApiVersion(null));
    }
}
