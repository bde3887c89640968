/*
 * Tests the static helpers that turn plugin repository, tape, folder and job models into
 * transporter protocol messages, and the helpers that read backup data back through a transporter.
 * Before each test, a local TransporterServer is started over an in-memory RepositoryStore that
 * holds repository "r1" with backup "vm1" and two points, and it is closed after the test, so the
 * read tests go through a real server. The builder tests check encoded paths, options and flag
 * bits by decoding them with the same utility's predicates. The request tests check that ids
 * combine the job uuid with an index that advances on each call sharing the job and state.
 */
package com.ralvidex.nbr.controller.backup.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.features.repository.RepositoryConstants.COMPRESSION;
import com.company.product.api.plugin.features.repository.RepositoryConstants.DATA_STORAGE_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryConstants.DEVICE_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryConstants.S3_STORAGE_CLASS;
import com.company.product.api.plugin.features.repository.RepositoryConstants.S3_VENDOR;
import com.company.product.api.plugin.features.repository.RepositoryConstants.TYPE;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.features.repository.model.PluginLocalFolder;
import com.company.product.api.plugin.features.tape.TapeConstants.TAPE_CARTRIDGE_COMPRESSION;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.TransporterConstants.LOGGING_LEVEL;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.plugins.nas.common.FileShareHostInfo;
import com.company.product.transporter.RepositoryStore;
import com.company.product.transporter.TransporterServer;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils.OperationType;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.RepositoryContent;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

class BackupProtocolUtilsTest {

    /**
     * An empty anonymous subclass gives a concrete ExecutionState, which is passed with the job to
     * every request builder and target read. In the request test, ids advance from job-0 to job-2
     * across such calls.
     */
    private final ExecutionState<DiskState> state = new ExecutionState<>() {
    };
    private TransporterServer server;
    private JobTicket job;

    @BeforeEach
    void startTransporter() throws Exception {
        // The id "r1" matches the uuid that local() sets, so target reads made with local() as the
        // repository find this content.
        RepositoryStore store = new RepositoryStore().addRepository(RepositoryContent.newBuilder().setId("r1"));
        // Both points share a timestamp and a folder hint "f" but have different folder paths; p1
        // carries disk "d1" while p2 has an empty disk value. The latest-point test expects p2,
        // the point added second.
        store.addPoint("r1", "vm1", point("p1", "d1", "/data@1")).addPoint("r1", "vm1", point("p2", "", "/data@2"));
        // The client side reads the port back from the server instead of fixing it.
        server = new TransporterServer(store);
        // The job aims every target read at this server, repository r1 and backup vm1. The failure
        // test overwrites these fields, which is harmless because this method rebuilds the job for
        // each test.
        job = new JobTicket() {
        }.setUuid("job").setTargetTransporter(new Transporter("localhost", server.getPort()))
                .setTargetRepository(local()).setTargetBackup("vm1");
    }

    @AfterEach
    void stopTransporter() throws Exception {
        // Closing here runs after every test, including failing ones, so servers are not left open
        // between tests.
        server.close();
    }

    /**
     * Builds a VMware point with footprint 100, one disk hint with the fixed id "id-a", and one
     * folder hint "f" whose folder value differs per point.
     */
    private static BackupProtocol.RecoveryPoint point(final String id, final String disk, final String folder) {
        return BackupProtocol.RecoveryPoint.newBuilder().setId(id).setType(BackupProtocol.BackupType.VMWARE_VM)
                .setTimestamp("2024-05-01T10:00:00.000Z").setFootprint(100)
                .addDisks(BackupProtocol.DiskHint.newBuilder().setId("id-a").setLabel("a").setDisk(disk))
                .addFolders(BackupProtocol.FolderHint.newBuilder().setId("f").setLabel("f").setFolder(folder)).build();
    }

    /**
     * Returns a fresh model on each call, so tests can chain setters onto it without affecting
     * other tests.
     */
    private static PluginBackupRepository local() {
        return new PluginBackupRepository().setUuid("r1").setType(TYPE.LOCAL).setPath("/backups");
    }

    /**
     * Only the identifier uuid is set; endpoint tests read it back as the repository id.
     */
    private static PluginTapeCartridge cartridge(final String uuid) {
        return new PluginTapeCartridge().setIdentifier(new PluginTapeCartridgeIdentifier().setUuid(uuid));
    }

    @Test
    void localRepositoryAndFlagDecodersRoundTrip() throws ActionException {
        Request.BackupRepository built = BackupProtocolUtils.buildRepository(local().setUseEncryption(true)
                .setEncryptionPassword("secret").setUseDeduplication(true), OperationType.CREATE_REPOSITORY).build();
        assertEquals("r1", built.getId());
        assertEquals("/backups", built.getPath());
        assertEquals("secret", built.getPassword());
        assertTrue(BackupProtocolUtils.isCreateRepository(built.getFlags()));
        assertTrue(BackupProtocolUtils.isChunked(built.getFlags()));
        assertTrue(BackupProtocolUtils.isDeduplicated(built.getFlags()));
        // Every COMPRESSION constant must survive encoding into flags and decoding back, so a new
        // constant without a flag mapping fails here.
        for (COMPRESSION compression : COMPRESSION.values()) {
            int flags = BackupProtocolUtils.buildRepository(local().setCompression(compression)).getFlags();
            assertEquals(compression, BackupProtocolUtils.getCompression(flags));
        }
        // With INCREMENTAL_WITH_FULL_BACKUPS, the deduplication request is dropped: neither the
        // chunked nor the deduplicated bit is set. Because no operation type is given, the create
        // bit is clear too.
        int fulls = BackupProtocolUtils.buildRepository(local().setUseDeduplication(true)
                .setDataStorageType(DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS)).getFlags();
        assertFalse(BackupProtocolUtils.isChunked(fulls));
        assertFalse(BackupProtocolUtils.isDeduplicated(fulls));
        assertFalse(BackupProtocolUtils.isCreateRepository(fulls));
        // A DELL_EMC deduplication appliance with immutability gets the worm bit, an "nfs:" prefix
        // before its path, and the options string "ddboost".
        Request.BackupRepository worm = BackupProtocolUtils.buildRepository(new PluginBackupRepository()
                .setType(TYPE.DEDUPLICATION_APPLIANCE).setDeviceType(DEVICE_TYPE.DELL_EMC)
                .setBackupImmutabilitySupport(true).setPath("dd/store")).build();
        assertTrue(BackupProtocolUtils.isWormProtected(worm.getFlags()));
        assertEquals("nfs:dd/store", worm.getPath());
        assertEquals("ddboost", worm.getOptions());
    }

    @Test
    void sharesGetTheirSchemeCredentialsAndMountOptions() throws ActionException {
        Request.BackupRepository cifs = BackupProtocolUtils.buildRepository(new PluginBackupRepository()
                .setType(TYPE.SHARE).setPath("//nas/backups").setUsername("user").setPassword("")
                .setAdvancedMountOptions("vers=3.0")).build();
        assertEquals("cifs://nas/backups", cifs.getPath());
        assertEquals("user", cifs.getUser());
        assertFalse(cifs.hasPassword());
        assertEquals("vers=3.0", cifs.getOptions());
        // An NFS share only gets the "nfs:" prefix, and with no mount options the options field
        // stays unset.
        Request.BackupRepository nfs = BackupProtocolUtils.buildRepository(new PluginBackupRepository()
                .setType(TYPE.NFS_SHARE).setPath("nas:/export")).build();
        assertEquals("nfs:nas:/export", nfs.getPath());
        assertFalse(nfs.hasOptions());
    }

    @Test
    void s3RepositoriesGetRegionStorageClassAndTuningOptions() throws ActionException {
        Request.BackupRepository amazon = BackupProtocolUtils.buildRepository(new PluginBackupRepository()
                .setType(TYPE.AMAZON_S3).setPath("s3://s3.eu-west-2.amazonaws.com/bucket").setUsername("key")
                .setPassword("secret").setS3StorageClass(S3_STORAGE_CLASS.STANDARD_INFREQUENT_ACCESS)
                .setS3ReadParallelism(10)).build();
        assertEquals("s3://s3.eu-west-2.amazonaws.com/bucket", amazon.getPath());
        assertEquals("key", amazon.getUser());
        assertEquals("region=eu-west-2,storageclass=STANDARD_IA,readparallel=10,readchunk=64,readahead=64",
                amazon.getOptions());
        // For an S3-compatible vendor, the ";us-east-1" suffix is cut from the path and becomes
        // the region. The pinned key, given with a leading comma, appears once in the options. The
        // copy range of 8 MB becomes 8 × 1024 × 1024 = 8388608 bytes. Read parallelism defaults to
        // 100 here, against the 10 set explicitly above.
        Request.BackupRepository swarm = BackupProtocolUtils.buildRepository(new PluginBackupRepository()
                .setType(TYPE.S3_COMPATIBLE).setS3Vendor(S3_VENDOR.DATACORE_SWARM).setPath("s3://swarm.lan/b;us-east-1")
                .setPinnedKey(",pinnedkey=sha256//abc").setS3MaxRetryCount(5).setS3CopyRangeSizeInMb(8)).build();
        assertEquals("s3://swarm.lan/b", swarm.getPath());
        assertEquals("region=us-east-1,pinnedkey=sha256//abc,uploadchunk=67108864,downloadchunk=1048576,firstretry=5000"
                + ",maxretries=5,copyrange=8388608,readparallel=100,readchunk=64,readahead=64", swarm.getOptions());
        // A QUOBJECT repository is rejected with IllegalArgumentException instead of producing
        // options.
        assertThrows(IllegalArgumentException.class, () -> BackupProtocolUtils.buildRepository(
                new PluginBackupRepository().setType(TYPE.QUOBJECT).setPath("s3://quobject.lan/b")));
    }

    @Test
    void endpointsWrapARepositoryOrATapeCartridge() throws ActionException {
        Request.Endpoint repository = BackupProtocolUtils.buildRepositoryEndpoint(local()).build();
        assertEquals("r1", repository.getRepository().getId());
        assertFalse(repository.hasTape());
        Request.Endpoint library = BackupProtocolUtils.buildRepositoryEndpoint(new PluginTapeLibraryBackupLocation()
                .setLibrary("lib1").setDrive("/dev/nst0").setCartridge(cartridge("c1"))
                .setCartridgeCompression(TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED)).build();
        assertEquals("c1", library.getRepository().getId());
        assertEquals("lib1", library.getTape().getLibrary());
        assertTrue(library.getTape().getCompression());
        // Software-based compression leaves the drive's hardware compression off, yet
        // compressionFlags still encodes it: SOFTWARE_BASED_BEST decodes as COMPRESSION.BEST.
        PluginTapeStandaloneDriveBackupLocation drive = new PluginTapeStandaloneDriveBackupLocation()
                .setDrive("/dev/nst1").setBlockSize(262144).setCartridge(cartridge("c2"))
                .setCartridgeCompression(TAPE_CARTRIDGE_COMPRESSION.SOFTWARE_BASED_BEST);
        Request.Endpoint standalone = BackupProtocolUtils.buildRepositoryEndpoint(drive).build();
        assertEquals("c2", standalone.getRepository().getId());
        assertEquals(262144, standalone.getTape().getBlockSize());
        assertFalse(standalone.getTape().getCompression());
        assertEquals(COMPRESSION.BEST, BackupProtocolUtils.getCompression(BackupProtocolUtils.compressionFlags(drive)));
    }

    @Test
    void foldersGetANameBasedIdAndTheirScheme() throws ActionException {
        Request.BackupRepository cifs = BackupProtocolUtils.buildFolder(new PluginCifsFolder().setUsername("u")
                .setPassword("p").setPath("//nas/share/")).build();
        assertEquals("cifs://nas/share", cifs.getPath());
        assertEquals(-1, cifs.getFlags());
        String product = PluginInfoService.getService().getProductName();
        // The id is a name-based (MD5, type 3) UUID of the product name, a space, and
        // "user:password@path". Equal credentials and paths therefore always give equal ids.
        assertEquals(UUID.nameUUIDFromBytes((product + " u:p@//nas/share").getBytes()).toString(), cifs.getId());
        // A local folder path is passed through as is, with no scheme prefix.
        assertEquals("C:\\", BackupProtocolUtils.buildFolder(new PluginLocalFolder().setPath("C:\\")).getPath());
        Request.BackupRepository nfs = BackupProtocolUtils.buildFolder(new FileShareHostInfo()
                .setConnectionType(FileShareHostInfo.ConnectionType.NFS).setPath("nas:/export"), true).build();
        assertEquals("nfs:nas:/export", nfs.getPath());
        assertEquals(-2, nfs.getFlags());
        // The collect request omits the trailing slash yet yields the same id as the CIFS folder
        // above, which shows the id is built from the trimmed path.
        Request.BackupRepository collect = BackupProtocolUtils.buildFolder((CollectNasInfoRequest) new CollectNasInfoRequest()
                .setConnectionType(FileShareHostInfo.ConnectionType.CIFS).setPath("//nas/share")
                .setUsername("u").setPassword("p")).build();
        assertEquals(cifs.getId(), collect.getId());
        assertEquals("u", collect.getUser());
    }

    @Test
    void requestBuildersNameTheCommandAndTakeTheNextCallIndex() throws ActionException {
        // Only the DEBUG logging level matters for the flags asserted below; this port is not the
        // test server's.
        Transporter debug = new Transporter("localhost", 1).setLoggingLevel(LOGGING_LEVEL.DEBUG);
        Request read = BackupProtocolUtils.readBackupRequest(job, state, debug, local(), "vm1", "p1").build();
        assertEquals("job-0", read.getId());
        assertEquals(Command.READ_OBJECT.getCode(), read.getCommand());
        assertEquals(PrimaryProtocolExtender.debugLogFlag(), read.getFlags());
        assertEquals(List.of("p1"), read.getSource().getBackup().getPointsList());
        // With the default logging level, no flag bits are set, and the requested file id is
        // carried as the first file entry.
        Request download = BackupProtocolUtils.fileDownloadRequest(job, state, new Transporter("localhost", 1),
                local(), "vm1", null, "f1").build();
        assertEquals("job-1", download.getId());
        assertEquals(0, download.getFlags());
        assertEquals("f1", download.getFiles(0).getId());
        Request skip = BackupProtocolUtils.readSkipLogRequest(job, state, Request.FoldersPair.newBuilder().setId("f").build()).build();
        assertEquals("job-2", skip.getId());
        assertEquals(Command.READ_SKIP_LOG.getCode(), skip.getCommand());
        // The verify builder takes no job or state; it sends CONSOLIDATE_REPOSITORY with the
        // verify flag and the backup id as the source.
        Request verify = BackupProtocolUtils.verifyBackupObjectRequest(local(), "vm1").build();
        assertEquals(Command.CONSOLIDATE_REPOSITORY.getCode(), verify.getCommand());
        assertEquals(PrimaryProtocolExtender.consolidateVerifyFlag(), verify.getFlags());
        assertEquals("vm1", verify.getSource().getBackup().getId());
    }

    @Test
    void targetReadsGoThroughTheTransporter() throws ActionException {
        assertEquals("p2", BackupProtocolUtils.latestTargetRecoverypoint(job, state));
        assertEquals(Map.of("f", Set.of("/data@1", "/data@2")), BackupProtocolUtils.readRetainedFolderTables(job, state));
        BackupSessionHandler session = BackupProtocolUtils.readBackupSession(job, state, "p1");
        assertEquals("r1", session.getRepository());
        // Only one savepoint is returned although vm1 holds two, because the session was read for
        // point p1 alone.
        assertEquals(1, session.getBackup("vm1").getSavepoints().size());
        assertEquals("p1", session.getBackupHint("vm1").resolveLastSavepoint().getId());
    }

    @Test
    void anUnknownBackupOrRepositoryFails() throws ActionException {
        job.setTargetBackup("vm2");
        ActionException corrupted = assertThrows(ActionException.class,
                () -> BackupProtocolUtils.latestTargetRecoverypoint(job, state));
        assertEquals(FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED, corrupted.getReason());
        assertNull(BackupProtocolUtils.readRetainedFolderTables(job, state));
        job.setTargetRepository(local().setUuid("r2"));
        ActionException invalid = assertThrows(ActionException.class,
                () -> BackupProtocolUtils.readBackupSession(job, state, null));
        assertEquals(FailureReason.TRANSPORTER_BACKUP_REPOSITORY_INVALID, invalid.getReason());
    }
}
