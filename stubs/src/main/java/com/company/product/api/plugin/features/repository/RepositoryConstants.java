// Stand-in for the product's repository constants: the enums of the repository and savepoint models.
package com.company.product.api.plugin.features.repository;

public class RepositoryConstants {

    public enum COMPRESSION { DISABLED, FAST, MEDIUM, BEST }

    public enum TYPE {
        LOCAL, SHARE, NFS_SHARE, AMAZON_S3, WASABI, BACKBLAZE, S3_COMPATIBLE, QUOBJECT, AZURE_BLOB,
        DEDUPLICATION_APPLIANCE
    }

    public enum S3_VENDOR { GENERIC, SYNOLOGY_C2, DATACORE_SWARM }

    public enum DATA_STORAGE_TYPE { FOREVER_INCREMENTAL, INCREMENTAL_WITH_FULL_BACKUPS, SAAS_REPOSITORY }

    public enum DEVICE_TYPE { HPE, DELL_EMC, NEC_HYDRASTOR }

    public enum S3_STORAGE_CLASS { STANDARD, STANDARD_INFREQUENT_ACCESS, ONE_ZONE_INFREQUENT_ACCESS }

    public enum SAVEPOINT_TYPE { FULL, INCREMENTAL, UNKNOWN }

    public enum SAVEPOINT_QUALITY { FULL, INCOMPLETE, VERIFIED, CORRUPTED, UNKNOWN }
}
