/*
 * Translates the controller's repository, tape and folder settings into transport protocol
 * builders, and reads and writes the bit flags those builders carry. buildRepository is the hub:
 * it packs compression, storage-type, immutability and operation bits into one int, then fills
 * path, credentials and an options string that depend on the repository type. For the S3 family,
 * small helpers resolve each option in turn: an operator value first, then a type or vendor
 * default, otherwise nothing. buildRepositoryEndpoint wraps a repository or a tape location into
 * an endpoint, and the read helpers use it to send READ_OBJECT requests over RemoteConnection and
 * then query the filled session handler. All state is static; only the flag constants are shared.
 */
package com.ralvidex.nbr.controller.backup.remote;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.features.repository.model.PluginFolder;
import com.company.product.api.plugin.features.repository.model.PluginLocalFolder;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.plugins.nas.common.FileShareHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.FileHint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.EndpointUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A stateless holder of static helpers. Flag encoders here must stay in step with the decoders
 * further down (isChunked, isDeduplicated, getCompression, isCreateRepository), because both sides
 * work on the same bit positions.
 */
public class BackupProtocolUtils {
  /**
   * Repository backup object compression schema;
   * flags & 0x0F00 == 0 for 'fast'; 0x0100 for 'medium'; 0x0200 for 'best'.
   */
  public static int COMPRESSED_FLAG         = 0x1;
  /**
   * A set bit means the object is inconsistent; isConsistent returns true only when this bit is
   * clear.
   */
  public static int INCONSISTENT_FLAG       = 0x80;
  /**
   * Bits 29 and 30 are never set by this class; they are only tested by hasMetadataBackup and
   * isShifted on flags from elsewhere.
   */
  public static int METADATA_BACKUP_RUNTIME_FLAG = 0x1 << 29;
  public static int SHIFTED_RUNTIME_FLAG    = 0x1 << 30;
  /**
   * Bits 12 to 16 are private and are set only inside buildRepository, from the OperationType and
   * repository settings; of these, only the create bit is decoded again, by isCreateRepository.
   */
  private static int CREATE_REPOSITORY_FLAG = 0x1 << 12;
  private static int READ_ONLY_REPOSITORY_FLAG = 0x1 << 13;
  private static int SAFE_CLEANUP_FLAG = 0x1 << 14;
  private static int DISABLE_STORAGE_FSYNC_FLAG = 0x1 << 15;
  private static int RUN_UNDER_ELEVATED_PRIVILEGES_FLAG = 0x1 << 16;
  /**
   * Dell EMC WORM (immutable) repository flag
   */
  public static int DELL_WORM_FLAG = 0x1 << 17;
  public static final int FORCE_LOCK_OVERRIDE_FLAG = 0x1 << 18;
  /**
   * Bit 19 is never set here; hasWormVerdict only tests it.
   */
  public static int WORM_VERDICT_FLAG = 0x1 << 19;
  /**
   * Folder endpoint flag marking universal folder usage
   */
  private static int FOLDER_ENDPOINT_UNIVERSAL = -1;
  /**
   * Folder endpoint flag marking read-only folder usage
   */
  private static int FOLDER_ENDPOINT_READ_ONLY = -2;

  /**
   * Synology C2 / AWS S3 read-path tuning defaults. Operator overrides
   * take precedence per field; null falls back to these defaults.
   */
  static final int SYNOLOGY_C2_READ_PARALLELISM = 100;
  /**
   * readOptions uses these only when the type is AMAZON_S3. They are written as plain numbers
   * without any byte conversion, unlike the upload and download chunk options.
   */
  static final int AMAZON_S3_READ_PARALLELISM = 128;
  static final int AMAZON_S3_READ_CHUNK_MIB = 64;
  static final int AMAZON_S3_READ_AHEAD_MIB = 64;
  /** Host suffix identifying Synology C2 endpoints */
  private static final String SYNOLOGY_C2_DOMAIN = "synologyc2.net";
  /**
   * DataCore Swarm vendor profile (applied only when the operator left the
   * field unset).
   */
  static final int DATACORE_SWARM_UPLOAD_CHUNK_MIB = 64;
  /**
   * The upload and download chunk and first-retry defaults reach the options through vendorValue;
   * the three read defaults reach them through readOptions. All of them apply only when
   * isDataCoreSwarm is true.
   */
  static final int DATACORE_SWARM_DOWNLOAD_CHUNK_KB = 1024;
  static final int DATACORE_SWARM_READ_PARALLELISM = 100;
  static final int DATACORE_SWARM_READ_CHUNK_MIB = 64;
  static final int DATACORE_SWARM_READ_AHEAD_MIB = 64;
  /** First retry delay in seconds (operator can still override) */
  static final int DATACORE_SWARM_FIRST_RETRY_DELAY_SECONDS = 5;

  /**
   * Returns command flags for given repository compression format.
   * @param compression Repository compression format
   * @return Common command flags related to compression format
   */
  public static int compressionFlags(RepositoryConstants.COMPRESSION compression) {
    // A null compression makes the enum switch throw a NullPointerException. For example, MEDIUM
    // gives 0x0100 | 0x1 = 0x0101, and getCompression(0x0101) maps it back to MEDIUM.
    switch (compression)
    {
      case DISABLED: return 0;
      case MEDIUM: return 0x0100 | COMPRESSED_FLAG;
      case BEST: return 0x0200 | COMPRESSED_FLAG;
      // FAST and any other non-disabled value land here, leaving the level bits 0x0F00 at zero.
      default: return 0 | COMPRESSED_FLAG;
    }
  }

  /**
   * Returns command flags for given repository compression format (Controller Backup Repository | Controller Tape Location)
   *
   * @param repository Controller repository
   * @return Common command flags related to compression format
   */
  public static int compressionFlags(PluginBackupDataStorage repository)
  {
    // Disk repositories reuse the enum mapping above; every other storage type is treated as a
    // tape location.
    if (repository instanceof PluginBackupRepository)
      return compressionFlags(((PluginBackupRepository) repository).getCompression());

    else
    {
      // Any storage type that is not a tape library is cast to a standalone drive location.
      TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression = repository instanceof PluginTapeLibraryBackupLocation ?
          ((PluginTapeLibraryBackupLocation) repository).getCartridgeCompression() :
          ((PluginTapeStandaloneDriveBackupLocation) repository).getCartridgeCompression();
      switch (compression)
      {
        case SOFTWARE_BASED_FAST -> {return 0 | COMPRESSED_FLAG;}
        case SOFTWARE_BASED_MEDIUM -> {return 0x0100 | COMPRESSED_FLAG;}
        case SOFTWARE_BASED_BEST -> {return 0x0200 | COMPRESSED_FLAG;}
        // HARDWARE_BASED and other non-software modes yield 0 here; buildRepositoryEndpoint marks
        // hardware compression on the tape endpoint instead.
        default -> {return 0;}
      }
    }
  }
  /**
   * Each value except REGULAR adds exactly one private flag in buildRepository; REGULAR adds none.
   */
  public enum OperationType {
    REGULAR,
    CREATE_REPOSITORY,
    READ_ONLY_REPOSITORY,
    SAFE_OBJECTS_CLEANUP
  }

  /**
   * Returns the second dot-separated label of the endpoint (like Amazon S3 Region)
   * Example eu-west-2 in https://s3.eu-west-2.amazonaws.com
   */
  static String s3RegionFromPath(String path) {
    // Pattern.quote is needed because split takes a regex, and a bare "." would match every
    // character. Any string with at least one dot passes; the second piece is returned whatever it
    // holds.
    var s3Properties = path.split(Pattern.quote("."));
    if (s3Properties.length < 2) {
      throw new IllegalArgumentException("Cannot read the region from repository path \""
          + path + "\": the endpoint host has no dot-separated region label");
    }
    return s3Properties[1];
  }

  /**
   * Splits an S3-compatible repository path ("<endpoint>;<region>") into its
   * parts; fails with a descriptive message when the region is missing.
   */
  static String[] splitS3CompatiblePath(String path) {
    var s3Properties = path.split(Pattern.quote(";"));
    if (s3Properties.length < 2) {
      throw new IllegalArgumentException("Cannot read the region from repository path \""
          + path + "\": expected \"<path>;<region>\"");
    }
    return s3Properties;
  }

  /**
   * Builds the transporter read-path options suffix for an S3 repository:
   * ",readparallel=N,readchunk=N,readahead=N" with per-field fallback:
   * operator override > type default (AWS S3) > provider default (Synology
   * C2) > omitted.
   *
   * @param type S3 type used as the type-default gate
   * @param path target path; the provider default applies to Synology C2
   */
  static String readOptions(RepositoryConstants.TYPE type, String path, Integer parallelism, Integer chunkMib, Integer aheadMib) {
    // With a null vendor, isDataCoreSwarm is false and the SYNOLOGY_C2 vendor check fails, so only
    // AMAZON_S3 defaults or a host match can supply defaults.
    return readOptions(type, path, null, parallelism, chunkMib, aheadMib);
  }

  /**
   * Multi-vendor overload: without an operator override, the DataCore Swarm
   * profile additionally supplies the read defaults.
   */
  static String readOptions(RepositoryConstants.TYPE type, String path,
                            RepositoryConstants.S3_VENDOR vendor,
                            Integer parallelism, Integer chunkMib, Integer aheadMib) {
    // These stay null unless a branch below matches, and a null type value means readOption omits
    // that field unless the operator set it.
    Integer typeParallelism = null;
    Integer typeChunk = null;
    Integer typeAhead = null;
    if (RepositoryConstants.TYPE.AMAZON_S3.equals(type)) {
      typeParallelism = AMAZON_S3_READ_PARALLELISM;
      typeChunk = AMAZON_S3_READ_CHUNK_MIB;
      typeAhead = AMAZON_S3_READ_AHEAD_MIB;
    } else if (isDataCoreSwarm(type, vendor)) {
      typeParallelism = DATACORE_SWARM_READ_PARALLELISM;
      typeChunk = DATACORE_SWARM_READ_CHUNK_MIB;
      typeAhead = DATACORE_SWARM_READ_AHEAD_MIB;
    } else if (RepositoryConstants.TYPE.S3_COMPATIBLE.equals(type)
            && (RepositoryConstants.S3_VENDOR.SYNOLOGY_C2 == vendor
                    || isSynologyC2Host(path))) {
      typeParallelism = SYNOLOGY_C2_READ_PARALLELISM;
    }
    // For example, AMAZON_S3 with parallelism 10 and the other two null gives
    // ",readparallel=10,readchunk=64,readahead=64".
    return readOption(",readparallel=", parallelism, typeParallelism)
            + readOption(",readchunk=", chunkMib, typeChunk)
            + readOption(",readahead=", aheadMib, typeAhead);
  }

  private static String readOption(String option, Integer value, Integer typeValue) {
    // An operator value of 0 is not null, so it overrides the default and is emitted as 0.
    Integer resolved = value != null ? value : typeValue;
    return resolved == null ? "" : option + resolved;
  }

  /** ",uploadchunk=<bytes>"; empty when no value is set and no vendor default applies. */
  static String uploadChunkOption(RepositoryConstants.TYPE type, RepositoryConstants.S3_VENDOR vendor, Integer chunkMiB) {
    Integer resolved = vendorValue(chunkMiB, type, vendor, DATACORE_SWARM_UPLOAD_CHUNK_MIB);
    // 1024L makes the product a long, so 4096 MiB gives 4294967296 instead of overflowing; the
    // DATACORE_SWARM default of 64 gives ",uploadchunk=67108864".
    return resolved == null ? "" : ",uploadchunk=" + resolved * 1024L * 1024L;
  }

  /** ",downloadchunk=<bytes>"; empty when no value is set and no vendor default applies. */
  static String downloadChunkOption(RepositoryConstants.TYPE type, RepositoryConstants.S3_VENDOR vendor, Integer chunkKb) {
    Integer resolved = vendorValue(chunkKb, type, vendor, DATACORE_SWARM_DOWNLOAD_CHUNK_KB);
    // The DATACORE_SWARM default of 1024 KB gives ",downloadchunk=1048576".
    return resolved == null ? "" : ",downloadchunk=" + resolved * 1024L;
  }

  /**
   * ",firstretry=<ms>". Zero and null both mean "not set" for the DataCore
   * profile (5 s); otherwise the value passes through (so a stored 0 stays 0
   * on other vendors).
   */
  static String firstRetryOption(RepositoryConstants.TYPE type, RepositoryConstants.S3_VENDOR vendor, Integer seconds) {
    // Traces: DATACORE_SWARM with null or 0 gives 5, which becomes ",firstretry=5000"; another
    // vendor with 0 falls back to seconds and emits ",firstretry=0"; another vendor with null
    // emits nothing.
    Integer specified = seconds == null || seconds == 0 ? null : seconds;
    Integer resolved = vendorValue(specified, type, vendor, DATACORE_SWARM_FIRST_RETRY_DELAY_SECONDS);
    if (resolved == null) {
      resolved = seconds;
    }
    return resolved == null ? "" : ",firstretry=" + resolved * 1000;
  }

  private static Integer vendorValue(Integer value, RepositoryConstants.TYPE type,
                                     RepositoryConstants.S3_VENDOR vendor, int datacoreDefault) {
    // The vendor default replaces only a null value; any explicit value, including 0, is returned
    // unchanged.
    if (value == null && isDataCoreSwarm(type, vendor)) {
      return datacoreDefault;
    }
    return value;
  }

  private static boolean isDataCoreSwarm(RepositoryConstants.TYPE type, RepositoryConstants.S3_VENDOR vendor) {
    // A null vendor or any type other than S3_COMPATIBLE returns false.
    return RepositoryConstants.TYPE.S3_COMPATIBLE.equals(type)
            && RepositoryConstants.S3_VENDOR.DATACORE_SWARM == vendor;
  }

  /**
   * Pinned key fetched live for the endpoint; empty when none is available.
   */
  static String livePinnedKey(String endpoint) {
    String key = EndpointUtils.getPinnedKeyFromEndpoint(endpoint);
    // Null from EndpointUtils is turned into an empty string, so callers can always concatenate
    // the result.
    return key == null ? "" : key;
  }

  /**
   * ",pinnedkey=<key>" for an endpoint URL.
   */
  static String livePinnedKeyOption(String endpoint) {
    // The prefix is always present, so an endpoint with no key still yields ",pinnedkey=" followed
    // by nothing.
    return ",pinnedkey=" + livePinnedKey(endpoint);
  }

  /**
   * True for Synology C2 endpoints: the host must be synologyc2.net or one
   * of its subdomains. Accepts an "s3://host[:port]/path" repository path
   * or a bare host.
   */
  public static boolean isSynologyC2Host(String path) {
    if (path == null) {
      return false;
    }
    String host = path.startsWith("s3://") ? path.substring("s3://".length()) : path;
    int slash = host.indexOf('/');
    host = slash < 0 ? host : host.substring(0, slash);
    int colon = host.indexOf(':');
    host = colon < 0 ? host : host.substring(0, colon);
    host = host.toLowerCase(Locale.ROOT);
    return host.equals(SYNOLOGY_C2_DOMAIN) || host.endsWith("." + SYNOLOGY_C2_DOMAIN);
  }

  /**
   * @param repository Controller repository.
   */
  public static Request.BackupRepository.Builder buildRepository(PluginBackupRepository repository) throws ActionException {
    // Same as the two-argument form with REGULAR, so no operation flag is added.
    return buildRepository(repository, OperationType.REGULAR);
  }

  /**
   * @param repository Controller repository.
   * @param opType Indicator of specific operation type.
   */
  public static Request.BackupRepository.Builder buildRepository(PluginBackupRepository repository, OperationType opType) throws ActionException {
    // Starts from the compression bits, so the low bit and 0x0F00 are already set before the type
    // bits are ORed in.
    int flags = compressionFlags(repository);
    // Type bits follow isChunked and isDeduplicated: 0x04 makes both false, 0x02 makes both true,
    // and leaving both clear gives a chunked, non-deduplicated repository.
    if (RepositoryConstants.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(repository.getDataStorageType())) {
      flags |= 0x04;
    } else {
      flags |= repository.getUseDeduplication() ? 0x02 : 0;
    }
    // Each immutability bit is added only when the appliance device type matches as well; other
    // repository types add nothing even when immutability is reported.
    if (repository.getBackupImmutabilitySupport()) {
      if (repository.getType() == RepositoryConstants.TYPE.DEDUPLICATION_APPLIANCE
              && repository.getDeviceType() == RepositoryConstants.DEVICE_TYPE.NEC_HYDRASTOR) {
        flags |= 0x10;
      }
      if (repository.getType() == RepositoryConstants.TYPE.DEDUPLICATION_APPLIANCE
              && repository.getDeviceType() == RepositoryConstants.DEVICE_TYPE.DELL_EMC) {
        flags |= DELL_WORM_FLAG;
      }
    }
    if (repository.getRunUnderElevatedPrivileges()) {
      flags |= RUN_UNDER_ELEVATED_PRIVILEGES_FLAG;
    }
    // Exactly one OperationType bit is added; REGULAR matches no case and adds nothing.
    switch (opType) {
      case CREATE_REPOSITORY:
        flags |= CREATE_REPOSITORY_FLAG;
        break;
      case READ_ONLY_REPOSITORY:
        flags |= READ_ONLY_REPOSITORY_FLAG;
        break;
      case SAFE_OBJECTS_CLEANUP:
        flags |= SAFE_CLEANUP_FLAG;
        break;
    }
        // The fsync-disabling bit is set for every repository that does not require explicit
        // file-system sync.
        if (!repository.getEnforceExplicitFileSystemSync()) {
          flags |= DISABLE_STORAGE_FSYNC_FLAG;
        }

    // A repository without a UUID gets a new random id on every call, so two builds of the same
    // unsaved repository carry different ids.
    var result = Request.BackupRepository.newBuilder()
            .setId(null != repository.getUuid() ? repository.getUuid() : UUID.randomUUID().toString())
            .setFlags(flags);
    // This options value is set before the type switch, and several branches below call setOptions
    // afterward.
    if (RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY.equals(repository.getDataStorageType())) {
      result.setOptions(RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY.name());
    }
    // Each branch sets the path form the transporter expects; a type without a branch fails with
    // INTERNAL_ERROR.
    switch (repository.getType()) {
      case SHARE: {
        if (null != repository.getUsername() && !repository.getUsername().isEmpty()) {
          result.setUser(repository.getUsername());
        }
        if (null != repository.getPassword() && !repository.getPassword().isEmpty()) {
          result.setPassword(repository.getPassword());
        }
        if (null != repository.getAdvancedMountOptions() && !repository.getAdvancedMountOptions().isEmpty()) {
          result.setOptions(repository.getAdvancedMountOptions());
        }
        // The path gets a "cifs:" scheme prefix here, like "nfs:" in the next branch; credentials
        // and mount options are sent only when non-empty.
        result.setPath("cifs:" + repository.getPath());
      } break;

      case NFS_SHARE: {
        if (null != repository.getAdvancedMountOptions() && !repository.getAdvancedMountOptions().isEmpty()) {
          result.setOptions(repository.getAdvancedMountOptions());
        }
        result.setPath("nfs:" + repository.getPath());
      } break;

      case LOCAL: {
        // The password field carries the encryption password here, and only when encryption is on
        // and a password is present.
        if (repository.getUseEncryption()) {
          if (null != repository.getEncryptionPassword() && !repository.getEncryptionPassword().isEmpty()) {
            result.setPassword(repository.getEncryptionPassword());
          }
        }
        result.setPath(repository.getPath());
      } break;

      // All S3-style types share credentials and one comma-joined options string, which starts
      // with "region=".
      case AMAZON_S3: case WASABI: case BACKBLAZE: case S3_COMPATIBLE: case QUOBJECT: {
        if (null != repository.getUsername() && !repository.getUsername().isEmpty()) {
          result.setUser(repository.getUsername());
        }
        if (null != repository.getPassword() && !repository.getPassword().isEmpty()) {
          result.setPassword(repository.getPassword());
        }
        String path = repository.getPath();
        String pinnedKeyStr = "";
        String region = null;
        String storageClass = "";
        String s3UploadChunkSizeStr;
        String s3DownloadChunkSizeStr;
        String s3MinRetryDelayStr;
        String s3MaxRetryCountStr;
        String s3CopyRangeSizeStr;
        if (repository.getType().equals(RepositoryConstants.TYPE.WASABI)) {
          // The region is read from the path before the scheme is rewritten to "wasabi:"; the
          // pinned key is then fetched for the "https:" form of the rewritten path.
          region = s3RegionFromPath(path);
          path = path.replace("s3:", "wasabi:");
          String endpoint = path.replace("wasabi:", "https:");
          pinnedKeyStr = livePinnedKeyOption(endpoint);
        } else if (repository.getType().equals(RepositoryConstants.TYPE.BACKBLAZE)) {
          // The path sent stays as stored; only the endpoint used for the pinned-key lookup is
          // rewritten from "backblaze:" to "https:".
          region = s3RegionFromPath(path);
          String endpoint = repository.getPath().replace("backblaze:", "https:");
          pinnedKeyStr = livePinnedKeyOption(endpoint);
        } else if (repository.getType().equals(RepositoryConstants.TYPE.S3_COMPATIBLE)
                || repository.getType().equals(RepositoryConstants.TYPE.QUOBJECT)) {
          // The sent path keeps only the part before ";". With a CA certificate the pinned key
          // option is sent empty; otherwise the stored pinned-key string is concatenated as is.
          var s3Properties = splitS3CompatiblePath(repository.getPath());
          if (repository.isUseCaCertificate()) {
            pinnedKeyStr = ",pinnedkey=";
          } else {
            pinnedKeyStr = repository.getPinnedKey();
          }
          path = s3Properties[0];
          region = s3Properties[1];
        } else if (repository.getType().equals(RepositoryConstants.TYPE.AMAZON_S3)) {
          region = s3RegionFromPath(path);
          // A storage class other than the two infrequent-access ones, or none at all, is sent as
          // STANDARD.
          if (RepositoryConstants.S3_STORAGE_CLASS.STANDARD_INFREQUENT_ACCESS.equals(repository.getS3StorageClass())) {
            storageClass += ",storageclass=STANDARD_IA";
          } else if (RepositoryConstants.S3_STORAGE_CLASS.ONE_ZONE_INFREQUENT_ACCESS.equals(repository.getS3StorageClass())) {
            storageClass += ",storageclass=ONEZONE_IA";
          } else {
            storageClass += ",storageclass=STANDARD";
          }
        }
        // These options come from the vendor-aware helpers, so DATACORE_SWARM defaults appear only
        // for unset fields.
        s3UploadChunkSizeStr = uploadChunkOption(repository.getType(), repository.getS3Vendor(), repository.getS3UploadChunkSizeInMb());
        s3DownloadChunkSizeStr = downloadChunkOption(repository.getType(), repository.getS3Vendor(), repository.getS3DownloadChunkSizeInKb());
        s3MinRetryDelayStr = firstRetryOption(repository.getType(), repository.getS3Vendor(), repository.getS3MinRetryDelayInSecond());
        s3MaxRetryCountStr = "";
        if (repository.getS3MaxRetryCount() != null) {
          s3MaxRetryCountStr = ",maxretries=" + repository.getS3MaxRetryCount();
        }
        s3CopyRangeSizeStr = "";
        if (repository.getS3CopyRangeSizeInMb() != null) {
          // The cast to long happens before multiplying, so 8 MiB gives ",copyrange=8388608"
          // without int overflow.
          s3CopyRangeSizeStr = ",copyrange=" + ((long) repository.getS3CopyRangeSizeInMb() * 1024 * 1024);
        }
        // For AMAZON_S3 in eu-west-2 with no overrides, the options are
        // "region=eu-west-2,storageclass=STANDARD,readparallel=128,readchunk=64,readahead=64".
        // readOptions receives the rewritten path, so for S3_COMPATIBLE the host check sees only
        // the part before ";".
        String options = "region=" + region + pinnedKeyStr + s3UploadChunkSizeStr + s3DownloadChunkSizeStr + s3MinRetryDelayStr + storageClass + s3MaxRetryCountStr + s3CopyRangeSizeStr
                + readOptions(repository.getType(), path, repository.getS3Vendor(),
                repository.getS3ReadParallelism(), repository.getS3ReadChunkSizeInMb(), repository.getS3ReadAheadSizeInMb());
        result.setPath(path);
        result.setOptions(options);
      } break;

      case AZURE_BLOB: {
        if (null != repository.getUsername() && !repository.getUsername().isEmpty()) {
          result.setUser(repository.getUsername());
        }
        if (null != repository.getPassword() && !repository.getPassword().isEmpty()) {
          result.setPassword(repository.getPassword());
        }
        String endpoint = repository.getPath()
            .replace("azure:", "https:");
        // Unlike the S3 options, this string starts with "pinnedkey=" and has no leading comma;
        // the key is fetched from the "https:" form of the stored path.
        String pinnedKey = "pinnedkey=" + livePinnedKey(endpoint);
        String tenant = ",tenant=" + repository.getTenantId();
        String blobType = repository.getIsBlockBlobType() ? ",blobtype=block" : ",blobtype=page";
        var option = pinnedKey + tenant + blobType;
        result.setOptions(option);
        result.setPath(repository.getPath());
      } break;

      // The appliance path prefix and options depend on the device type; a device type without a
      // branch fails with NOT_SUPPORTED rather than INTERNAL_ERROR.
      case DEDUPLICATION_APPLIANCE: {
        switch (repository.getDeviceType())
        {
          case HPE:{
            result.setPath("catalyst://"  +  repository.getPath());
            if (null != repository.getUsername() && !repository.getUsername().isEmpty()) {
              result.setUser(repository.getUsername());
            }
            if (null != repository.getPassword() && !repository.getPassword().isEmpty()) {
              result.setPassword(repository.getPassword());
            }
            break;
          }
          case DELL_EMC:{
            result.setPath("nfs:" +  repository.getPath());
            result.setOptions("ddboost");
            break;
          }
          case NEC_HYDRASTOR:{
            result.setPath("hsfs:" + repository.getPath());
            result.setOptions("hsfs");
            break;
          }
          default:
          {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
          }
        }

        break;

      }

      default:
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }
    return result;
  }

  public static boolean isCreateRepository(int flags)
  {
    // Only flags built with OperationType.CREATE_REPOSITORY have bit 12 set.
    return 0 != (flags & CREATE_REPOSITORY_FLAG);
  }

  public static boolean isChunked(int flags)
  {
    // 0x0E keeps bits 1 to 3, which are the type bits written by buildRepository. For example,
    // 0x0103 masks to 0x02 and counts as chunked, while 0x05 masks to 0x04 and does not.
    flags &= 0x0E; // Extract only type flags
    return 0 == flags || 0x02 == flags;
  }

  public static boolean isDeduplicated(int flags)
  {
    flags &= 0x0E; // Extract only type flags
    return 0x02 == flags;
  }

  public static boolean isConsistent(int flags)
  {
    // A value of 0 counts as consistent, since only a set 0x80 bit makes it inconsistent.
    return 0 == (flags & INCONSISTENT_FLAG);
  }

  public static boolean isShifted(int flags) { return 0 != (flags & SHIFTED_RUNTIME_FLAG); }

  public static boolean hasMetadataBackup(int flags) { return 0 != (flags & METADATA_BACKUP_RUNTIME_FLAG); }

  public static boolean isWormProtected(int flags) { return 0 != (flags & DELL_WORM_FLAG); }

  public static boolean hasWormVerdict(int flags) { return 0 != (flags & WORM_VERDICT_FLAG); }

  public static RepositoryConstants.COMPRESSION getCompression(int flags)
  {
    // Without the low compressed bit the level bits are ignored. An unknown level such as 0x0301
    // also falls through to DISABLED.
    if (0 != (flags & COMPRESSED_FLAG))
    {
      switch (flags & 0x0F00)
      {
        case 0: return RepositoryConstants.COMPRESSION.FAST;
        case 0x0100: return RepositoryConstants.COMPRESSION.MEDIUM;
        case 0x0200: return RepositoryConstants.COMPRESSION.BEST;
        default: break;
      }
    }
    return RepositoryConstants.COMPRESSION.DISABLED;
  }

  /**
   * Each of these tape helpers returns a fixed integer.
   */
  public static int tapeReadObjectImmediateFlag() {return 0x1;}

  public static int tapeBackupStartMark() {return 0x0;}

  public static int tapeBackupContinueMark() {return 0x1;}
  public static int tapeBackupEndMark() {return 0x2;}

  public static int fullWithActiveBackupFlag() {return 0x1;}
  /**
   * The request id joins the job UUID and the state's next remote-call index, so every call uses
   * up one index.
   */
  public static Request.Builder readBackupRequest(JobTicket job, ExecutionState<?> state, Transporter transporter, PluginBackupDataStorage repository, String backup, String point) throws ActionException {
    return readBackupRequest(job.getUuid() + "-" + state.nextRemoteCallIndex(), transporter, repository, backup, point);
  }

  public static Request.Builder readBackupRequest(String requestId, Transporter transporter,
                                                  PluginBackupDataStorage repository, String backup,
                                                  String point) throws ActionException {
    // Without a point, the request names only the backup object.
    Request.BackupInfo.Builder object = Request.BackupInfo.newBuilder()
            .setId(backup);
    if (null != point) {
      object.addPoints(point);
    }
    // The debug-log flag is the only flag set, and only when the transporter logs at DEBUG level.
    return Request.newBuilder()
            .setId(requestId)
            .setCommand(Command.READ_OBJECT.getCode())
            .setFlags((transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG) ? PrimaryProtocolExtender.debugLogFlag() : 0)
            .setSource(buildRepositoryEndpoint(repository)
                    .setBackup(object));
  }

  /**
   * Builds the same READ_OBJECT request as the overload above, from an id the caller supplies.
   */
  public static Request.Builder readBackupRequest(String requestId, ExecutionState<?> state,
                                                  Transporter transporter,
                                                  PluginBackupDataStorage repository,
                                                  String backup,
                                                  String point) throws ActionException {
    Request.BackupInfo.Builder object = Request.BackupInfo.newBuilder()
            .setId(backup);
    if (null != point) {
      object.addPoints(point);
    }
    return Request.newBuilder()
            .setId(requestId)
            .setCommand(Command.READ_OBJECT.getCode())
            .setFlags((transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG) ? PrimaryProtocolExtender.debugLogFlag() : 0)
            .setSource(buildRepositoryEndpoint(repository).setBackup(object));
  }

  public static Request.Endpoint.Builder buildRepositoryEndpoint(PluginBackupDataStorage repository) throws ActionException
  {
    // A disk repository becomes a plain repository endpoint; each tape location gets a tape device
    // endpoint plus a repository built from its cartridge UUID.
    if (repository instanceof PluginBackupRepository)
    {
      return Request.Endpoint.newBuilder().setRepository(buildRepository((PluginBackupRepository) repository));
    }
    else if (repository instanceof PluginTapeStandaloneDriveBackupLocation driveBackupLocation)
    {
      // Hardware compression is passed to the builder and is also set on the endpoint just below.
      Request.TapeEndpoint.Builder deviceEndpoint = TapeUtils.tapeDriveEndpointBuilder(driveBackupLocation.getDrive(),
              driveBackupLocation.getBlockSize(),
              driveBackupLocation.getCartridgeCompression() == TapeConstants.TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED
      );
      if (((PluginTapeStandaloneDriveBackupLocation) repository).getCartridgeCompression() == TapeConstants.TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED)
      {
        deviceEndpoint.setCompression(true);
      }
      return Request.Endpoint.newBuilder()
              .setTape(deviceEndpoint)
              .setRepository(TapeUtils.repoBuilder(driveBackupLocation.getCartridge().getUuid(), null, 0));
    }
    else if (repository instanceof PluginTapeLibraryBackupLocation libraryBackupLocation)
    {
      Request.TapeEndpoint.Builder deviceEndpoint = TapeUtils.tapeLibEndpointBuilder(libraryBackupLocation);
      if (((PluginTapeLibraryBackupLocation) repository).getCartridgeCompression() == TapeConstants.TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED)
      {
        deviceEndpoint.setCompression(true);
      }
      return Request.Endpoint.newBuilder()
              .setTape(deviceEndpoint)
              .setRepository(TapeUtils.repoBuilder(libraryBackupLocation.getCartridge().getUuid(), null, 0));
    }
    else
      throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
  }

  public static Request.Builder fileDownloadRequest(JobTicket ticket,ExecutionState<?> state,Transporter transporter,
                                                    PluginBackupDataStorage repository, String backupId, String point,
                                                    String fileUUID) throws ActionException
  {
    // The file to download is named only by its UUID hint.
    FileHint fileHint = FileHint.newBuilder().setId(fileUUID).build();

    Request.BackupInfo.Builder backupInfo = Request.BackupInfo.newBuilder().setId(backupId);
    if(null != point)
      backupInfo.addPoints(point);

    // The endpoint is built fully before the request, so an unsupported storage type fails before
    // any request exists.
    Request.Endpoint endpoint = buildRepositoryEndpoint(repository).setBackup(backupInfo).build();

    return Request.newBuilder()
            .setCommand(Command.DOWNLOAD_OBJECT_FILE.getCode())
            .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
            .setFlags((transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG) ? PrimaryProtocolExtender.debugLogFlag() : 0)
            .setSource(endpoint)
            .addFiles(fileHint);
  }

  /**
   * Carries only the command, an id and the folder pair; it has no source endpoint and no flags.
   */
  public static Request.Builder readSkipLogRequest(JobTicket job, ExecutionState<?> state, Request.FoldersPair foldersPair) throws ActionException {
    return Request.newBuilder()
            .setCommand(Command.READ_SKIP_LOG.getCode()).setId(job.getUuid() + "-" + state.nextRemoteCallIndex())
            .addFolders(foldersPair);
  }

  /**
   * Discovers which recovery point is the latest one a currently assigned target
   * repository can provide, resolving available points with READ_OBJECT request
   * (fetching a last savepoint) and a RepositorySessionHandler.
   *
   * @param job Job related to this request
   * @param state Associated state
   * @return Recovery point as identifier
   *
   * @throws ActionException Unexpected failure
   */
  public static String latestTargetRecoverypoint(JobTicket job, ExecutionState<?> state) throws ActionException {
    Request.Builder readTarget = readBackupRequest(job, state, job.getTargetTransporter(), job.getTargetRepository(), job.getTargetBackup(), null);
    // The session handler is keyed by the request id and the repository id, so the reply can be
    // matched to this read.
    RepositorySessionHandler session = new RepositorySessionHandler(readTarget.getId(), readTarget.getSource().getRepository().getId());
    // The session is read right after send returns. The retry count, retry interval range and idle
    // timeout here are the same in the two read helpers that follow.
    new RemoteConnection(job.getUuid(), session)
            .setConnectRetries(3)
            .setConnectRetryInterval(60000, 300000)
            .setIdleTimeout(300)
            .send(job.getTargetTransporter(), readTarget, job.getStopToken());
    RepositorySessionHandler.SavepointHint lastSavepoint = null;
    RepositorySessionHandler.BackupObjectHint target = session.getBackupHint(job.getTargetBackup());
    if (null != target) {
      lastSavepoint = target.resolveLastSavepoint();
    }
    // A missing backup object and an object without a resolvable last savepoint both surface as
    // TRANSPORTER_BACKUP_OBJECT_CORRUPTED.
    if (null == lastSavepoint) {
      throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
    }
    return lastSavepoint.getId();
  }

  /**
   * Reads the folder tables of the target backup from the target repository.
   *
   * @return label to folder ids map of the target backup object, or null
   *         if the target backup object was not found
   */
  public static Map<String, Set<String>> readRetainedFolderTables(
          JobTicket job, ExecutionState<?> state) throws ActionException {
    Request.Builder readTarget = readBackupRequest(job, state,
            job.getTargetTransporter(), job.getTargetRepository(), job.getTargetBackup(), null);
    RepositorySessionHandler session = new RepositorySessionHandler(readTarget.getId(),
            readTarget.getSource().getRepository().getId());
    new RemoteConnection(job.getUuid(), session)
            .setConnectRetries(3)
            .setConnectRetryInterval(60000, 300000)
            .setIdleTimeout(300)
            .send(job.getTargetTransporter(), readTarget, job.getStopToken());
    RepositorySessionHandler.BackupObjectHint target = session.getBackupHint(job.getTargetBackup());
    // Unlike latestTargetRecoverypoint, a missing backup object returns null instead of throwing.
    if (null == target) {
      return null;
    }
    Map<String, Set<String>> tables = new HashMap<>();
    // Folder ids are merged per label across all savepoints. For example, label "a" mapped to
    // folder f1 in one savepoint and to f2 in another gives "a" mapped to {f1, f2}, and repeated
    // ids collapse in the set.
    for (RepositorySessionHandler.SavepointHint savepoint : target.getSavepoints()) {
      for (Map.Entry<String, RepositorySessionHandler.FolderHint> folder
              : savepoint.getLabeledFolders().entrySet()) {
        tables.computeIfAbsent(folder.getKey(), label -> new HashSet<>())
                .add(folder.getValue().getFolder());
      }
    }
    return tables;
  }

  public static BackupSessionHandler readBackupSession(JobTicket job, ExecutionState<?> state, String point) throws ActionException {
    Request.Builder read = readBackupRequest(job, state, job.getTargetTransporter(), job.getTargetRepository(), job.getTargetBackup(), point);
    // The handler is returned after send, so the caller reads the data it collected for the
    // requested point.
    BackupSessionHandler session = new BackupSessionHandler(read.getId());
    new RemoteConnection(job.getUuid(), session)
            .setConnectRetries(3)
            .setConnectRetryInterval(60000, 300000)
            .setIdleTimeout(300)
            .send(job.getTargetTransporter(), read, job.getStopToken());
    return session;
  }

  public static Request.BackupRepository.Builder buildFolder(PluginFolder folder)
          throws ActionException {
    // -1 sets every flag bit; this marks a folder endpoint for universal use instead of a
    // repository.
    Request.BackupRepository.Builder result = Request.BackupRepository.newBuilder()
            .setFlags(FOLDER_ENDPOINT_UNIVERSAL);

    /* Normalize folder path */
    String path = folder.getPath();
    // Drops one trailing separator but keeps a drive root and a one-character path: "/data/"
    // becomes "/data", while "C:\" and "/" stay unchanged.
    if (path.length() > 1 && false == path.endsWith(":\\") && (path.endsWith("\\") || path.endsWith("/"))) {
      path = path.substring(0, path.length() - 1);
    }

    /* Folder id source */
    StringBuilder idBuilder;

    /* Pass builder specific information */
    if (folder instanceof PluginCifsFolder cifsFolder) {
      String username = cifsFolder.getUsername();
      String password = cifsFolder.getPassword();
      String options = cifsFolder.getAdvancedMountOptions();

      /* Generate folder id */
      idBuilder = createCifsFolderId(username, password, path);

      if (null != username && false == username.isEmpty()) {
        result.setUser(username);
      }
      if (null != password && false == password.isEmpty()) {
        result.setPassword(password);
      }
      if (null != options && false == options.isEmpty()) {
        result.setOptions(options);
      }
      result.setPath("cifs:" + path);

    } else if (folder instanceof PluginNfsFolder nfsFolder) {
      String options = nfsFolder.getAdvancedMountOptions();

      /* Generate folder id */
      idBuilder = createNfsFolderId(path);

      if (null != options && false == options.isEmpty()) {
        result.setOptions(options);
      }
      result.setPath("nfs:" + path);
    } else if (folder instanceof PluginLocalFolder) {
      /* Generate folder id */
      idBuilder = createLocalFolderId(path);
      result.setPath(path);
    } else {
      throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /* Set folder id */
    result.setId(UUID.nameUUIDFromBytes(idBuilder.toString().getBytes()).toString());
    return result;
  }

  public static PrimaryProtocol.Request.BackupRepository.Builder buildFolder(FileShareHostInfo fileShareHostInfo, boolean readOnly)
          throws ActionException {
    // -2 marks read-only use, and -1 universal use. Unlike the PluginFolder overload, this path is
    // not normalized, and user and password are set even when empty.
    PrimaryProtocol.Request.BackupRepository.Builder result = PrimaryProtocol.Request.BackupRepository.newBuilder()
            .setFlags(readOnly ? FOLDER_ENDPOINT_READ_ONLY : FOLDER_ENDPOINT_UNIVERSAL);
    String path;
    StringBuilder idBuilder;
    switch (fileShareHostInfo.getConnectionType()) {
      case CIFS: {
        path = fileShareHostInfo.getPath();
        result.setUser(fileShareHostInfo.getUsername()).setPassword(fileShareHostInfo.getPassword());
        idBuilder = createCifsFolderId(fileShareHostInfo.getUsername(), fileShareHostInfo.getPassword(), path);
        path = "cifs:" + path;
      }
      break;

      case NFS: {
        idBuilder = createNfsFolderId(fileShareHostInfo.getPath());
        path = "nfs:" + fileShareHostInfo.getPath();
      }
      break;

      default: {
        // An unknown connection type raises a RuntimeException, not an ActionException.
        throw new RuntimeException("Invalid connection type: " + fileShareHostInfo.getConnectionType());
      }
    }
    result.setPath(path);
    if (fileShareHostInfo.getAdvancedMountOptions() != null
            && !fileShareHostInfo.getAdvancedMountOptions().isEmpty()) {
      result.setOptions(fileShareHostInfo.getAdvancedMountOptions());
    }
    result.setId(UUID.nameUUIDFromBytes(idBuilder.toString().getBytes()).toString());
    return result;
  }

  public static PrimaryProtocol.Request.BackupRepository.Builder buildFolder(CollectNasInfoRequest collectFileShareInfoRequest)
          throws ActionException {
    PrimaryProtocol.Request.BackupRepository.Builder result = PrimaryProtocol.Request.BackupRepository.newBuilder()
            .setFlags(FOLDER_ENDPOINT_READ_ONLY);
    String path;
    StringBuilder idBuilder;
    switch (collectFileShareInfoRequest.getConnectionType()) {
      case CIFS: {
        path = collectFileShareInfoRequest.getPath();
        result.setUser(collectFileShareInfoRequest.getUsername()).setPassword(collectFileShareInfoRequest.getPassword());
        idBuilder = createCifsFolderId(collectFileShareInfoRequest.getUsername(), collectFileShareInfoRequest.getPassword(), path);
        path = "cifs:" + path;
      }
      break;

      case NFS: {
        idBuilder = createNfsFolderId(collectFileShareInfoRequest.getPath());
        path = "nfs:" + collectFileShareInfoRequest.getPath();
      }
      break;

      default: {
        throw new RuntimeException("Invalid connection type: " + collectFileShareInfoRequest.getConnectionType());
      }
    }
    result.setPath(path);
    if (collectFileShareInfoRequest.getAdvancedMountOptions() != null
            && !collectFileShareInfoRequest.getAdvancedMountOptions().isEmpty()) {
      result.setOptions(collectFileShareInfoRequest.getAdvancedMountOptions());
    }
    result.setId(UUID.nameUUIDFromBytes(idBuilder.toString().getBytes()).toString());
    return result;
  }


  public static Request.Builder verifyBackupObjectRequest(PluginBackupRepository repository, String backupId) throws ActionException {
    Request.Endpoint.Builder source = Request.Endpoint.newBuilder()
        .setRepository(buildRepository(repository))
        .setBackup(Request.BackupInfo.newBuilder().setId(backupId));
    // Gets a random id instead of a job-based one. The verify flag is ORed into whatever flags the
    // new builder holds.
    Request.Builder request = Request.newBuilder()
        .setId(UUID.randomUUID().toString())
        .setCommand(Command.CONSOLIDATE_REPOSITORY.getCode())
        .setSource(source);
    request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateVerifyFlag());
    return request;
  }

  private static StringBuilder createFolderIdPrefix() {
    StringBuilder idBuilder = new StringBuilder();
    // Every folder id starts with the product name and a space, so the same path yields a
    // different id under a different product name.
    idBuilder.append(PluginInfoService.getService().getProductName());
    idBuilder.append(" ");
    return idBuilder;
  }

  private static StringBuilder createCifsFolderId(String username, String password, String path) {
    StringBuilder idBuilder = createFolderIdPrefix();
    // StringBuilder appends a null username or password as the text "null". For example, the id
    // text becomes "<product> user:pass@//host/share".
    idBuilder.append(username);
    idBuilder.append(":");
    idBuilder.append(password);
    idBuilder.append("@");
    idBuilder.append(path);
    return idBuilder;
  }

  private static StringBuilder createNfsFolderId(String path) {
    // NFS and local folder ids use the same text format, so equal path strings give equal ids.
    StringBuilder idBuilder = createFolderIdPrefix();
    idBuilder.append(path);
    return idBuilder;
  }

  private static StringBuilder createLocalFolderId(String path) {
    StringBuilder idBuilder = createFolderIdPrefix();
    idBuilder.append(path);
    return idBuilder;
  }
}
