package com.ralvidex.nbr.controller.execution;

import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

/**
 * An action with nothing to commit or clean up unless it says otherwise.
 */
public abstract class ActionBase implements IAction {

    @Override
    public abstract void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException;

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    }
}
