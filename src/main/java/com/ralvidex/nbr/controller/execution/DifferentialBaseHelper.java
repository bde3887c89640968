package com.ralvidex.nbr.controller.execution;

import com.company.product.api.plugin.features.job.JobConstants;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;
import com.ralvidex.nbr.controller.state.ExecutionState;

/**
 * Decides what a run does with the differential bases of its disks and folders.
 */
public final class DifferentialBaseHelper {

    private DifferentialBaseHelper() {
    }

    /**
     * Carries the base of a disk or folder that the previous run backed up over to this run. With
     * the product's own change tracking the run uses that base, or rebuilds it when there is none
     * or the run is a full active backup. Without it the run needs no base, and an old one is
     * discarded.
     */
    public static void handleBaseActionForPreviousRunDiskForBackup(final JobTicket ticket,
            final ExecutionState<?> state, final DiskState current, final JobConstants.DIFF_TRACKING_MODE mode,
            final DiskState previous) throws ActionException {
        current.setBaseId(previous.getBaseId());
        if (JobConstants.DIFF_TRACKING_MODE.NONE == mode || JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == mode) {
            current.setBaseAction(null == previous.getBaseId() ? null : DiffBaseAction.DISCARD);
        } else if (null == previous.getBaseId() || ticket.isFullWithActiveBackup()) {
            current.setBaseAction(DiffBaseAction.REBUILD);
        } else {
            current.setBaseAction(DiffBaseAction.USE);
        }
    }
}
