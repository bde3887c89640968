/*
 * Runs one vCenter task to its end, with subclass hooks deciding how to start it and how to map
 * its result and faults. execute makes up to three attempts. Each attempt calls run, which starts
 * a fresh server task through action() and polls its info once a second until success, error, stop
 * or timeout. Faults from starting or from the task's error state return to execute, where
 * checkException decides between another attempt after a 10 s pause and translateException. The
 * success flag and the timeouts are instance state, so the timeout setters must be called before
 * execute.
 */
package com.ralvidex.nbr.controller.vcloud.utils;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;

import java.rmi.RemoteException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * One vCenter task: action() starts it, and execute waits for its end, polling its info. A stop
 * of the job cancels the task; so does a timeout: the idle timeout counts the seconds without
 * progress, the completion timeout the seconds in all (0 means no limit). A fault that
 * checkException accepts, such as another task holding the object, makes it start the task again
 * a few times.
 */
@SuppressWarnings("nls")
public abstract class Task {

    /**
     * One second between reads of the task info, so timeouts are checked at one-second
     * granularity.
     */
    private static final long POLL_INTERVAL_MS = 1000;
    private static final long RETRY_DELAY_MS = 10 * 1000;
    /**
     * With every fault retryable, a task is started at most 3 times, with 2 * 10 = 20 s of pauses
     * in between.
     */
    private static final int ATTEMPTS = 3;

    private final String name;
    /**
     * Set only when a poll sees the success state; isSuccess stays false after any error, stop or
     * timeout.
     */
    private boolean success;
    /**
     * Seconds without a progress change before the task is cancelled; 60 * 60 = 3600 s by default.
     */
    private int idleTimeout = 60 * 60;
    /**
     * Seconds in all for one attempt; 0 (the default) or less disables this limit.
     */
    private int completionTimeout;

    public Task(final String name) {
        this.name = name;
    }

    /**
     * Called once per attempt, so every retry starts a new server task.
     */
    protected abstract com.vmware.vim25.mo.Task action() throws RemoteException;

    /**
     * The value execute returns; the default passes the task's result through unchanged.
     */
    protected Object translateResult(final Object taskResult) {
        return taskResult;
    }

    protected ActionException translateException(final Throwable th, final String message) {
        return translateVcloudException(th, message);
    }

    /**
     * Decides whether a fault allows another attempt; by default only TaskInProgress, and
     * subclasses may widen it.
     */
    protected boolean checkException(final Throwable th) {
        return th instanceof TaskInProgress;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Any value of 0 or less disables the idle limit, since expired requires a positive timeout.
     */
    public Task setIdleTimeout(final int idleTimeout) {
        this.idleTimeout = idleTimeout;
        return this;
    }

    public Task setCompletionTimeout(final int completionTimeout) {
        this.completionTimeout = completionTimeout;
        return this;
    }

    /**
     * Runs the task and gives its translated result. The stop token may be null.
     */
    public Object execute(final VcloudService service, final IStopToken stopToken) throws ActionException {
        // The loop ends only by returning a result or throwing; attempt 3 always throws when it
        // fails.
        for (int attempt = 1; ; ++attempt) {
            // Checked before each start, including retries, so a stop during the pause ends the
            // loop.
            if (isStopped(stopToken)) {
                throw new StoppedActionException();
            }
            Throwable fault;
            try {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Task {0} starts", name);
                return run(stopToken);
            } catch (RemoteException | RuntimeException ex) {
                // Server-side task faults rethrown by run land here too, so a TaskInProgress
                // reported by the running task also leads to a retry.
                fault = ex;
            }
            // For example, a fault on attempt 3, or any fault checkException rejects, goes
            // straight to translateException with the task name.
            if (attempt == ATTEMPTS || false == checkException(fault)) {
                throw translateException(fault, name);
            }
            PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Task {0} starts again after {1}",
                    name, fault);
            // An interrupt during this pause raises StoppedActionException instead of retrying.
            pause(RETRY_DELAY_MS);
        }
    }

    /**
     * An existing ActionException is given back; a fault becomes a GENERIC VcloudActionException
     * with the task's name as hint.
     */
    public static ActionException translateVcloudException(final Throwable th, final String name) {
        // An ActionException raised inside the task keeps its reason instead of being wrapped
        // again.
        if (th instanceof ActionException) {
            return (ActionException) th;
        }
        return VcloudActionException.translateVcloudException(th).setHint(name);
    }

    private Object run(final IStopToken stopToken) throws RemoteException, ActionException {
        final com.vmware.vim25.mo.Task task = action();
        // Both clocks start after action() returned, so the time to start the task counts toward
        // neither timeout.
        final long start = System.nanoTime();
        long lastProgress = start;
        // Starts as null, so the first poll that reports any progress resets the idle clock;
        // Objects.equals also handles a null progress.
        Integer progress = null;
        while (true) {
            final TaskInfo info = task.getTaskInfo();
            if (TaskInfoState.success == info.getState()) {
                success = true;
                return translateResult(info.getResult());
            }
            if (TaskInfoState.error == info.getState()) {
                if (null != info.getError() && null != info.getError().getFault()) {
                    // The server fault is rethrown with its own type so checkException and
                    // translateException can inspect it.
                    throw info.getError().getFault();
                }
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, name + " failed");
            }
            final long now = System.nanoTime();
            if (false == Objects.equals(progress, info.getProgress())) {
                progress = info.getProgress();
                lastProgress = now;
            }
            if (isStopped(stopToken)) {
                // The server task is cancelled before throwing, so it does not keep running after
                // the job stopped.
                cancel(task);
                throw new StoppedActionException();
            }
            // Example: idle limit 3600, progress stuck at 40 from t = 0; the poll at t = 3601 s
            // sees 3601e9 ns > 3600e9 ns, cancels and fails with "timed out". The completion limit
            // counts from start instead.
            if (expired(idleTimeout, lastProgress, now) || expired(completionTimeout, start, now)) {
                cancel(task);
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, name + " timed out");
            }
            pause(POLL_INTERVAL_MS);
        }
    }

    private void cancel(final com.vmware.vim25.mo.Task task) {
        try {
            task.cancelTask();
        } catch (RemoteException | RuntimeException ex) {
            // A failed cancel is only logged, so the stop or timeout exception still reaches the
            // caller.
            PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Failed to cancel task " + name, ex);
        }
    }

    private static boolean isStopped(final IStopToken stopToken) {
        return null != stopToken && stopToken.getStopFlag();
    }

    private static boolean expired(final int timeout, final long since, final long now) {
        // Compares nanoTime differences, which stay correct across wall-clock changes; the limit
        // must be strictly exceeded.
        return timeout > 0 && now - since > TimeUnit.SECONDS.toNanos(timeout);
    }

    private static void pause(final long millis) throws StoppedActionException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag for callers up the stack, and treats the interrupt as a
            // stop.
            Thread.currentThread().interrupt();
            throw new StoppedActionException();
        }
    }
}
