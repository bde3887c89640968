/*
 * Prepares the state of a file-level physical backup run before data moves. It saves the host
 * configuration again only when its hash changes, rebuilds the current folder states from the
 * job's source folders and the previous run's states, and records a backup hint and a recovery
 * point name. execute casts the generic ticket and state to their physical file-level types, so
 * callers must pass those types.
 */
package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.features.job.JobConstants;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.state.FileLevelBackupState;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.DiskState;
import com.ralvidex.nbr.controller.physical.utils.Pm;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SummarizeFileLevelBackupAction extends ActionBase {
	private void doExecute(PhysicalJobTicket ticket, FileLevelBackupState state)
			throws ActionException {
		ByteString hostConfig = Pm.createFileLevelConfig(ticket);
		boolean needConfig = false;
		{
			byte[] hash = HashUtils.hash(hostConfig);
			// If no hash can be computed, the config is treated as changed, so it is stored again
			// rather than reused.
			if (null != hash) {
				// When the hash matches the stored one, the previous config file is kept. When it
				// differs, the new hash is saved and the config is written under a fresh random
				// name.
				if (!HashUtils.test(hash, state.getConfigHash())) {
					state.setConfigHash(hash);
					needConfig = true;
				}
			} else {
				needConfig = true;
			}
		}
		if (needConfig) {
			state.setConfig(UUID.randomUUID().toString());
			FileUtils.store(state.getConfig(), hostConfig);
		}
		BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
		hint.setName(ticket.getSourcePm().getName());
		// The current disk list is rebuilt from nothing on every run.
		state.getCurrentDisksState().clear();
		Set<String> currentFolders = new HashSet<>(
				ticket.getFileLevelBackupJob().getSourceFolders());
		// This is the union of the previous and the current folders. For example, previous {A,B}
		// and current {B,C} give {A,B,C}. B and C get active states, and A gets a skipped entry.
		Set<String> allFolders = new HashSet<>(state.getDisksState().keySet());
		allFolders.addAll(currentFolders);
		JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
		for (String folder : allFolders) {
			DiskState prev = null;
			if (state.getDisksState().containsKey(folder)) {
				prev = (DiskState) state.getDisksState().get(folder);
			}
			// new backup state
			if (currentFolders.contains(folder)) {
				DiskState folderState = state.newDisk();
				folderState.setUuid(folder).setLabel(folder)
						.setSourceBase(folder).setSourceCurrent(folder)
						.setShouldSkip(false);
				if (prev != null) {
					DifferentialBaseHelper.handleBaseActionForPreviousRunDiskForBackup(
							ticket, state, folderState, dtMode, prev);
				} else if (JobConstants.DIFF_TRACKING_MODE.NONE != dtMode
						&& JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != dtMode) {
					// A folder seen for the first time uses a differential base unless tracking is
					// NONE or HYPERVISOR.
					folderState
							.setBaseAction(DiffBaseAction.USE);
				}
				if (null != prev && !ticket.isFullWithActiveBackup()) {
					folderState.setTargetBase(prev.getTargetBase());
					// On a first run that has an existing base, REBUILD overrides any base action
					// set above.
					if (state.isFirstRun() && null != prev.getTargetBase()) {
						folderState.setBaseAction(DiffBaseAction.REBUILD);
					}
				}
				state.addCurrentDisk(folderState);
			} else if (null != prev) {
				// remove folder state data
				PluginInfoService
						.getService()
						.debug(PluginInfoService.Component.GENERAL,
								"Folder \"{0}\" is removed from File Level",
								new Object[] { folder });
				DiskState folderState = state.newDisk();
				// A removed folder keeps its base id and is marked DISCARD, so that base can be
				// dropped.
				folderState.setUuid(folder).setShouldSkip(true)
						.setBaseId(prev.getBaseId())
						.setBaseAction(DiffBaseAction.DISCARD);
				state.addCurrentDisk(folderState);
			}
		}
		if (null != ticket.getSourceVmMetadata()) {
			// The metadata is optional, and the hint carries it only when present.
			hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));
		}
		state.setBackupHint(hint.build());
		state.setRecoveryPoint(StringUtils.recoveryPointName(ticket
				.getTimestamp()));
	}

	@Override
	public void execute(JobTicket ticket, ExecutionState<?> state)
			throws ActionException {
		try {
			doExecute((PhysicalJobTicket) ticket, (FileLevelBackupState) state);
		} catch (StoppedActionException ex) {
			throw ex;
		}
	}
}
