// Stand-in for the Proxmox VE API client library: the answer to a request that may start a task: accepted or not, the task id (UPID) if one was started, and the reason of a refusal.
package com.company.product.libs.proxmox.model;

public class TaskResponse {

    private final boolean success;
    private final String upId;
    private final String reason;

    public TaskResponse(boolean success, String upId, String reason) {
        this.success = success;
        this.upId = upId;
        this.reason = reason;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getUpId() {
        return upId;
    }

    public String getReason() {
        return reason;
    }
}
