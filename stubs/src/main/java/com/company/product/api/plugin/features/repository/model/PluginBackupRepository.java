// Stand-in for the product's backup repository model: the settings of a disk, share, cloud or appliance repository.
package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.repository.RepositoryConstants;

public class PluginBackupRepository extends PluginBackupDataStorage {

    private String uuid;
    private RepositoryConstants.TYPE type;
    private RepositoryConstants.DEVICE_TYPE deviceType;
    private RepositoryConstants.DATA_STORAGE_TYPE dataStorageType = RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL;
    private RepositoryConstants.COMPRESSION compression = RepositoryConstants.COMPRESSION.FAST;
    private RepositoryConstants.S3_STORAGE_CLASS s3StorageClass;
    private RepositoryConstants.S3_VENDOR s3Vendor;
    private boolean useDeduplication;
    private boolean backupImmutabilitySupport;
    private boolean runUnderElevatedPrivileges;
    private boolean enforceExplicitFileSystemSync;
    private boolean useEncryption;
    private boolean useCaCertificate;
    private boolean isBlockBlobType;
    private String path;
    private String username;
    private String password;
    private String advancedMountOptions;
    private String encryptionPassword;
    private String pinnedKey;
    private String tenantId;
    private Integer s3UploadChunkSizeInMb;
    private Integer s3DownloadChunkSizeInKb;
    private Integer s3MinRetryDelayInSecond;
    private Integer s3MaxRetryCount;
    private Integer s3CopyRangeSizeInMb;
    private Integer s3ReadParallelism;
    private Integer s3ReadChunkSizeInMb;
    private Integer s3ReadAheadSizeInMb;

    public String getUuid() { return uuid; }
    public PluginBackupRepository setUuid(final String uuid) { this.uuid = uuid; return this; }

    public RepositoryConstants.TYPE getType() { return type; }
    public PluginBackupRepository setType(final RepositoryConstants.TYPE type) { this.type = type; return this; }

    public RepositoryConstants.DEVICE_TYPE getDeviceType() { return deviceType; }
    public PluginBackupRepository setDeviceType(final RepositoryConstants.DEVICE_TYPE deviceType) { this.deviceType = deviceType; return this; }

    public RepositoryConstants.DATA_STORAGE_TYPE getDataStorageType() { return dataStorageType; }
    public PluginBackupRepository setDataStorageType(final RepositoryConstants.DATA_STORAGE_TYPE dataStorageType) { this.dataStorageType = dataStorageType; return this; }

    public RepositoryConstants.COMPRESSION getCompression() { return compression; }
    public PluginBackupRepository setCompression(final RepositoryConstants.COMPRESSION compression) { this.compression = compression; return this; }

    public RepositoryConstants.S3_STORAGE_CLASS getS3StorageClass() { return s3StorageClass; }
    public PluginBackupRepository setS3StorageClass(final RepositoryConstants.S3_STORAGE_CLASS s3StorageClass) { this.s3StorageClass = s3StorageClass; return this; }

    public RepositoryConstants.S3_VENDOR getS3Vendor() { return s3Vendor; }
    public PluginBackupRepository setS3Vendor(final RepositoryConstants.S3_VENDOR s3Vendor) { this.s3Vendor = s3Vendor; return this; }

    public boolean getUseDeduplication() { return useDeduplication; }
    public PluginBackupRepository setUseDeduplication(final boolean useDeduplication) { this.useDeduplication = useDeduplication; return this; }

    public boolean getBackupImmutabilitySupport() { return backupImmutabilitySupport; }
    public PluginBackupRepository setBackupImmutabilitySupport(final boolean backupImmutabilitySupport) { this.backupImmutabilitySupport = backupImmutabilitySupport; return this; }

    public boolean getRunUnderElevatedPrivileges() { return runUnderElevatedPrivileges; }

    public boolean getEnforceExplicitFileSystemSync() { return enforceExplicitFileSystemSync; }

    public boolean getUseEncryption() { return useEncryption; }
    public PluginBackupRepository setUseEncryption(final boolean useEncryption) { this.useEncryption = useEncryption; return this; }

    public boolean isUseCaCertificate() { return useCaCertificate; }

    public boolean getIsBlockBlobType() { return isBlockBlobType; }

    public String getPath() { return path; }
    public PluginBackupRepository setPath(final String path) { this.path = path; return this; }

    public String getUsername() { return username; }
    public PluginBackupRepository setUsername(final String username) { this.username = username; return this; }

    public String getPassword() { return password; }
    public PluginBackupRepository setPassword(final String password) { this.password = password; return this; }

    public String getAdvancedMountOptions() { return advancedMountOptions; }
    public PluginBackupRepository setAdvancedMountOptions(final String advancedMountOptions) { this.advancedMountOptions = advancedMountOptions; return this; }

    public String getEncryptionPassword() { return encryptionPassword; }
    public PluginBackupRepository setEncryptionPassword(final String encryptionPassword) { this.encryptionPassword = encryptionPassword; return this; }

    public String getPinnedKey() { return pinnedKey; }
    public PluginBackupRepository setPinnedKey(final String pinnedKey) { this.pinnedKey = pinnedKey; return this; }

    public String getTenantId() { return tenantId; }

    public Integer getS3UploadChunkSizeInMb() { return s3UploadChunkSizeInMb; }

    public Integer getS3DownloadChunkSizeInKb() { return s3DownloadChunkSizeInKb; }

    public Integer getS3MinRetryDelayInSecond() { return s3MinRetryDelayInSecond; }

    public Integer getS3MaxRetryCount() { return s3MaxRetryCount; }
    public PluginBackupRepository setS3MaxRetryCount(final Integer s3MaxRetryCount) { this.s3MaxRetryCount = s3MaxRetryCount; return this; }

    public Integer getS3CopyRangeSizeInMb() { return s3CopyRangeSizeInMb; }
    public PluginBackupRepository setS3CopyRangeSizeInMb(final Integer s3CopyRangeSizeInMb) { this.s3CopyRangeSizeInMb = s3CopyRangeSizeInMb; return this; }

    public Integer getS3ReadParallelism() { return s3ReadParallelism; }
    public PluginBackupRepository setS3ReadParallelism(final Integer s3ReadParallelism) { this.s3ReadParallelism = s3ReadParallelism; return this; }

    public Integer getS3ReadChunkSizeInMb() { return s3ReadChunkSizeInMb; }

    public Integer getS3ReadAheadSizeInMb() { return s3ReadAheadSizeInMb; }
}
