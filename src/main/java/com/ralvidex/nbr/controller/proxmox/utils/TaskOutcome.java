package com.ralvidex.nbr.controller.proxmox.utils;

/**
 * How a request to the Proxmox host ended, with the task id when one was started and the reason
 * when it did not succeed. A request accepted without a task id counts as a success.
 */
@SuppressWarnings("nls")
public final class TaskOutcome {

    public enum STATE {
        SUCCEEDED, ACCEPTED_WITHOUT_TASK_ID, REJECTED, TIMED_OUT, FAILED, UNAVAILABLE, COMMAND_FAILED
    }

    private final STATE state;
    private final String upId;
    private final String reason;

    private TaskOutcome(STATE state, String upId, String reason) {
        this.state = state;
        this.upId = upId;
        this.reason = reason;
    }

    public static TaskOutcome succeeded(String upId) {
        return new TaskOutcome(STATE.SUCCEEDED, upId, null);
    }

    public static TaskOutcome acceptedWithoutTaskId() {
        return new TaskOutcome(STATE.ACCEPTED_WITHOUT_TASK_ID, null, null);
    }

    /**
     * The host refused the request; the reason is its own message.
     */
    public static TaskOutcome rejected(String reason) {
        return new TaskOutcome(STATE.REJECTED, null, reason == null ? "The Proxmox host refused the request" : reason);
    }

    public static TaskOutcome timedOut(String upId, long waitedSeconds) {
        return new TaskOutcome(STATE.TIMED_OUT, upId, "The task is still running after " + waitedSeconds + " s");
    }

    public static TaskOutcome failed(String upId, String exitStatus) {
        return new TaskOutcome(STATE.FAILED, upId, exitStatus);
    }

    public static TaskOutcome unavailable(String upId) {
        return new TaskOutcome(STATE.UNAVAILABLE, upId, "The status of the task is unavailable");
    }

    public static TaskOutcome commandFailed(String command, String message) {
        return new TaskOutcome(STATE.COMMAND_FAILED, null, "\"" + command + "\" failed: " + message);
    }

    public boolean isSuccess() {
        return state == STATE.SUCCEEDED || state == STATE.ACCEPTED_WITHOUT_TASK_ID;
    }

    public STATE getState() {
        return state;
    }

    /**
     * The task id, or null when no task was started.
     */
    public String getUpId() {
        return upId;
    }

    /**
     * Null on success.
     */
    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return state + (upId == null ? "" : " " + upId) + (reason == null ? "" : ": " + reason);
    }
}
