// Stand-in for the Proxmox VE API client library: one storage definition of the cluster, as in storage.cfg.
package com.company.product.libs.proxmox.model;

import com.google.gson.annotations.SerializedName;

public class Storage {

    private String storage;
    private String type;
    private String vgname;
    private String pool;
    private String username;
    private String monhost;
    private String path;
    @SerializedName("snapshot-as-volume-chain")
    private Integer snapshotAsVolumeChain;

    public String getStorage() {
        return storage;
    }

    public String getType() {
        return type;
    }

    public String getVgname() {
        return vgname;
    }

    public String getPool() {
        return pool;
    }

    public String getUsername() {
        return username;
    }

    public String getMonhost() {
        return monhost;
    }

    public String getPath() {
        return path;
    }

    /**
     * An LVM storage that takes snapshots as a chain of qcow2 volumes.
     */
    public boolean isSnapshotAsVolumeChain() {
        return snapshotAsVolumeChain != null && snapshotAsVolumeChain == 1;
    }

    /**
     * File storages hold qcow2 images, and so does LVM with snapshots as a volume chain.
     */
    public boolean isQcow2Supported() {
        switch (String.valueOf(type)) {
            case "dir":
            case "nfs":
            case "cifs":
            case "glusterfs":
                return true;
            case "lvm":
                return isSnapshotAsVolumeChain();
            default:
                return false;
        }
    }
}
