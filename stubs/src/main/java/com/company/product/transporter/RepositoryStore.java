// Stand-in for the transporter's repository access: repositories and tape cartridges with their backups, files and
// skip logs, kept in memory, and the transporter's answers to the repository commands.
package com.company.product.transporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.FileHint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.RepositoryContent;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.RepositoryContent.BackupSummary;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

public class RepositoryStore {

    private static class Repository {
        final RepositoryContent.Builder statistics;
        final Map<String, BackupSummary.Builder> backups = new LinkedHashMap<>();
        final Map<String, Set<String>> files = new HashMap<>();

        Repository(final RepositoryContent.Builder statistics) {
            this.statistics = statistics;
        }
    }

    private final Map<String, Repository> repositories = new HashMap<>();
    private final Map<String, List<String>> skipLogs = new HashMap<>();

    /**
     * Adds a repository or a tape cartridge with what is known of it beside its backups: its id (a
     * cartridge's uuid), flags, capacity, the compression and deduplication sizes, the lock time
     * and, for a cartridge, the uuid of the cartridge it continues.
     */
    public synchronized RepositoryStore addRepository(final RepositoryContent.Builder repository) {
        repositories.put(repository.getId(), new Repository(repository.clone()));
        return this;
    }

    public synchronized RepositoryStore addPoint(final String repository, final String backup,
            final BackupProtocol.RecoveryPoint point) {
        repositories.get(repository).backups
                .computeIfAbsent(backup, id -> BackupSummary.newBuilder().setId(id))
                .addPoints(point);
        return this;
    }

    public synchronized RepositoryStore addFile(final String repository, final String backup, final String file) {
        repositories.get(repository).files.computeIfAbsent(backup, id -> new HashSet<>()).add(file);
        return this;
    }

    /**
     * Records the files that a folder backup skipped.
     */
    public synchronized RepositoryStore addSkipLog(final String folder, final String... files) {
        skipLogs.computeIfAbsent(folder, id -> new ArrayList<>()).addAll(List.of(files));
        return this;
    }

    /**
     * Lists the requested backup with all its points or the listed ones, or every backup when no
     * backup is named. An empty cartridge answers NO_DATA_DETECTED.
     */
    synchronized List<Status> readObject(final Request request) {
        Request.Endpoint source = request.getSource();
        Repository repository = repositories.get(source.getRepository().getId());
        if (repository == null) {
            return List.of(notFound(source));
        }
        RepositoryContent.Builder content = contentOf(repository);
        if (source.hasTape() && repository.backups.isEmpty()) {
            return List.of(Status.newBuilder(TransporterServer.failed(ErrorCode.NO_DATA_DETECTED, "The tape holds no data"))
                    .setRepository(content).build());
        }
        List<BackupSummary.Builder> read = new ArrayList<>();
        if (!source.getBackup().hasId()) {
            read.addAll(repository.backups.values());
        } else if (repository.backups.containsKey(source.getBackup().getId())) {
            read.add(repository.backups.get(source.getBackup().getId()));
        }
        List<Status> statuses = new ArrayList<>();
        for (int i = 0; i < read.size(); i++) {
            BackupSummary.Builder summary = read.get(i).clone();
            List<String> points = source.getBackup().getPointsList();
            if (!points.isEmpty()) {
                summary.clearPoints();
                read.get(i).getPointsList().stream().filter(point -> points.contains(point.getId())).forEach(summary::addPoints);
            }
            content.addBackups(summary);
            statuses.add(Status.newBuilder().setState(Status.State.PROGRESS).setProgress(100 * (i + 1) / read.size()).build());
        }
        statuses.add(Status.newBuilder().setState(Status.State.COMPLETED).setRepository(content).build());
        return statuses;
    }

    /**
     * Drops the points whose retention ended, unless only an interrupted consolidation is to be
     * resumed; with the verify flag, marks the backup's full points verified.
     */
    synchronized List<Status> consolidate(final Request request) {
        Request.Endpoint source = request.getSource();
        Repository repository = repositories.get(source.getRepository().getId());
        if (repository == null) {
            return List.of(notFound(source));
        }
        if (0 == (request.getFlags() & PrimaryProtocolExtender.consolidateResumeOnlyFlag())) {
            long now = System.currentTimeMillis();
            for (BackupSummary.Builder backup : repository.backups.values()) {
                for (int i = backup.getPointsCount() - 1; i >= 0; i--) {
                    if (backup.getPoints(i).hasRetentionTime() && backup.getPoints(i).getRetentionTime() < now) {
                        backup.removePoints(i);
                    }
                }
            }
        }
        if (0 != (request.getFlags() & PrimaryProtocolExtender.consolidateVerifyFlag())) {
            BackupSummary.Builder backup = repository.backups.get(source.getBackup().getId());
            if (backup == null) {
                return List.of(TransporterServer.failed(ErrorCode.OBJECT_NOT_FOUND, "No backup " + source.getBackup().getId()));
            }
            for (BackupProtocol.RecoveryPoint.Builder point : backup.getPointsBuilderList()) {
                if (point.getState() == BackupProtocol.RecoveryPoint.Quality.FULL) {
                    point.setState(BackupProtocol.RecoveryPoint.Quality.VERIFIED);
                }
            }
        }
        return List.of(Status.newBuilder().setState(Status.State.COMPLETED).setRepository(contentOf(repository)).build());
    }

    /**
     * Hands over the requested files of a backup.
     */
    synchronized List<Status> downloadFile(final Request request) {
        Request.Endpoint source = request.getSource();
        Repository repository = repositories.get(source.getRepository().getId());
        if (repository == null) {
            return List.of(notFound(source));
        }
        Set<String> files = repository.files.getOrDefault(source.getBackup().getId(), Set.of());
        Status.Builder done = Status.newBuilder().setState(Status.State.COMPLETED);
        for (FileHint file : request.getFilesList()) {
            if (!files.contains(file.getId())) {
                return List.of(TransporterServer.failed(ErrorCode.OBJECT_NOT_FOUND, "No file " + file.getId()));
            }
            done.addFiles(file);
        }
        return List.of(done.build());
    }

    /**
     * Lists the files that the backups of the requested folders skipped.
     */
    synchronized List<Status> readSkipLog(final Request request) {
        Status.Builder done = Status.newBuilder().setState(Status.State.COMPLETED);
        for (Request.FoldersPair folder : request.getFoldersList()) {
            for (String file : skipLogs.getOrDefault(folder.getId(), List.of())) {
                done.addFiles(FileHint.newBuilder().setId(file));
            }
        }
        return List.of(done.build());
    }

    /**
     * The repository's content without backups; the consumed, allocated and free sizes follow
     * from the points it holds.
     */
    private static RepositoryContent.Builder contentOf(final Repository repository) {
        long consumed = 0;
        for (BackupSummary.Builder backup : repository.backups.values()) {
            for (BackupProtocol.RecoveryPoint point : backup.getPointsList()) {
                consumed += point.getFootprint();
            }
        }
        return repository.statistics.clone()
                .setConsumed(consumed)
                .setAllocated(consumed)
                .setFree(repository.statistics.getCapacity() - consumed);
    }

    private static Status notFound(final Request.Endpoint source) {
        return TransporterServer.failed(ErrorCode.REPOSITORY_NOT_FOUND, "No repository " + source.getRepository().getId());
    }
}
