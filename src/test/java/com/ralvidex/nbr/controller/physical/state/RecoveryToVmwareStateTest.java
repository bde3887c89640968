/*
 * Round-trips a RecoveryToVmwareState through its two serialized forms, the storage builder's
 * bytes and the tape-backup bytes, and checks what each form keeps. recovering() fills every field
 * that assertRestored reads. The step is passed in because the tape form without intermediate data
 * restores it as -1. A second test covers absent input, which starts a first run, and malformed
 * input, which fails.
 */
package com.ralvidex.nbr.controller.physical.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;

class RecoveryToVmwareStateTest {

    private static RecoveryToVmwareState recovering() {
        RecoveryToVmwareState state = new RecoveryToVmwareState();
        state.setRecoveredVmMor("vm-42");
        state.setRecoveryPoint("RP");
        state.setRollbackPoint("RB");
        state.setStep(3);
        state.setRemoteCallIndex(5);
        state.setSourceCartridgeUuid("c1");
        state.setSnapshots(List.of("snap-1"));
        state.addFileToken("nvram", "web.nvram", "[ds1] web/web.nvram");
        state.addDiskState(new DiskState().setUuid("d0").setLabel("disk0"));
        // The chained setters return a more general DiskState type, so the cast brings the result
        // back to this package's DiskState for addCurrentDisk.
        state.addCurrentDisk((DiskState) new DiskState().setUuid("d1").setTargetBase("t1").setBaseAction(DiffBaseAction.USE));
        return state;
    }

    private static void assertRestored(final RecoveryToVmwareState restored, final int step) {
        assertEquals("vm-42", restored.getRecoveredVmMor());
        assertEquals("RP", restored.getRecoveryPoint());
        assertEquals("RB", restored.getRollbackPoint());
        assertEquals(step, restored.getStep());
        // The restored index is the stored 5, which the next remote call then uses.
        assertEquals(5, restored.nextRemoteCallIndex());
        assertEquals("disk0", restored.getDisksState().get("d0").getLabel());
        assertEquals("t1", restored.getCurrentDisksState().get("d1").getTargetBase());
        assertEquals(DiffBaseAction.USE, restored.getCurrentDisksState().get("d1").getBaseAction());
    }

    @Test
    void stateSurvivesBothStoragePaths() throws GenericException {
        RecoveryToVmwareState state = recovering();
        RecoveryToVmwareState restored = RecoveryToVmwareState.fromBytes(new RecoveryToVmwareState(),
                state.toStorage().build().toByteArray());
        assertRestored(restored, 3);
        assertEquals("c1", restored.getSourceCartridgeUuid());

        RecoveryToVmwareState intermediate = RecoveryToVmwareState.fromTapeBackupBytes(new RecoveryToVmwareState(),
                state.toTapeBackupBytes(true));
        assertRestored(intermediate, 3);
        assertEquals("c1", intermediate.getSourceCartridgeUuid());

        RecoveryToVmwareState last = RecoveryToVmwareState.fromTapeBackupBytes(new RecoveryToVmwareState(),
                state.toTapeBackupBytes(false));
        // With false, the step comes back as -1 and the cartridge uuid as null, while all other
        // fields survive.
        assertRestored(last, -1);
        assertNull(last.getSourceCartridgeUuid());
    }

    @Test
    void missingStateStartsAFirstRunAndBrokenStateFails() throws GenericException {
        // Null bytes mean no saved state, so a fresh first-run state is returned rather than an
        // error.
        assertTrue(RecoveryToVmwareState.fromBytes(new RecoveryToVmwareState(), null).isFirstRun());
        // Three arbitrary bytes cannot be parsed, and the failure surfaces as GenericException.
        assertThrows(GenericException.class, () -> RecoveryToVmwareState.fromTapeBackupBytes(new RecoveryToVmwareState(),
                new byte[] { 1, 2, 3 }));
    }
}
