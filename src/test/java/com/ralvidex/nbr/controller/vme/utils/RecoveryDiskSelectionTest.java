package com.ralvidex.nbr.controller.vme.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RecoveryDiskSelectionTest {

    @Test
    void identifierKeyGivesWholeNumbersAsIntegers() {
        assertEquals("1", RecoveryDiskSelection.identifierKey(1.0));
        assertEquals("1", RecoveryDiskSelection.identifierKey(1L));
        assertEquals("1.5", RecoveryDiskSelection.identifierKey(1.5));
        assertEquals("vdb", RecoveryDiskSelection.identifierKey("vdb"));
        assertNull(RecoveryDiskSelection.identifierKey(""));
    }

    @Test
    void selectionFindsADiskByIdThenByDeviceName() {
        RecoveryDiskSelection.Selection selection = new RecoveryDiskSelection.Selection(Map.of(1L, "ds-a", "vdb", "ds-b"));
        assertEquals("ds-a", selection.datastoreFor("1", "vdb"));
        assertEquals("ds-b", selection.datastoreFor("9", "vdb"));
        assertFalse(selection.isSelected("9", "vdc"));
    }
}
