// Stand-in for the Nutanix REST client's model VmSnapshotDefStatusSnapshotFileList: one disk file of a VM snapshot and the disk file it was taken of.
package io.swagger.client.model;

public class VmSnapshotDefStatusSnapshotFileList {

    private String filePath;
    private String snapshotFilePath;

    public String getFilePath() { return filePath; }
    public VmSnapshotDefStatusSnapshotFileList filePath(String filePath) { this.filePath = filePath; return this; }
    public String getSnapshotFilePath() { return snapshotFilePath; }
    public VmSnapshotDefStatusSnapshotFileList snapshotFilePath(String snapshotFilePath) { this.snapshotFilePath = snapshotFilePath; return this; }
}
