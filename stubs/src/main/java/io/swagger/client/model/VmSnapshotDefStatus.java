// Stand-in for the Nutanix REST client's model VmSnapshotDefStatus: the state of a VM snapshot.
package io.swagger.client.model;

import java.util.List;

public class VmSnapshotDefStatus {

    private List<VmSnapshotDefStatusSnapshotFileList> snapshotFileList;

    public List<VmSnapshotDefStatusSnapshotFileList> getSnapshotFileList() { return snapshotFileList; }
    public VmSnapshotDefStatus snapshotFileList(List<VmSnapshotDefStatusSnapshotFileList> snapshotFileList) { this.snapshotFileList = snapshotFileList; return this; }
}
