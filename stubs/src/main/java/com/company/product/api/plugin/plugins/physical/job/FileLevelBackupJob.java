// Stand-in for the product's file-level backup job settings: the host folders the job backs up.
package com.company.product.api.plugin.plugins.physical.job;

import java.util.List;

public class FileLevelBackupJob {

    private final List<String> sourceFolders;

    public FileLevelBackupJob(final List<String> sourceFolders) {
        this.sourceFolders = sourceFolders;
    }

    public List<String> getSourceFolders() { return sourceFolders; }
}
