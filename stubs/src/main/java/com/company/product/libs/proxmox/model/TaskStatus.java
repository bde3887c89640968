// Stand-in for the Proxmox VE API client library: the status of a task, "running" or "stopped", and the exit status of a stopped one.
package com.company.product.libs.proxmox.model;

public class TaskStatus {

    private final String status;
    private final String exitStatus;

    public TaskStatus(String status, String exitStatus) {
        this.status = status;
        this.exitStatus = exitStatus;
    }

    public boolean isRunning() {
        return "running".equals(status);
    }

    public boolean isOk() {
        return "OK".equals(exitStatus);
    }

    /**
     * A task that finished with warnings ends with the exit status "WARNINGS: n".
     */
    public boolean isWarning() {
        return exitStatus != null && exitStatus.startsWith("WARNINGS");
    }

    public String getExitStatus() {
        return exitStatus;
    }
}
