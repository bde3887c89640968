package com.ralvidex.nbr.controller.execution;

/**
 * Thrown when the job was asked to stop. The job engine reports no error for it.
 */
@SuppressWarnings("nls")
public class StoppedActionException extends ActionException {

    private static final long serialVersionUID = 1L;

    public StoppedActionException() {
        super(FailureReason.STOPPED, "The job was stopped");
    }
}
