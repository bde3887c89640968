// Shadow of yavijava 6.0.05's class of this name (same fields and accessors), adding
// isEnabled() (the vijava-style getter the controller calls).
package com.vmware.vim25;

/**
 * Holds a host's vSAN settings in public fields with plain getters and setters; isEnabled and
 * getEnabled both return the same enabled field, null until set.
 */
public class VsanHostConfigInfo extends DynamicData {
    public Boolean enabled;
    public ManagedObjectReference hostSystem;
    public VsanHostConfigInfoClusterInfo clusterInfo;
    public VsanHostConfigInfoStorageInfo storageInfo;
    public VsanHostConfigInfoNetworkInfo networkInfo;
    public VsanHostFaultDomainInfo faultDomainInfo;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public ManagedObjectReference getHostSystem() {
        return hostSystem;
    }

    public void setHostSystem(ManagedObjectReference hostSystem) {
        this.hostSystem = hostSystem;
    }

    public VsanHostConfigInfoClusterInfo getClusterInfo() {
        return clusterInfo;
    }

    public void setClusterInfo(VsanHostConfigInfoClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }

    public VsanHostConfigInfoStorageInfo getStorageInfo() {
        return storageInfo;
    }

    public void setStorageInfo(VsanHostConfigInfoStorageInfo storageInfo) {
        this.storageInfo = storageInfo;
    }

    public VsanHostConfigInfoNetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public void setNetworkInfo(VsanHostConfigInfoNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public VsanHostFaultDomainInfo getFaultDomainInfo() {
        return faultDomainInfo;
    }

    public void setFaultDomainInfo(VsanHostFaultDomainInfo faultDomainInfo) {
        this.faultDomainInfo = faultDomainInfo;
    }

    public Boolean isEnabled() {
        return enabled;
    }
}
