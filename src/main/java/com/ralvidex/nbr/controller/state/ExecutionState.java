package com.ralvidex.nbr.controller.state;

/**
 * The state of one run of a job for one source object, kept between the actions of the run.
 */
public abstract class ExecutionState<D extends DiskState> {
}
