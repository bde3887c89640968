/*
 * Turns the status messages of a repository or tape session into a model of that repository and
 * the backups it holds. Every status that reaches completed or progress goes through
 * processStatus. It records repository-wide flags and sizes, or, when a cartridge model is held,
 * the cartridge's fill and write-protection state. It then converts each recovery point of each
 * backup summary into a typed savepoint, grouped per backup id in backups, with disk and folder
 * labels mirrored in hints. State builds up across statuses, and sizedSavepoints keeps each
 * savepoint's size counted once per backup. Callers read the results through the getters once the
 * session has ended.
 */
package com.ralvidex.nbr.controller.backup.remote;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginSavepoint;
import com.company.product.api.plugin.plugins.generic.repository.model.GenericPluginBackupObject;
import com.company.product.api.plugin.plugins.generic.repository.model.GenericPluginSavepoint;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginSavepoint;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.api.plugin.plugins.nas.model.NasPluginSavepoint;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginSavepoint;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginSavepoint;
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginSavepoint;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginSavepoint;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginBackupObject;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginSavepoint;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginSavepoint;
import com.company.product.api.plugin.plugins.vme.repository.model.VmePluginBackupObject;
import com.company.product.api.plugin.plugins.vme.repository.model.VmePluginSavepoint;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.RepositoryHandler;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.DataUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Holds result of each backup operation on repository level and on backup object.
 * Status message from job session is parsed using this class.
 */
public class RepositorySessionHandler extends ExtendedIoHandler
{
	// Common parametes
	private String                                                  repository;
	/**
	 * Set only from the repository flags in the non-tape branch; while it is DISABLED,
	 * compressionRatio returns 0 and uncompressed is never refreshed.
	 */
	private RepositoryConstants.COMPRESSION                         compression;
	/**
	 * When false, deduplicationRatio returns 0 and the deduplicated and logical sizes are left at
	 * their previous values.
	 */
	private boolean                                                 isDeduplicated;
	/**
	 * When true, setSavePointProperties types every savepoint as FULL whatever its recovery point
	 * state.
	 */
	private boolean                                                 isChunked;
	/**
	 * Derived two ways: for a cartridge it is true only when the tape is not full and the reported
	 * repository id equals the cartridge uuid; otherwise it comes from the repository flags.
	 */
	private boolean                                                 isConsistent;
	private boolean                                                 isShifted;
	private boolean                                                 hasMetadataBackup;
	/**
	 * The byte counts below are copied from the repository content, and a negative reported value
	 * is stored as Long.MAX_VALUE.
	 */
	private long                                                    capacity;
	private long                                                    free;
	private long                                                    allocated;
	private long                                                    consumed;
	private long                                                    uncompressed;
	private long                                                    deduplicated;
	private long                                                    logical;
	/**
	 * Becomes true only when the repository is deduplicated and the status actually carries a
	 * logical size.
	 */
	private boolean                                                 hasLogical;
	private long                                                    lockTimestamp;
	private boolean                                                 storageImmutabilityEnabled;
	private boolean                                                 hasImmutabilityCheckResult;
	/**
	 * Starts empty and is replaced only by non-empty details, so the last non-empty details of the
	 * session win.
	 */
	private String                                                  responseDetails = "";
	/**
	 * Keyed by backup summary id; savepoints from later statuses are appended to the object
	 * created for the first one.
	 */
	private HashMap<String, AbstractPluginBackupObject>             backups;
	/**
	 * Rebuilt per summary on every status, so for each backup id it holds the hints of the most
	 * recent status that listed that backup.
	 */
	private HashMap<String, BackupObjectHint>                       hints;
	/**
	 * Stays null for handlers built without a listener, in which case progress() skips reporting.
	 */
	private ProgressListener                                        progress;
	/**
	 * A non-null cartridge selects the tape branch of processStatus and makes isSized always count
	 * sizes. Only the list constructor and the metadata constructor for non-backup repositories
	 * create one.
	 */
	private PluginTapeCartridge                                     cartridge;
	/**
	 * Appended to by every processed status; it is never cleared.
	 */
	private List<PrimaryProtocol.FileHint>                          fileHints;

	/**
	 * Per backup id, the savepoint uuids whose consumed size has already been added, so a point
	 * repeated within or across statuses is counted once.
	 */
	private final Map<String, Set<String>> sizedSavepoints = new HashMap<>();

	/**
	 * Pairs a disk's id with its disk value for one labelled disk of a savepoint;
	 * resolveLastSavepoint rewrites the disk value.
	 */
	public static class DiskHint
	{
		private String     uuid;
		// NULL if created state is cleared
		private String     disk;

		public DiskHint(String  uuid, String disk)
		{
			this.uuid  = uuid;
			this.disk  = disk;
		}

		public String getId()
		{
			return uuid;
		}

		public String getDisk()
		{
			return disk;
		}

		/**
		 * Called by resolveLastSavepoint to carry a disk value over from an earlier savepoint, or
		 * to set it to null when no savepoint had one.
		 */
		public void setDisk(String disk)
		{
			this.disk = disk;
		}
	}

	public static class FolderHint
	{
		private String     uuid;
		private String     folder;

		public FolderHint(String  uuid, String folder)
		{
			this.uuid  = uuid;
			this.folder = folder;
		}

		public String getId()
		{
			return uuid;
		}

		public String getFolder()
		{
			return folder;
		}
	}


	/**
	 * Label-keyed disk and folder data of one recovery point, plus its quality and immutability
	 * info as reported in the status.
	 */
	public static class SavepointHint
	{
		private String                                uuid;
		private HashMap<String, DiskHint>             labeledDisks;
		private HashMap<String, FolderHint>           labeledFolders;
		private BackupProtocol.RecoveryPoint.Quality  quality;
		private BackupProtocol.ImmutabilityInfo       immutabilityInfo;

		public SavepointHint(String uuid)
		{
			this.uuid         = uuid;
			this.labeledDisks = new HashMap<>();
			this.labeledFolders = new HashMap<>();
			// Quality stays UNKNOWN unless processStatus finds a state on the recovery point.
			this.setQuality(BackupProtocol.RecoveryPoint.Quality.UNKNOWN);
		}

		public String getId()
		{
			return uuid;
		}

		/**
		 * A second disk with the same label replaces the earlier entry.
		 */
		public void addDisk(String label, String id, String disk)
		{
			labeledDisks.put(label, new DiskHint(id, disk));
		}

		public void addFolder(String label, String id, String folder)
		{
			labeledFolders.put(label, new FolderHint(id, folder));
		}

		public HashMap<String, FolderHint> getLabeledFolders()
		{
			return labeledFolders;
		}

		/**
		 * The label must be one added through addDisk, since the lookup result is dereferenced
		 * directly.
		 */
		public String getId(String label)
		{
			return labeledDisks.get(label).getId();
		}

		public String getDisk(String label)
		{
			return labeledDisks.get(label).getDisk();
		}

		public HashMap<String, DiskHint> getLabeledDisks()
		{
			return labeledDisks;
		}

		public BackupProtocol.RecoveryPoint.Quality getQuality()
		{
			return quality;
		}

		public void setQuality(BackupProtocol.RecoveryPoint.Quality quality)
		{
			this.quality = quality;
		}

		public void setImmutabilityInfo(BackupProtocol.ImmutabilityInfo immutabilityInfo)
		{
			this.immutabilityInfo = immutabilityInfo;
		}

		public BackupProtocol.ImmutabilityInfo getImmutabilityInfo() {
			return immutabilityInfo;
		}
	}

	/**
	 * Collects the savepoint hints of one backup in the order their recovery points were listed in
	 * the status.
	 */
	public static class BackupObjectHint
	{
		private String	uuid;
		private ArrayList<SavepointHint> savepoints;

		public BackupObjectHint(String uuid)
		{
			this.uuid   = uuid;
			this.savepoints = new ArrayList<SavepointHint>();
		}

		public String getId()
		{
			return uuid;
		}

		public void addSavepoint(SavepointHint savepoint)
		{
			savepoints.add(savepoint);
		}

		/**
		 * Merges the disk values of all savepoints into the last one, taking for each label the
		 * latest non-empty value. For example, with s1 {a: d1, b: d2} and s2 {a: empty, b: d3}, s2
		 * becomes {a: d1, b: d3}. A label of the last savepoint with no non-empty value anywhere
		 * gets null. The last hint is changed in place, and null is returned when there are no
		 * savepoints.
		 */
		public SavepointHint resolveLastSavepoint()
		{
			if (savepoints.size() == 0)
			{
				return null;
			}
			HashMap<String, String> disks = new HashMap<String, String>();
			for (SavepointHint savepoint : savepoints)
			{
				for (String label : savepoint.getLabeledDisks().keySet())
				{
					DiskHint disk = savepoint.getLabeledDisks().get(label);
					if (null != disk.getDisk() &&
							false == disk.getDisk().isEmpty())
						disks.put(label, disk.getDisk());
				}
			}
			// Only labels present on the last savepoint are written; labels seen solely on earlier
			// savepoints are dropped.
			SavepointHint last = savepoints.get(savepoints.size() - 1);
			for (String label : last.getLabeledDisks().keySet())
			{
				last.getLabeledDisks().get(label).setDisk(disks.get(label));
			}
			return last;
		}

		public ArrayList<SavepointHint>	getSavepoints()
		{
			return savepoints;
		}
	}

	// Create Repository List session handler
	public RepositorySessionHandler(String id, ProgressListener progress, String cartridgeUuid)
	{
		// The repository id stays null here, so processStatus adopts the id of the first status
		// that carries one. The cartridge starts with the given uuid and a null previous uuid
		// until a status supplies the reference.
		super(id);
		this.progress = progress;
		this.backups	= new HashMap<String, AbstractPluginBackupObject>();
		this.hints		= new HashMap<String, BackupObjectHint>();
		this.fileHints = new ArrayList<PrimaryProtocol.FileHint>();
		this.cartridge	= new PluginTapeCartridge();
		cartridge.
			setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED).
			setAccessType(TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.RW).
			setIdentifier(new PluginTapeCartridgeIdentifier().
					setUuid(cartridgeUuid).
					setPreviousUuid(null)).
			setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_ID);
	}


	// Create Repository Metadata session handler
	public RepositorySessionHandler(String id, RepositoryHandler repository)
	{
		// Builds either repository counters or a cartridge model, but never both. Which one it
		// builds decides every later branch in processStatus and whether the tape getters throw.
		super(id);
		// check for Backup repository or TapeRepository
				if (repository.isBackupRepository()) {
					this.repository      = repository.getUuid();
					this.compression     = RepositoryConstants.COMPRESSION.DISABLED;
					this.isDeduplicated  = false;
					this.capacity        = 0l;
					this.free            = 0l;
					this.allocated       = 0l;
					this.consumed        = 0l;
					this.uncompressed    = 0l;
					this.deduplicated    = 0l;
					this.logical         = 0l;
					this.hasLogical      = false;
					this.lockTimestamp   = 0l;
				} else {
					// Tape path: the repository field stays null and is filled by the first status
					// with an id; the cartridge uuid is the handler's uuid.
					this.cartridge = new PluginTapeCartridge();
					cartridge.
						setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED).
						setAccessType(TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.RW).
						setIdentifier(new PluginTapeCartridgeIdentifier().
								setUuid(repository.getUuid())).
						setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_ID);
				}

		this.backups        = new HashMap<String, AbstractPluginBackupObject>();
		this.hints          = new HashMap<String, BackupObjectHint>();
		this.fileHints      = new ArrayList<PrimaryProtocol.FileHint>();

	}

	// Create one Repository instance
	public RepositorySessionHandler(String id, String repository)
	{
		// No cartridge is created, so statuses are read as disk repository content and every
		// savepoint size goes through the duplicate check.
		super(id);
		this.repository   = repository;
		this.compression  = RepositoryConstants.COMPRESSION.DISABLED;
		this.isDeduplicated = false;
		this.capacity     = 0l;
		this.free         = 0l;
		this.allocated    = 0l;
		this.consumed     = 0l;
		this.uncompressed = 0l;
		this.deduplicated = 0l;
		this.logical      = 0l;
		this.hasLogical   = false;
		this.lockTimestamp = 0l;
		this.backups      = new HashMap<String, AbstractPluginBackupObject>();
		this.hints        = new HashMap<String, BackupObjectHint>();
		this.fileHints    = new ArrayList<PrimaryProtocol.FileHint>();
	}


	/**
	 * Same as the two-argument constructor, with a listener that progress() feeds with percentage
	 * reports.
	 */
	public RepositorySessionHandler(String id, String repository, ProgressListener progress)
	{
		this(id, repository);
		this.progress = progress;
	}


	public String getRepository()
	{
		return repository;
	}


	public void setRepository(String repository)
	{
		this.repository = repository;
	}


	public long getCapacity()
	{
		return capacity;
	}


	public long getFree()
	{
		return free;
	}


	public long getAllocated()
	{
		return allocated;
	}


	public long getConsumed()
	{
		return consumed;
	}


	public long getUncompressed()
	{
		return uncompressed;
	}


	public long getDeduplicated()
	{
		return deduplicated;
	}


	public long getLogical() {
		return logical;
	}


	public boolean hasLogical() {
		return hasLogical;
	}


	public RepositoryConstants.COMPRESSION getCompression()
	{
		return compression;
	}


	// ratio between consumed and uncompressed * 10000
	public int compressionRatio()
	{
		if (compression == RepositoryConstants.COMPRESSION.DISABLED ||
				uncompressed <= 0)
			return 0;
		return (int) (10000 * consumed / uncompressed);
	}


	public boolean isChunked()
	{
		return this.isChunked;
	}


	public boolean isDeduplicated()
	{
		return isDeduplicated;
	}


	// ratio between deduplicated and consumed
	public int deduplicationRatio()
	{
		// Returns 0 unless the repository is deduplicated, consumed is positive and deduplicated
		// is below consumed. For example, deduplicated 3000 and consumed 12000 give 10000 * 3000 /
		// 12000 = 2500.
		if (isDeduplicated == false ||
				consumed <= 0     ||
					  deduplicated >= consumed)
			return 0;
		return (int) (10000 * deduplicated / consumed);
	}


	public long getLockTimestamp()
	{
		return lockTimestamp;
	}


	public boolean isStorageImmutabilityEnabled() {
		return storageImmutabilityEnabled;
	}


	public boolean hasImmutabilityCheckResult() {
		return hasImmutabilityCheckResult;
	}


	public String getResponseDetails() {
		return responseDetails;
	}


	/**
	 * For a cartridge this holds only after a status has been processed; the constructors leave it
	 * false.
	 */
	public boolean isConsitent()
	{
		return isConsistent;
	}


	/**
	 * Only meaningful for handlers holding a cartridge; a disk repository handler gets an
	 * INTERNAL_ERROR ActionException instead of a value.
	 */
	public boolean getEndOfMedia() throws ActionException
	{
		if (null != cartridge)
			return TapeConstants.SUPPORTED_CONTENT_STATE.FULL == cartridge.getSupportedState();
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}


	/**
	 * READ_ONLY access here comes from TapeUtils.isWriteProtected(status) as applied by
	 * processStatus or failed.
	 */
	public boolean getWriteProtected() throws ActionException
	{
		if (null != cartridge)
			return cartridge.getAccessType() == TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.READ_ONLY;
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}


	public boolean isShifted() {
		return isShifted;
	}

	public boolean hasMetadataBackup() {
		return hasMetadataBackup;
	}


	/**
	 * Returns null for an id that no processed status has listed.
	 */
	public AbstractPluginBackupObject getBackup(String id)
	{
		return backups.get(id);
	}

	/**
	 * Returns the map's live values view, so it reflects savepoints added by later statuses.
	 */
	public Collection<AbstractPluginBackupObject> getBackups()
	{
		return backups.values();
	}

	public PluginTapeCartridge getCartridge()
	{
		return cartridge;
	}


	/**
	 * The returned hint holds only that backup's points from the latest status listing it.
	 */
	public BackupObjectHint getBackupHint(String id)
	{
		return hints.get(id);
	}

	public List<PrimaryProtocol.FileHint> getFileHints()
	{
		return fileHints;
	}

	/**
	 * The base handler records the completion first; processStatus then reads the final status the
	 * same way as progress statuses.
	 */
	@Override
	public void
			completed(PrimaryProtocol.Status status) throws ActionException
	{
		super.completed(status);

		processStatus(status);

	}

	/**
	 * A status may carry repository content, file hints or both. Repository content with no id is
	 * ignored entirely, while file hints are still appended.
	 */
	private void processStatus(PrimaryProtocol.Status status) throws ActionException {
		if (status.hasResponseDetails() && !status.getResponseDetails().isEmpty()) {
			responseDetails = status.getResponseDetails();
		}
		if (status.hasRepository())
		{
			PrimaryProtocol.Status.RepositoryContent	  content    = status.getRepository();
			// Skip repository status that does not provide the repository ID.
			if (content.hasId() == false)
			{
				return;
			}
			// The first id seen becomes this handler's repository; any later status with a
			// different id aborts with TRANSPORTER_BACKUP_REPOSITORY_INVALID.
			if (null == repository)
			{
				repository = content.getId();
			}
			else if (false == repository.equals(content.getId()))
			{
				throw new ActionException (ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_INVALID);
			}
			// Used both to grade the cartridge fill state and to bound the summary loop below.
			int								 backupsNumber = content.getBackupsCount(); // current repository
			// These two flags adjust the last flag of the first and last points of this status; on
			// a disk repository isFirstOnCrossTape stays false.
			boolean isFirstOnCrossTape = false; // first savepoint on cartridge if it`s incomplete it will be last too
			boolean isLastOnTape = false; 	//last savepoint on cartridge if it`s inconsistent(incomplete, verified, corrupted) it shouldn`t be last

			// Tape branch: a full tape is FULL, otherwise any listed backup makes it NOT_EMPTY,
			// else EMPTY. For example, a tape that is not full with 3 backups becomes NOT_EMPTY.
			if (null != cartridge) {
				boolean  endOfMedia  = TapeUtils.isFull(status);
				TapeConstants.SUPPORTED_CONTENT_STATE contentState = null;
			    if (true == endOfMedia)
			    	contentState = TapeConstants.SUPPORTED_CONTENT_STATE.FULL;
			    else if (backupsNumber > 0)
			    	contentState = TapeConstants.SUPPORTED_CONTENT_STATE.NOT_EMPTY;
			    else
			    	contentState = TapeConstants.SUPPORTED_CONTENT_STATE.EMPTY;
			    cartridge.
			    	setAccessType(TapeUtils.isWriteProtected(status)).
			    	setSupportedState(contentState);
			    // Compare identifier from status with cartridge identifier
		    	cartridge.getIdentifier().setPreviousUuid(status.getRepository().getReference());
		    	isConsistent = false == endOfMedia &&
		    			repository.equals(cartridge.getIdentifier().getUuid());

		    	isFirstOnCrossTape = !cartridge.getIdentifier().getPreviousUuid().isEmpty();
		    	// Re-armed per status, so the last point of this status can be marked by the loop
		    	// below.
		    	isLastOnTape = false;
			} else {
				// Disk repository branch: every flag is decoded from the same flags word, and the
				// immutability pair comes from the WORM flags.
				compression      = BackupProtocolUtils.getCompression (content.getFlags());
				isChunked        = BackupProtocolUtils.isChunked (content.getFlags());
				isDeduplicated   = BackupProtocolUtils.isDeduplicated(content.getFlags());
				isConsistent     = BackupProtocolUtils.isConsistent(content.getFlags());
				isShifted        = BackupProtocolUtils.isShifted(content.getFlags());
				hasMetadataBackup = BackupProtocolUtils.hasMetadataBackup(content.getFlags());
				storageImmutabilityEnabled = BackupProtocolUtils.isWormProtected(content.getFlags());
				hasImmutabilityCheckResult = BackupProtocolUtils.hasWormVerdict(content.getFlags());
				// A negative count is stored as Long.MAX_VALUE rather than kept negative.
				capacity         = content.getCapacity() >= 0 ? content.getCapacity() : Long.MAX_VALUE;
				free             = content.getFree()     >= 0 ? content.getFree() : Long.MAX_VALUE;
				allocated        = content.getAllocated() >= 0 ? content.getAllocated() : Long.MAX_VALUE;
				consumed         = content.getConsumed() >= 0 ? content.getConsumed() : Long.MAX_VALUE;

				// Without compression, uncompressed keeps its earlier value, which is 0 from the
				// constructor.
				if (compression != RepositoryConstants.COMPRESSION.DISABLED)
					uncompressed = content.getUncompressed() >= 0 ? content.getUncompressed() : Long.MAX_VALUE;
				if (isDeduplicated)
					deduplicated = content.getDeduplicated() >= 0 ? content.getDeduplicated() : Long.MAX_VALUE;

				if (isDeduplicated && content.hasLogical()) {
					logical = content.getLogical() >= 0 ? content.getLogical() : Long.MAX_VALUE;
					hasLogical = true;
				}

				// Copied as sent, including 0 or negative values, with no MAX_VALUE substitution.
				lockTimestamp = content.getLockTimestamp();
			}
			// Each summary is one backup; its recovery points are turned into savepoints and
			// merged into backups under the summary id.
			for (int backupsIterator = 0; backupsIterator < backupsNumber; ++backupsIterator)
			{
				PrimaryProtocol.Status.RepositoryContent.BackupSummary	summary = content.getBackups(backupsIterator);

				// Fill the status found
				int								  cpus     = 0;
				// These hardware values live per summary, not per point, so a point without a hint
				// field reuses the value from an earlier point of the same summary.
				long							  memory   = 0;
				String							  name     = "";
				String							  version  = "";
				String							  biosUuid = "";
				String 							  generation = "";

				// A fresh hint object per summary replaces any hint stored for this backup id by
				// an earlier status.
				BackupObjectHint        backupHint = new BackupObjectHint(summary.getId());

				// Typed holders declared per summary; each supported point assigns the one
				// matching its type and points abstractPoint at it.
				AwsPluginSavepoint awsPoint = null;
				VmwarePluginSavepoint vmwarePoint = null;
				HypervPluginSavepoint hypervPoint = null;
				NutanixPluginSavepoint nutanixPoint = null;
				PhysicalPluginSavepoint physicalPoint = null;
				GenericPluginSavepoint genericPoint = null;
				AbstractPluginSavepoint abstractPoint = null;
				Office365PluginSavepoint officePoint = null;
				VcloudPluginSavepoint vcloudPoint = null;
				NasPluginSavepoint nasPoint = null;
				ProxmoxPluginSavepoint proxmoxPoint = null;
				VmePluginSavepoint vmePoint = null;
				FileLevelPluginSavepoint fileLevelPoint = null;

				// Add all savepoints
				long footprint = 0l;
				// Counts points whose savepoint uuid was already sized for this backup, either
				// earlier in this status or in a previous one.
				int repeatedRecords = 0;
				int pointsListSize = summary.getPointsList().size();
				for (int recoveryPointsIterator = 0; recoveryPointsIterator < pointsListSize; ++recoveryPointsIterator)
				{
					BackupProtocol.RecoveryPoint	  point     = summary.getPointsList().get(recoveryPointsIterator);
					
					// Marks the final point of the final summary. While isFirstOnCrossTape is
					// still set, that is, when this point is also the first one of a continued
					// cartridge, the cross-tape rule below decides instead.
					if (!isFirstOnCrossTape && (backupsIterator == backupsNumber - 1)
							&& recoveryPointsIterator == pointsListSize - 1) {
						isLastOnTape = true;
					}
					 

					SavepointHint hint = new SavepointHint(point.getId());

					if (point.hasState())
						hint.setQuality(point.getState());
					hint.setImmutabilityInfo(point.getImmutability());
					// The point's footprint becomes the savepoint's consumed size and feeds the
					// backup total.
					footprint = point.getFootprint();

					if (point.hasHint())
					{
						if (point.getHint().hasCpus())
							cpus   = point.getHint().getCpus();
						// The hint memory is multiplied by 1024 * 1024, so 4096 becomes
						// 4294967296.
						if (point.getHint().hasMemory())
							memory = 1024L * 1024L * point.getHint().getMemory();
						if (point.getHint().hasBiosUuid())
							biosUuid = point.getHint().getBiosUuid();
						if (point.getHint().hasName())
							name   = point.getHint().getName();
						if (point.getHint().hasVersion())
							version =  point.getHint().getVersion();
						if (point.getHint().hasVmGeneration())
							generation =  point.getHint().getVmGeneration();

					}
					// Takes the first non-null block size found among the disks; FOLDER points may
					// also take it from their folders.
					Integer blockSize  = null;

					// Add disks
					ArrayList<PboDisk> disks = new ArrayList<>(point.getDisksCount());
					for (int k = 0; k < point.getDisksCount(); ++k)
					{
						BackupProtocol.DiskHint diskHint = point.getDisks(k);
						String disk = diskHint.getLabel();
						boolean isRoot = false;
						// On EC2 instances a disk counts as root when its label starts with one of
						// these device prefixes, e.g. "/dev/xvda1".
						if (point.getType().equals(BackupProtocol.BackupType.EC2_INSTANCE)){
							isRoot = disk.startsWith("/dev/sda") || disk.startsWith("/dev/xvda") || disk.startsWith("xvda");
						}
						// The label serves as both identifier and name, and the capacity is
						// divided by 1024, e.g. 10737418240 becomes 10485760.
						disks.add(new PboDisk().setIdentifier(disk)
								.setName(disk)
								.setCapacityKb(diskHint.getCapacity() / 1024)
								.setIsRoot(isRoot));
						if (blockSize == null) {
							blockSize = DataUtils.getBlockSize(diskHint);
						}
						// Mirrors the disk into the hint with its id and disk value for later
						// lookup through getBackupHint.
						hint.addDisk(disk, diskHint.getId(), diskHint.getDisk());
					}
					for (BackupProtocol.FolderHint folderHint : point.getFoldersList())
					{
						hint.addFolder(folderHint.getLabel(), folderHint.getId(), folderHint.getFolder());
					}
					// Add NICs
					ArrayList<PboNic> nics = new ArrayList<>(point.getNicsCount());
					for (int k = 0; k < point.getNicsCount(); ++k)
					{
						// Each NIC is identified by its MAC address and named by its label.
						nics.add(new PboNic().setIdentifier(point.getNics(k).getMac())
							.setName(point.getNics(k).getLabel())
							.setPrivateIp(point.getNics(k).getPrivateIp()));
					}
					/* Create appropriate vm save point */
					if (point.getType().equals(BackupProtocol.BackupType.VMWARE_VM))
					{
						// Each branch parses the timestamp with Joda DateTime.parse, which throws
						// IllegalArgumentException on text it cannot read. Only GENERIC points
						// first pass through fixIncorrectTimestamp.
						vmwarePoint =  new VmwarePluginSavepoint();
						vmwarePoint.setHwVersion(version).setHwUuid(biosUuid)
						.setCoreCount(cpus)
						.setMemorySize(memory)
						.setCreated(DateTime.parse(point.getTimestamp()))
						.setName(name)
						.setVirtualDisks(disks)
						.setVirtualNics(nics)
						.setConsumedSize(footprint)
						.setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
						abstractPoint = vmwarePoint;
					}
					else if ( point.getType().equals(BackupProtocol.BackupType.VCLOUD_VAPP) || point.getType().equals(BackupProtocol.BackupType.VCLOUD_VM) ){
						// vApp and VM points share one savepoint type; the distinction is kept
						// only in the source type when the backup object is first created.
						vcloudPoint = new VcloudPluginSavepoint();
						vcloudPoint.setHwVersion(version).setHwUuid(biosUuid)
						.setCoreCount(cpus)
						.setMemorySize(memory)
						.setCreated(DateTime.parse(point.getTimestamp()))
						.setName(name)
						.setVirtualDisks(disks)
						.setVirtualNics(nics)
						.setConsumedSize(footprint)
						.setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
						abstractPoint = vcloudPoint;
					}
					else if (point.getType().equals(BackupProtocol.BackupType.EC2_INSTANCE)){
						// Instance and virtualization types are read directly from the point hint;
						// CPU, memory and hardware identity are not set for this type.
						awsPoint = new AwsPluginSavepoint();
						awsPoint.setInstanceType(point.getHint().getInstanceType()).setVirtualizationType(point.getHint().getVirtualizationType())
						.setCreated(DateTime.parse(point.getTimestamp()))
						.setName(name)
						.setVirtualDisks(disks)
						.setVirtualNics(nics)
						.setConsumedSize(footprint)
						.setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
						abstractPoint = awsPoint;
					}
					else if (point.getType().equals(BackupProtocol.BackupType.HYPERV_VM)){
						hypervPoint = new HypervPluginSavepoint();
						// The same as the other VM branches, plus the VM generation taken from the
						// hint.
						hypervPoint.setHwVersion(version).setVmGeneration(generation).setHwUuid(biosUuid)
						.setCoreCount(cpus)
						.setMemorySize(memory)
						.setCreated(DateTime.parse(point.getTimestamp()))
						.setName(name)
						.setVirtualDisks(disks)
						.setVirtualNics(nics)
						.setConsumedSize(footprint)
						.setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
						abstractPoint = hypervPoint;
					} else if (point.getType().equals(BackupProtocol.BackupType.AHV_VM)) {
						nutanixPoint = new NutanixPluginSavepoint();
						nutanixPoint.setHwVersion(version).setHwUuid(biosUuid)
						.setCoreCount(cpus)
						.setMemorySize(memory)
						.setCreated(DateTime.parse(point.getTimestamp()))
						.setName(name)
						.setVirtualDisks(disks)
						.setVirtualNics(nics)
						.setConsumedSize(footprint)
						.setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
						abstractPoint = nutanixPoint;
					}
					else if (point.getType().equals(BackupProtocol.BackupType.BAREMETAL)){
						physicalPoint = new PhysicalPluginSavepoint();
						// Here the BIOS uuid becomes the BIOS GUID and the hint version becomes
						// the operating system.
						physicalPoint.setBiosGuid(biosUuid)
						.setCoreCount(cpus)
						.setMemorySize(memory)
						.setOs(version)
						.setName(name)
						.setCreated(DateTime.parse(point.getTimestamp()))
						.setVirtualDisks(disks)
						.setVirtualNics(nics)
						.setConsumedSize(footprint)
						.setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
						abstractPoint = physicalPoint;
					}
					else if (point.getType().equals(BackupProtocol.BackupType.SAAS)) {
						officePoint = new Office365PluginSavepoint();
						// The principal name from the hint becomes the original id of the item.
						officePoint.setOriginalId(point.getHint().getPrincipalName());
						officePoint.setCreated(DateTime.parse(point.getTimestamp())).setConsumedSize(footprint)
								.setName(name).setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
						// The statistics bytes are read as UTF-8; a failure is only logged and the
						// savepoint is kept without statistics.
						try {
							officePoint.setStatistics(point.getStatistics().toStringUtf8());
						} catch (Exception e) {
							PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, e);
						}
						abstractPoint = officePoint;
					}
					else if (point.getType().equals(BackupProtocol.BackupType.FOLDER)) {
						// No disks, NICs or retention date are set. Sizes are summed over folders,
						// e.g. capacities 100 and 50 with full capacities 1000 and 400 give a
						// delta of 150 and a source size of 1400.
						nasPoint = (NasPluginSavepoint) new NasPluginSavepoint().setUuid(point.getId())
								.setConsumedSize(footprint)
								.setCreated(DateTime.parse(point.getTimestamp()))
								.setName(name);
						long folderSizeOnHost = 0;
						long folderSizeOnHostDelta = 0;
						for (BackupProtocol.FolderHint folder : point.getFoldersList()) {
							folderSizeOnHostDelta += folder.getCapacity();
							folderSizeOnHost += folder.getFullCapacity();
							// Folder block sizes are used only when no disk supplied a non-null
							// one.
							if(blockSize == null) {
								blockSize = DataUtils.getBlockSize(folder);
							}
						}
						nasPoint.setSourcesSize(folderSizeOnHost).setSourcesSizeDelta(folderSizeOnHostDelta);
						abstractPoint = nasPoint;
					}
					else if (point.getType().equals(BackupProtocol.BackupType.PROXMOX_VM)) {
						proxmoxPoint = new ProxmoxPluginSavepoint();
						proxmoxPoint.setHwVersion(version).setHwUuid(biosUuid)
								.setCoreCount(cpus)
								.setMemorySize(memory)
								.setCreated(DateTime.parse(point.getTimestamp()))
								.setName(name)
								.setVirtualDisks(disks)
								.setVirtualNics(nics)
								.setConsumedSize(footprint)
								.setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
						abstractPoint = proxmoxPoint;
					}
					else if (point.getType().equals(BackupProtocol.BackupType.VME_VM)) {
						vmePoint = new VmePluginSavepoint();
						vmePoint.setHwUuid(biosUuid)
								.setCoreCount(cpus)
								.setMemorySize(memory)
								.setCreated(DateTime.parse(point.getTimestamp()))
								.setName(name)
								.setVirtualDisks(disks)
								.setVirtualNics(nics)
								.setConsumedSize(footprint)
								.setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
						abstractPoint = vmePoint;
					} else if (point.getType().equals(BackupProtocol.BackupType.FILE_LEVEL)) {
						// Same folder size sums as FOLDER points, but no block size comes from
						// folders, and the OS and retention date are set.
						fileLevelPoint = (FileLevelPluginSavepoint) new FileLevelPluginSavepoint().setUuid(point.getId())
								.setConsumedSize(footprint)
								.setCreated(DateTime.parse(point.getTimestamp()))
								.setName(name);
						long folderSizeOnHost = 0;
						long folderSizeOnHostDelta = 0;
						for (BackupProtocol.FolderHint folder : point.getFoldersList()) {
							folderSizeOnHostDelta += folder.getCapacity();
							folderSizeOnHost += folder.getFullCapacity();
						}
						fileLevelPoint.setSourcesSize(folderSizeOnHost).setSourcesSizeDelta(folderSizeOnHostDelta)
								.setOs(version)
								.setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
						abstractPoint = fileLevelPoint;
					} else if (point.getType().equals(BackupProtocol.BackupType.GENERIC)) {
						// Only this type's timestamp is normalised before parsing, both here and
						// for the backup's last update.
						genericPoint = new GenericPluginSavepoint();
						genericPoint.setCreated(DateTime.parse(fixIncorrectTimestamp(point.getTimestamp()))).setName(name).setConsumedSize(footprint)
							.setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
						abstractPoint = genericPoint;
					}
					else {
						// An unsupported type is logged and the point is skipped.
						PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Not supported backup {0} \"{1}\"", summary.getId(), point.getId());
						continue;
					}

					// Applies only to the first point of a status for a continued cartridge.
					// INCOMPLETE makes it not last, FULL or UNKNOWN makes it last, and VERIFIED or
					// CORRUPTED leave it unchanged. The flag is then cleared.
					if (isFirstOnCrossTape) {
						if (point.getState() == BackupProtocol.RecoveryPoint.Quality.INCOMPLETE) {
							abstractPoint.setLast(false);
						}else if (point.getState() == BackupProtocol.RecoveryPoint.Quality.FULL ||
									point.getState() == BackupProtocol.RecoveryPoint.Quality.UNKNOWN) {
							abstractPoint.setLast(true);
						}
						isFirstOnCrossTape = false;
						}

					// On a disk repository the flag is also set for the final point, so an
					// INCOMPLETE final point is marked not last there as well.
					if (isLastOnTape) {
						if (point.getState() == BackupProtocol.RecoveryPoint.Quality.INCOMPLETE ) {
							abstractPoint.setLast(false);
						}
					}

					// The block size may remain null when no disk or folder supplied one.
					abstractPoint.setBlockSize(blockSize);
					// Must run before isSized, because it can replace the savepoint uuid with the
					// id extracted from the point id, and duplicates are detected on that final
					// uuid.
					setSavePointProperties(abstractPoint, point);
					backupHint.addSavepoint(hint);

					// sized decides whether this point's footprint is added to an existing
					// backup's consumed size.
					boolean sized = isSized(summary.getId(), abstractPoint.getUuid());
					if (!sized) repeatedRecords++;
					// Add or update a backup in backups
					if (null != vmwarePoint)
					{
						// Existing backup: append and add the size unless it was already counted.
						// New backup: its consumed size starts at this point's size.
						if (backups.containsKey(summary.getId()))
						{
							backups.get(summary.getId()).getSavepoints().add(vmwarePoint);
							addConsumedSize(backups.get(summary.getId()), vmwarePoint, sized);
						} else {
							List<VmwarePluginSavepoint>	vmwarePoints = new ArrayList<VmwarePluginSavepoint>();
							vmwarePoints.add(vmwarePoint);
							backups.put(summary.getId(),
								(new VmwarePluginBackupObject()).
								setSavepoints(vmwarePoints).
								setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP).
								setUuid(summary.getId()).
								setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).
										getTimestamp())).setConsumedSize(vmwarePoint.getConsumedSize()));
						}
					}
					else if ( null != vcloudPoint) {
						if (backups.containsKey(summary.getId()))
						{
							backups.get(summary.getId()).getSavepoints().add(vcloudPoint);
							addConsumedSize(backups.get(summary.getId()), vcloudPoint, sized);
						}
						else
						{
							List<VcloudPluginSavepoint>	vcloudPoints = new ArrayList<VcloudPluginSavepoint>();
							vcloudPoints.add(vcloudPoint);
							AbstractPluginBackupObject	backupObject =  (new VcloudPluginBackupObject()).
									setSavepoints(vcloudPoints).
									setUuid(summary.getId()).
									setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).
											getTimestamp())).
									setConsumedSize(vcloudPoint.getConsumedSize());

							// The vCloud source type is fixed by the type of the point that first
							// creates the object.
							switch (point.getType()) {
								case VCLOUD_VAPP:
									backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP);
									break;
								case VCLOUD_VM:
									backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM);
									break;
								default:
									backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM);
									break;
							}

							backups.put(summary.getId(), backupObject);
						}
					}
					else if (null != awsPoint)
					{
						if (backups.containsKey(summary.getId()))
						{
							backups.get(summary.getId()).getSavepoints().add(awsPoint);
							addConsumedSize(backups.get(summary.getId()), awsPoint, sized);
						}
						else
						{
							List<AwsPluginSavepoint>	awsPoints = new ArrayList<AwsPluginSavepoint>();
							awsPoints.add(awsPoint);
							backups.put(summary.getId(),
								(new AwsPluginBackupObject()).
								setSavepoints(awsPoints).
								setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP).
								setUuid(summary.getId()).
								setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).
										getTimestamp())).
								setConsumedSize(awsPoint.getConsumedSize()));

						}
					}
					else if (null != hypervPoint)
					{
						if (backups.containsKey(summary.getId()))
						{
							backups.get(summary.getId()).getSavepoints().add(hypervPoint);
							addConsumedSize(backups.get(summary.getId()), hypervPoint, sized);
						}
						else
						{
							List<HypervPluginSavepoint>	hypervPoints = new ArrayList<HypervPluginSavepoint>();
							hypervPoints.add(hypervPoint);
							backups.put(summary.getId(),
								(new HypervPluginBackupObject()).
								setSavepoints(hypervPoints).
								setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP).
								setUuid(summary.getId()).
								setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).
										getTimestamp())).
								setConsumedSize(hypervPoint.getConsumedSize()));

						}
					} else if (null != nutanixPoint) {
						if (backups.containsKey(summary.getId()))
						{
							backups.get(summary.getId()).getSavepoints().add(nutanixPoint);
							addConsumedSize(backups.get(summary.getId()), nutanixPoint, sized);
						}
						else
						{
							List<NutanixPluginSavepoint>	nutanixPoints = new ArrayList<NutanixPluginSavepoint>();
							nutanixPoints.add(nutanixPoint);
							backups.put(summary.getId(),
								(new NutanixPluginBackupObject()).
								setSavepoints(nutanixPoints).
								setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP).
								setUuid(summary.getId()).
								setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).
										getTimestamp())).
								setConsumedSize(nutanixPoint.getConsumedSize()));

						}
					}
					else if (null != physicalPoint)
					{
						if (backups.containsKey(summary.getId()))
						{
							backups.get(summary.getId()).getSavepoints().add(physicalPoint);
							addConsumedSize(backups.get(summary.getId()), physicalPoint, sized);
						}
						else
						{
							List<PhysicalPluginSavepoint>	physicalPoints = new ArrayList<PhysicalPluginSavepoint>();
							physicalPoints.add(physicalPoint);
							backups.put(summary.getId(),
								(new PhysicalPluginBackupObject()).
								setSavepoints(physicalPoints).
								setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP).
								setUuid(summary.getId()).
								setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).
										getTimestamp())).
								setConsumedSize(physicalPoint.getConsumedSize()));
						}
					} else if (null != officePoint) {
						if (backups.containsKey(summary.getId())) {
							backups.get(summary.getId()).getSavepoints().add(officePoint);
							addConsumedSize(backups.get(summary.getId()), officePoint, sized);
						} else {
							List<Office365PluginSavepoint> officePoints = new ArrayList<>();
							officePoints.add(officePoint);
							AbstractPluginBackupObject	backupObject =  (new Office365PluginBackupObject()).
									setSavepoints(officePoints).
									setUuid(summary.getId()).
									setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).
											getTimestamp())).
									setConsumedSize(officePoint.getConsumedSize());
							// The entry type is resolved from the summary type name. If that is
							// UNDEFINED, the hint's instance type name is tried, and names that do
							// not match are ignored. If it is still undefined, REPOSITORY is used.
							// For example, UNDEFINED with an instance type of TEAMS gives
							// O365_TEAMS.
							JavaProtocolExtender.EntryType entryType = JavaProtocolExtender.EntryType.valueOf(summary.getType());

							if (Objects.isNull(entryType) || Objects.equals(entryType, JavaProtocolExtender.EntryType.UNDEFINED)) {
								try {
									entryType = JavaProtocolExtender.EntryType.valueOf(point.getHint().getInstanceType());
								} catch (IllegalArgumentException ignored) {
								}
							}
							if (Objects.isNull(entryType) || Objects.equals(entryType, JavaProtocolExtender.EntryType.UNDEFINED)) {
								entryType = JavaProtocolExtender.EntryType.REPOSITORY;
							}
							switch (entryType) {
								case USER_MAILBOX:
									backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_USER);
									break;
								case OTHER_MAILBOX:
									backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_OTHER);
									break;
								case GROUP_MAILBOX:
									backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.O365_GROUP);
									break;
								case SHARE_POINT_PERSONAL:
									backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT_PERSONAL);
									break;
								case SHARE_POINT_NON_PERSONAL:
									backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT);
									break;
								case SHARE_POINT_GROUP:
									backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT_GROUP);
									break;
								case USER_ONE_DRIVE:
									backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.ONE_DRIVE);
									break;
								case TEAMS:
									backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.O365_TEAMS);
									break;
								// REPOSITORY and any other unmatched entry type land here and are
								// stored as VM_BACKUP after a warning.
								default:
									PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Cannot detect backup type {0}",
										summary.getId());
									backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
									break;
							}

							backups.put(summary.getId(), backupObject);
						}
					} else if (null != nasPoint) {
						if (backups.containsKey(summary.getId())) {
							backups.get(summary.getId()).getSavepoints().add(nasPoint);
							addConsumedSize(backups.get(summary.getId()), nasPoint, sized);
						} else {
							List<NasPluginSavepoint> nasPoints = new ArrayList<>();
							nasPoints.add(nasPoint);
							backups.put(summary.getId(),
									(new NasPluginBackupObject()).
											setSavepoints(nasPoints).
											setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP).
											setUuid(summary.getId()).
											setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).
													getTimestamp())).
											setConsumedSize(nasPoint.getConsumedSize()));
						}
					} else if (null != proxmoxPoint) {
						if (backups.containsKey(summary.getId())) {
							backups.get(summary.getId()).getSavepoints().add(proxmoxPoint);
							addConsumedSize(backups.get(summary.getId()), proxmoxPoint, sized);
						} else {
							List<ProxmoxPluginSavepoint> proxmoxPoints = new ArrayList<>();
							proxmoxPoints.add(proxmoxPoint);
							backups.put(summary.getId(),
									(new ProxmoxPluginBackupObject()).
											setSavepoints(proxmoxPoints).
											setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP).
											setUuid(summary.getId()).
											setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).
													getTimestamp())).
											setConsumedSize(proxmoxPoint.getConsumedSize()));
						}
					} else if (null != vmePoint) {
						if (backups.containsKey(summary.getId())) {
							backups.get(summary.getId()).getSavepoints().add(vmePoint);
							addConsumedSize(backups.get(summary.getId()), vmePoint, sized);
						} else {
							List<VmePluginSavepoint>	vmePoints = new ArrayList<>();
							vmePoints.add(vmePoint);
							backups.put(summary.getId(),
									(new VmePluginBackupObject()).
											setSavepoints(vmePoints).
											setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP).
											setUuid(summary.getId()).
											setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).
													getTimestamp())).setConsumedSize(vmePoint.getConsumedSize()));
						}
					} else if (null != fileLevelPoint) {
						if (backups.containsKey(summary.getId())) {
							backups.get(summary.getId()).getSavepoints().add(fileLevelPoint);
							addConsumedSize(backups.get(summary.getId()), fileLevelPoint, sized);
						} else {
							List<FileLevelPluginSavepoint>	fileLevelPoints= new ArrayList<FileLevelPluginSavepoint>();
							fileLevelPoints.add(fileLevelPoint);
							backups.put(summary.getId(),
									(new FileLevelPluginBackupObject()).
											setSavepoints(fileLevelPoints).
											setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.FILE_LEVEL).
											setUuid(summary.getId()).
											setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).
													getTimestamp())).setConsumedSize(fileLevelPoint.getConsumedSize()));
						}
					} else if (null != genericPoint) {
						if (backups.containsKey(summary.getId())) {
							backups.get(summary.getId()).getSavepoints().add(genericPoint);
							addConsumedSize(backups.get(summary.getId()), genericPoint, sized);
						} else {
							List<GenericPluginSavepoint> savepoints = new ArrayList<>();
							savepoints.add(genericPoint);
							backups.put(summary.getId(),
								(new GenericPluginBackupObject()).
								setSavepoints(savepoints).
								setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.SELF_BACKUP).
								setUuid(summary.getId()).
								setLastUpdated(DateTime.parse(fixIncorrectTimestamp(summary.getPoints(summary.getPointsCount() - 1).
										getTimestamp()))).
								setConsumedSize(genericPoint.getConsumedSize()));

						}
					}else{
						PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Not supported backup {0}", summary.getId());
					}
					// Stored on every point, which always puts the same per-summary object under
					// its id.
					hints.put(backupHint.getId(), backupHint);
				}
				// Logs one summary line per backup instead of one line per repeated record.
				if (repeatedRecords > 0) {
					PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Backup {0} lists {1} repeated recovery point record(s); each point size is counted once", summary.getId(), repeatedRecords);
				}
			}

		}
		// Both progress and completed statuses append their file hints, and nothing here removes
		// duplicates.
		if(status.getFilesList() != null) {
			for(PrimaryProtocol.FileHint fileHint : status.getFilesList()) {
				fileHints.add(fileHint);
			}
		}
	}

	/**
	 * Always true when a cartridge is held. Otherwise Set.add returns true only the first time a
	 * savepoint uuid appears for that backup: with points p1, p1, the second call returns false.
	 */
	private boolean isSized(String backupId, String savepointId) {
		return null!=cartridge || sizedSavepoints.computeIfAbsent(backupId, id -> new HashSet<>()).add(savepointId);
	}

	/**
	 * Adds the point's size to the backup total only when isSized reported it as newly seen.
	 */
	private static void addConsumedSize(AbstractPluginBackupObject backup, AbstractPluginSavepoint point, boolean sized) {
		if (sized) {
			backup.setConsumedSize(backup.getConsumedSize() + point.getConsumedSize());
		}
	}

	/**
	 * Only strings longer than 24 characters that contain "UTC" are rewritten. The day is read
	 * from the two characters starting two places after the first comma.
	 */
	private String fixIncorrectTimestamp(String timestamp) {
		// Some timestamps arrive as a descriptive string containing "UTC" instead of a date;
		// such a value is replaced by a July 2020 date built from the two characters after the first comma.
		if (timestamp != null && timestamp.length() > 24 && timestamp.contains("UTC")) {

			int firstComma = timestamp.indexOf(",");
			// second part of date string has length 2
			String day = timestamp.substring(firstComma + 2, firstComma + 4);
			timestamp = "2020-07-" + day + "T00:00:00.000Z";

		}
		// All other input, including null, is returned unchanged.
		return timestamp;
	}

	/**
	 * Reports any non-zero progress to the listener and then processes the same status, so
	 * intermediate statuses also feed backups, hints and file hints.
	 */
	@Override
	public void
			progress(PrimaryProtocol.Status status) throws ActionException
	{
		super.progress(status);
		if (null != progress &&
				status.hasProgress() && 0 != status.getProgress())
		{
			// Send general percentage of operation progress
			progress.report(status.getProgress());
		}
		processStatus(status);
	}

	/**
	 * Two tape errors are turned into success: the inherited error is cleared, the result is set
	 * to COMPLETED and the base completion runs with a bare status. Because that bypasses this
	 * class's completed, processStatus does not run. Any other error stays failed.
	 */
	@Override
	public void
			failed(PrimaryProtocol.Status status) throws ActionException
	{
		super.failed(status);
		if (status.hasError())
		{
			if (PrimaryProtocolExtender.ErrorCode.NO_DATA_DETECTED.equals(status.getError()))
			{
				// No data on the tape: it is described as a supported, empty cartridge whose
				// identity is verified, with the repository id from the status if there is one.
				this.cartridge.
					setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED).
					setAccessType(TapeUtils.isWriteProtected(status)).
					setSupportedState(TapeConstants.SUPPORTED_CONTENT_STATE.EMPTY).
					setIdentifier(new PluginTapeCartridgeIdentifier().
						setUuid(status.hasRepository() ?
								status.getRepository().getId() : null)).
					setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_ID);
				// reset the state in raw trailing ...
				this.error	  = null;
				this.result    = PrimaryProtocol.Status.State.COMPLETED;
				super.completed(PrimaryProtocol.Status.newBuilder().
						setState(this.result).
						build());
				return;
			}
			if (PrimaryProtocolExtender.ErrorCode.DEVICE_IO_ERROR.equals(status.getError()))
			{
				// Device I/O error: the identity is marked UNREADABLE and the supported state
				// keeps its previous value.
				this.cartridge.
					setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED).
					setAccessType(TapeUtils.isWriteProtected(status)).
					setIdentifier(new PluginTapeCartridgeIdentifier().
						setUuid(status.hasRepository() ?
								status.getRepository().getId() : null)).
					setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.UNREADABLE);
				// reset the state in raw trailing ...
				this.error	  = null;
				this.result    = PrimaryProtocol.Status.State.COMPLETED;
				super.completed(PrimaryProtocol.Status.newBuilder().
						setState(this.result).
						build());
				return;
			}
		}
	}


	/**
	 * Consolidate requests get the resume-only flag added to their existing flags and skip the
	 * base handler's update; all other commands use the base behaviour.
	 */
	@Override
	public void updateRequest(PrimaryProtocol.Request.Builder request)
	{
		if (request.getCommand() == PrimaryProtocolExtender.Command.CONSOLIDATE_REPOSITORY.getCode())
			request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateResumeOnlyFlag());
		else super.updateRequest(request);
	}

	/**
	 * The same live view as getBackups.
	 */
	public Collection<AbstractPluginBackupObject> getBackupObjects()
	{
		return backups.values();
	}

	/**
	 * The type is FULL when the repository is chunked or the point is FULL, UNKNOWN for an
	 * INCOMPLETE point, and otherwise INCREMENTAL. For example, a VERIFIED point in a non-chunked
	 * repository becomes INCREMENTAL.
	 */
	private void setSavePointProperties(AbstractPluginSavepoint savepoint, BackupProtocol.RecoveryPoint point) {
		savepoint.setQuality(toSavepointQuality(point.getState()));
		if (isChunked || BackupProtocol.RecoveryPoint.Quality.FULL.equals(point.getState())) {
			savepoint.setType(RepositoryConstants.SAVEPOINT_TYPE.FULL);
		} else if(point.getState() == BackupProtocol.RecoveryPoint.Quality.INCOMPLETE) {
			savepoint.setType(RepositoryConstants.SAVEPOINT_TYPE.UNKNOWN);
		}else {
			savepoint.setType(RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL);
		}
		// When the point id carries a unique id, the savepoint uuid is the extracted savepoint id
		// and the unique id is kept as the internal identifier. Otherwise the full point id is the
		// uuid.
		String uniqueId = StringUtils.extractUniqueId(point.getId());
		if (null != uniqueId) {
			savepoint.setUuid(StringUtils.extractSavepointId(point.getId()));
			savepoint.setInternalSavepointIdentifier(uniqueId);
		} else {
			savepoint.setUuid(point.getId());
		}
		if (point.hasPreviousId()) {
			savepoint.setPreviousSavepointUuid(point.getPreviousId());
		}
		// The metadata bytes are copied only when the hint has them.
		if (point.getHint().hasMetadata()) {
			savepoint.setSourceItemMetadata(point.getHint().getMetadata().toByteArray());
		}
	}

	/**
	 * Maps the four known protocol states one to one; every other state becomes UNKNOWN.
	 */
	private static RepositoryConstants.SAVEPOINT_QUALITY toSavepointQuality(BackupProtocol.RecoveryPoint.Quality quality) {
		switch (quality) {
			case FULL:
				return RepositoryConstants.SAVEPOINT_QUALITY.FULL;
			case INCOMPLETE:
				return RepositoryConstants.SAVEPOINT_QUALITY.INCOMPLETE;
			case VERIFIED:
				return RepositoryConstants.SAVEPOINT_QUALITY.VERIFIED;
			case CORRUPTED:
				return RepositoryConstants.SAVEPOINT_QUALITY.CORRUPTED;
			default:
				return RepositoryConstants.SAVEPOINT_QUALITY.UNKNOWN;
		}
	}

	/**
	 * The Joda constructor reads the value as milliseconds since the epoch, in the default time
	 * zone.
	 */
	private DateTime getRetainUntilDate(long retentionTime) {
		return new DateTime(retentionTime);
	}

}
