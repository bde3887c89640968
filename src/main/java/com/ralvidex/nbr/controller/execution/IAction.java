package com.ralvidex.nbr.controller.execution;

import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

/**
 * One step of a job. The job engine calls {@code execute}, and at the end of the run
 * {@code commit} on success or {@code cleanup} on failure or stop, with the same ticket and state.
 */
public interface IAction {

    void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException;

    void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException;

    void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException;
}
