// Stand-in for the Nutanix REST client's model VmSnapshotIntentResponse: a VM snapshot.
package io.swagger.client.model;

public class VmSnapshotIntentResponse {

    private VmSnapshotDefStatus status;

    public VmSnapshotDefStatus getStatus() { return status; }
    public VmSnapshotIntentResponse status(VmSnapshotDefStatus status) { this.status = status; return this; }
}
