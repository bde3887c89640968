// Stand-in for the VME client library's model of a volume of an instance or server: filled from the manager's JSON.
package com.company.product.libs.vme.model;

public class VolumeDto {

    private Long id;
    private String uuid;
    private String name;
    private String category;
    private Long maxStorage;
    private Boolean rootVolume;
    private String storageProfile;
    private DataStoreDto datastore;
    private String deviceDisplayName;
    private String diskMode;
    private Long controllerId;
    private String controllerMountPoint;
    private String status;
    private String diskType;
    private String volumePath;
    private String poolName;
    private String volumeName;
    private String externalId;

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public Long getMaxStorage() {
        return maxStorage;
    }

    public Boolean getRootVolume() {
        return rootVolume;
    }

    public String getStorageProfile() {
        return storageProfile;
    }

    public DataStoreDto getDatastore() {
        return datastore;
    }

    public String getDeviceDisplayName() {
        return deviceDisplayName;
    }

    public String getDiskMode() {
        return diskMode;
    }

    public Long getControllerId() {
        return controllerId;
    }

    public String getControllerMountPoint() {
        return controllerMountPoint;
    }

    public String getStatus() {
        return status;
    }

    public String getDiskType() {
        return diskType;
    }

    public String getVolumePath() {
        return volumePath;
    }

    public String getPoolName() {
        return poolName;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public String getExternalId() {
        return externalId;
    }
}
