/*
 * Tests how SummarizeFileLevelBackupAction turns a ticket's folder list into a
 * FileLevelBackupState: a stored file-level config, one DiskState per folder keyed by its path,
 * and a base action for each folder. Each test points the "nbr.work.folder" property at a JUnit
 * temp folder before it runs and clears it afterwards, so stored configs can be read back and
 * counted in `work`. firstRun gives the state a fresh job ends with. nextRun carries a finished
 * state into the next run, so later runs can be checked for what they keep, drop or rebuild.
 */
package com.ralvidex.nbr.controller.physical.backup.execution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.plugins.physical.job.FileLevelBackupJob;
import com.company.product.api.plugin.plugins.physical.model.PhysicalMachine;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.physical.backup.state.FileLevelBackupState;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.DiskState;
import com.ralvidex.nbr.controller.physical.utils.Pm;
import com.ralvidex.nbr.controller.physical.utils.PmTest;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;

class SummarizeFileLevelBackupActionTest {

    @TempDir
    Path work;

    @BeforeEach
    void useWorkFolder() {
        // The assertions read the stored config through work.resolve and count the files in work,
        // so the action must see this folder before execute is called.
        System.setProperty("nbr.work.folder", work.toString());
    }

    @AfterEach
    void dropWorkFolder() {
        // The property is JVM-wide, so it is cleared to keep this temp path out of later tests.
        System.clearProperty("nbr.work.folder");
    }

    private static PhysicalJobTicket ticket(final DIFF_TRACKING_MODE mode, final String... folders) {
        // Source machine "files01", the host from PmTest.host(), metadata byte 7 and a fixed UTC
        // timestamp are what the first test expects back in the backup hint and the recovery point
        // string.
        PhysicalJobTicket ticket = new PhysicalJobTicket().setSourcePm(new PhysicalMachine("files01"))
                .setFileLevelBackupJob(new FileLevelBackupJob(List.of(folders))).setHostInfo(PmTest.host())
                .setSourceVmMetadata(new byte[] { 7 }).setTimestamp(new DateTime(2024, 5, 1, 12, 0, DateTimeZone.UTC));
        // The tracking mode selects the base action: PROPRIETARY keeps or rebuilds bases, while
        // NONE makes the next run DISCARD them.
        ticket.setChangesTrackingMode(mode);
        return ticket;
    }

    /**
     * The state the next run starts from: this run's folders, as the job engine keeps them.
     */
    private static FileLevelBackupState nextRun(final FileLevelBackupState done) {
        FileLevelBackupState next = new FileLevelBackupState();
        next.setConfig(done.getConfig());
        next.setConfigHash(done.getConfigHash());
        for (DiskState folder : done.getCurrentDisksState().values()) {
            // The uuid here equals the folder path, so folder "/a" gets target base "target/a" and
            // base id "base/a", which the later assertions expect.
            folder.setTargetBase("target" + folder.getUuid()).setBaseId("base" + folder.getUuid());
            // The DiskState objects are shared with the finished state, not copied, so the setters
            // above also change `done`.
            next.addDiskState(folder);
        }
        return next;
    }

    private static FileLevelBackupState firstRun(final PhysicalJobTicket ticket) throws ActionException {
        FileLevelBackupState state = new FileLevelBackupState();
        // setFirstRun is needed before execute; the restarted case in the last test shows that a
        // first run over existing folders yields REBUILD.
        state.setFirstRun();
        new SummarizeFileLevelBackupAction().execute(ticket, state);
        return state;
    }

    @Test
    void firstRunStoresTheConfigAndAddsAFolderStateEach() throws Exception {
        PhysicalJobTicket ticket = ticket(DIFF_TRACKING_MODE.PROPRIETARY, "/a", "/b");
        FileLevelBackupState state = firstRun(ticket);
        // The stored file must hold exactly the bytes Pm.createFileLevelConfig produces for this
        // ticket.
        assertArrayEquals(Pm.createFileLevelConfig(ticket).toByteArray(), Files.readAllBytes(work.resolve(state.getConfig())));
        assertNotNull(state.getConfigHash());
        Map<String, DiskState> folders = state.getCurrentDisksState();
        // Keys are the folder paths; the map's order is not fixed, so they are sorted before
        // comparing.
        assertEquals(List.of("/a", "/b"), folders.keySet().stream().sorted().toList());
        assertEquals("/a", folders.get("/a").getLabel());
        assertFalse(folders.get("/a").shouldSkip());
        assertEquals(DiffBaseAction.USE, folders.get("/a").getBaseAction());
        assertEquals("files01", state.getBackupHint().getName());
        assertEquals(7, state.getBackupHint().getMetadata().byteAt(0));
        assertEquals("2024-05-01T12:00:00.000Z", state.getRecoveryPoint());

        // The ticket is changed only after the checks above; a host with no BIOS type makes the
        // action fail with INTERNAL_ERROR instead of producing a partial state.
        ActionException ex = assertThrows(ActionException.class, () -> firstRun(ticket.setHostInfo(PmTest.host().setBiosType(null))));
        assertEquals(ActionException.FailureReason.INTERNAL_ERROR, ex.getReason());
    }

    @Test
    void nextRunKeepsBasesDiscardsRemovedFoldersAndStoresOnlyAChangedConfig() throws Exception {
        FileLevelBackupState state = nextRun(firstRun(ticket(DIFF_TRACKING_MODE.PROPRIETARY, "/a", "/b")));
        String config = state.getConfig();
        // Folder "/b" is dropped and "/c" is added, which changes the config, so a new config is
        // stored.
        new SummarizeFileLevelBackupAction().execute(ticket(DIFF_TRACKING_MODE.PROPRIETARY, "/a", "/c"), state);
        assertNotEquals(config, state.getConfig());
        DiskState kept = state.getCurrentDisksState().get("/a");
        assertEquals("base/a", kept.getBaseId());
        assertEquals(DiffBaseAction.USE, kept.getBaseAction());
        assertEquals("target/a", kept.getTargetBase());
        assertEquals(DiffBaseAction.USE, state.getCurrentDisksState().get("/c").getBaseAction());
        // A removed folder stays in the state, marked to skip, with its old base id and a DISCARD
        // action, so its base can be released.
        DiskState removed = state.getCurrentDisksState().get("/b");
        assertTrue(removed.shouldSkip());
        assertEquals("base/b", removed.getBaseId());
        assertEquals(DiffBaseAction.DISCARD, removed.getBaseAction());

        FileLevelBackupState unchanged = nextRun(state);
        // The same folders give an unchanged config, so the config reference is kept.
        new SummarizeFileLevelBackupAction().execute(ticket(DIFF_TRACKING_MODE.PROPRIETARY, "/a", "/c"), unchanged);
        assertEquals(state.getConfig(), unchanged.getConfig());
        try (Stream<Path> stored = Files.list(work)) {
            // Two files remain: the first run's config and the config written for the changed
            // folders; the unchanged third run stored nothing.
            assertEquals(2, stored.count());
        }
    }

    @Test
    void fullActiveBackupRebuildsAndUntrackedRunsDiscardTheBases() throws Exception {
        FileLevelBackupState done = firstRun(ticket(DIFF_TRACKING_MODE.PROPRIETARY, "/a"));
        FileLevelBackupState state = nextRun(done);
        PhysicalJobTicket full = ticket(DIFF_TRACKING_MODE.PROPRIETARY, "/a");
        // A full run with active backup rebuilds the base and clears the target base, which was
        // "target/a" before.
        full.setFullWithActiveBackup(true);
        new SummarizeFileLevelBackupAction().execute(full, state);
        assertEquals(DiffBaseAction.REBUILD, state.getCurrentDisksState().get("/a").getBaseAction());
        assertNull(state.getCurrentDisksState().get("/a").getTargetBase());

        FileLevelBackupState untracked = nextRun(done);
        // With tracking mode NONE the existing base cannot be used, so it is discarded.
        new SummarizeFileLevelBackupAction().execute(ticket(DIFF_TRACKING_MODE.NONE, "/a"), untracked);
        assertEquals(DiffBaseAction.DISCARD, untracked.getCurrentDisksState().get("/a").getBaseAction());

        FileLevelBackupState restarted = nextRun(done);
        restarted.setFirstRun();
        new SummarizeFileLevelBackupAction().execute(ticket(DIFF_TRACKING_MODE.PROPRIETARY, "/a"), restarted);
        assertEquals(DiffBaseAction.REBUILD, restarted.getCurrentDisksState().get("/a").getBaseAction());
        // Unlike a full active backup, a restarted first run keeps the target base while still
        // rebuilding.
        assertEquals("target/a", restarted.getCurrentDisksState().get("/a").getTargetBase());
    }
}
