/*
 * Tests RepositorySessionHandler, which consumes status messages from a transporter read and turns
 * repository content into sizes, ratios, flags, typed plugin backup objects and tape cartridge
 * state. Each test runs a TransporterServer over a store it fills itself. The read helper sends a
 * READ_OBJECT request through RemoteConnection, so the handler is driven by a real exchange. One
 * test instead feeds a status message to progress and completed directly. Progress values reported
 * through the handler's callback collect in a shared list.
 */
package com.ralvidex.nbr.controller.backup.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.features.repository.RepositoryConstants.COMPRESSION;
import com.company.product.api.plugin.features.repository.RepositoryConstants.SAVEPOINT_QUALITY;
import com.company.product.api.plugin.features.repository.RepositoryConstants.SAVEPOINT_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryConstants.TYPE;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.TapeConstants.IDENTITY_READ_OUTCOME;
import com.company.product.api.plugin.features.tape.TapeConstants.SUPPORTED_CONTENT_STATE;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.transporter.RepositoryStore;
import com.company.product.transporter.TransporterServer;
import com.ralvidex.nbr.controller.backup.RepositoryHandler;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.BackupType;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint.Quality;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.RepositoryContent;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

class RepositorySessionHandlerTest {

    /**
     * Tests add content to this store after the server was built on it, and the reads in those
     * tests still find that content.
     */
    private final RepositoryStore store = new RepositoryStore();
    /**
     * Collects the progress values passed to the handler callback; a new list exists for each
     * test.
     */
    private final List<Integer> reported = new ArrayList<>();
    private TransporterServer server;
    private Transporter transporter;

    @BeforeEach
    void startTransporter() throws Exception {
        server = new TransporterServer(store);
        transporter = new Transporter("localhost", server.getPort());
    }

    @AfterEach
    void stopTransporter() throws Exception {
        server.close();
    }

    /**
     * Returns a builder, so tests can add hints or override the default FULL state before
     * building.
     */
    private static BackupProtocol.RecoveryPoint.Builder point(final String id, final BackupType type, final long footprint) {
        return BackupProtocol.RecoveryPoint.newBuilder().setId(id).setType(type).setFootprint(footprint)
                .setTimestamp("2024-05-01T10:00:00.000Z").setState(Quality.FULL);
    }

    private static PluginTapeLibraryBackupLocation library(final String cartridge) {
        return new PluginTapeLibraryBackupLocation().setLibrary("lib1").setDrive("/dev/nst0").setCartridge(
                new PluginTapeCartridge().setIdentifier(new PluginTapeCartridgeIdentifier().setUuid(cartridge)));
    }

    /**
     * Every read sends the fixed request id "job-0" with READ_OBJECT and the given source
     * endpoint. The handler receives the replies.
     */
    private void read(final RepositorySessionHandler session, final Request.Endpoint.Builder source) throws ActionException {
        new RemoteConnection("job", session).send(transporter, Request.newBuilder().setId("job-0")
                .setCommand(Command.READ_OBJECT.getCode()).setSource(source), null);
    }

    @Test
    void repositorySessionGivesSizesRatiosFlagsAndTypedSavepoints() throws ActionException {
        PluginBackupRepository repository = new PluginBackupRepository().setUuid("r1").setType(TYPE.LOCAL)
                .setPath("/backups").setCompression(COMPRESSION.MEDIUM).setUseDeduplication(true);
        // The flags come from the same encoder the product uses, so the session's compression and
        // deduplication getters decode what buildRepository wrote.
        int flags = BackupProtocolUtils.buildRepository(repository).getFlags();
        store.addRepository(RepositoryContent.newBuilder().setId("r1").setFlags(flags).setCapacity(1000000)
                .setUncompressed(80000).setDeduplicated(3000).setLockTimestamp(77));
        // The id "p1#u1" is split by the session into savepoint uuid "p1" and internal identifier
        // "u1".
        store.addPoint("r1", "vm1", point("p1#u1", BackupType.VMWARE_VM, 10000)
                .setHint(BackupProtocol.ConfigHint.newBuilder().setCpus(2).setMemory(4096).setName("web"))
                .addDisks(BackupProtocol.DiskHint.newBuilder().setId("d").setLabel("scsi0:0").setCapacity(10737418240L)).build());
        store.addPoint("r1", "vm1", point("p2", BackupType.VMWARE_VM, 2000).setState(Quality.INCOMPLETE).build());
        store.addPoint("r1", "host1", point("h1", BackupType.BAREMETAL, 5000).build());

        RepositorySessionHandler session = new RepositorySessionHandler("job-0", "r1", reported::add);
        read(session, BackupProtocolUtils.buildRepositoryEndpoint(repository).setBackup(Request.BackupInfo.newBuilder()));

        // The read produced two progress reports, 50 and then 100.
        assertEquals(List.of(50, 100), reported);
        assertEquals(1000000, session.getCapacity());
        assertEquals(17000, session.getConsumed());
        assertEquals(983000, session.getFree());
        assertEquals(77, session.getLockTimestamp());
        assertEquals(COMPRESSION.MEDIUM, session.getCompression());
        assertEquals(2125, session.compressionRatio());
        assertTrue(session.isDeduplicated());
        assertTrue(session.isChunked());
        assertEquals(1764, session.deduplicationRatio());
        AbstractPluginBackupObject<?> vm = session.getBackup("vm1");
        // The backup's consumed size sums only vm1's points: 10000 + 2000 = 12000.
        assertEquals(12000, vm.getConsumedSize());
        VmwarePluginSavepoint first = (VmwarePluginSavepoint) vm.getSavepoints().get(0);
        assertEquals("p1", first.getUuid());
        assertEquals("u1", first.getInternalSavepointIdentifier());
        assertEquals(2, first.getCoreCount());
        // Memory stored as 4096 in the hint is exposed in bytes, and the 10737418240-byte disk
        // capacity becomes 10737418240 / 1024 = 10485760 KB.
        assertEquals(4096L * 1024 * 1024, first.getMemorySize());
        assertEquals(10485760, first.getVirtualDisks().get(0).getCapacityKb());
        // An INCOMPLETE point keeps savepoint type FULL but gets INCOMPLETE quality.
        assertEquals(SAVEPOINT_TYPE.FULL, vm.getSavepoints().get(1).getType());
        assertEquals(SAVEPOINT_QUALITY.INCOMPLETE, vm.getSavepoints().get(1).getQuality());
        // A BAREMETAL point yields a physical backup object rather than a VMware one.
        assertInstanceOf(PhysicalPluginBackupObject.class, session.getBackup("host1"));
    }

    @Test
    void unsupportedPointsAreSkippedAndRepeatedPointsCountedOnce() throws ActionException {
        RepositorySessionHandler session = new RepositorySessionHandler("job-0", "r1");
        RepositoryContent.BackupSummary.Builder summary = RepositoryContent.BackupSummary.newBuilder().setId("vm1")
                .addPoints(point("u1", BackupType.UNDEFINED_BACKUP_TYPE, 5))
                .addPoints(point("q1", BackupType.VMWARE_VM, 10))
                .addPoints(point("q2", BackupType.UNDEFINED_BACKUP_TYPE, 20));
        PrimaryProtocol.Status status = PrimaryProtocol.Status.newBuilder()
                .setRepository(RepositoryContent.newBuilder().setId("r1").addBackups(summary)).build();
        session.progress(status);
        session.completed(status);
        AbstractPluginBackupObject<?> vm = session.getBackup("vm1");
        assertEquals(2, vm.getSavepoints().size());
        assertEquals("q1", vm.getSavepoints().get(1).getUuid());
        assertEquals(10, vm.getConsumedSize());
    }

    @Test
    void tapeSessionsReadAFullCartridgeAndAnEmptyOne() throws ActionException {
        // The reference "c1" becomes the cartridge's previous uuid, and the two tape flags feed
        // the end-of-media and write-protected getters.
        store.addRepository(RepositoryContent.newBuilder().setId("c2").setReference("c1")
                .setFlags(TapeUtils.END_OF_MEDIA_FLAG | TapeUtils.WRITE_PROTECTED_FLAG));
        store.addPoint("c2", "vm1", point("t1", BackupType.VMWARE_VM, 100).build());
        store.addRepository(RepositoryContent.newBuilder().setId("c3"));

        RepositorySessionHandler full = new RepositorySessionHandler("job-0", reported::add, "c2");
        read(full, BackupProtocolUtils.buildRepositoryEndpoint(library("c2")).setBackup(Request.BackupInfo.newBuilder()));
        // A tape read reports only 100 here, unlike the 50 and 100 of the repository read above.
        assertEquals(List.of(100), reported);
        assertTrue(full.getEndOfMedia());
        assertTrue(full.getWriteProtected());
        // With end-of-media and write protection set, the session reports the cartridge as not
        // consistent and its content as FULL.
        assertFalse(full.isConsitent());
        assertEquals(SUPPORTED_CONTENT_STATE.FULL, full.getCartridge().getSupportedState());
        assertEquals("c1", full.getCartridge().getIdentifier().getPreviousUuid());
        AbstractPluginBackupObject<?> onTape = full.getBackup("vm1");
        // The only point on the cartridge is marked as the last savepoint.
        assertTrue(onTape.getSavepoints().get(0).isLast());

        // No backup info is requested for the empty cartridge. The session still reports cleared
        // flags, EMPTY content, a verified identity and the cartridge uuid.
        RepositorySessionHandler empty = new RepositorySessionHandler("job-1", new RepositoryHandler(library("c3")));
        read(empty, BackupProtocolUtils.buildRepositoryEndpoint(library("c3")));
        assertFalse(empty.getEndOfMedia());
        assertFalse(empty.getWriteProtected());
        assertEquals(SUPPORTED_CONTENT_STATE.EMPTY, empty.getCartridge().getSupportedState());
        assertEquals(IDENTITY_READ_OUTCOME.VERIFIED_ID, empty.getCartridge().getIdentityReadOutcome());
        assertEquals("c3", empty.getCartridge().getUuid());
    }
}
