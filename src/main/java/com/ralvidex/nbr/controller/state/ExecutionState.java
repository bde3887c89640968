package com.ralvidex.nbr.controller.state;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of one run of a job for one source object, kept between the actions of the run.
 */
public abstract class ExecutionState<D extends DiskState> {

    /**
     * This run's disks or folders.
     */
    protected Map<String, D> disksCurrent = new LinkedHashMap<>();

    /**
     * The number of requests this run has sent to transporters.
     */
    protected int remoteCallIndex;

    public Map<String, D> getCurrentDisksState() {
        return disksCurrent;
    }

    /**
     * Takes the index of the next request of this run to a transporter; no two requests of a run
     * get the same one.
     */
    public int nextRemoteCallIndex() {
        return remoteCallIndex++;
    }
}
