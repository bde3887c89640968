package com.ralvidex.nbr.controller.backup.remote;

/**
 * The session of a read of one backup: a repository session that takes the repository of the
 * first status naming one.
 */
public class BackupSessionHandler extends RepositorySessionHandler {

    public BackupSessionHandler(final String id) {
        super(id, (String) null);
    }
}
