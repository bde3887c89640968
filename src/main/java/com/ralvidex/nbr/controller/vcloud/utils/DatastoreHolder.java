package com.ralvidex.nbr.controller.vcloud.utils;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineDefinedProfileSpec;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.util.MorUtil;

/**
 * The datastore or storage pod (datastore cluster) that a VM or its disks go to, with the
 * storage policy chosen for them, if any.
 */
@SuppressWarnings("nls")
public class DatastoreHolder {

    private static final String DATASTORE_TYPE = "Datastore";
    private static final String STORAGE_POD_TYPE = "StoragePod";
    /**
     * vCenter gives storage pods ids such as "group-p42".
     */
    private static final String STORAGE_POD_PREFIX = "group-p";

    private final ManagedObjectReference mor;
    private final ServerConnection connection;
    private final VirtualMachineDefinedProfileSpec spbmProfile;

    public DatastoreHolder(final String datastoreOrPodMor, final ServerConnection connection) {
        this.mor = new ManagedObjectReference();
        this.mor.setType(datastoreOrPodMor.startsWith(STORAGE_POD_PREFIX) ? STORAGE_POD_TYPE : DATASTORE_TYPE);
        this.mor.setValue(datastoreOrPodMor);
        this.connection = connection;
        this.spbmProfile = null;
    }

    public DatastoreHolder(final Datastore datastore, final VirtualMachineDefinedProfileSpec spbmProfile) {
        this.mor = null == datastore ? null : datastore.getMOR();
        this.connection = null == datastore ? null : datastore.getServerConnection();
        this.spbmProfile = spbmProfile;
    }

    public boolean isStoragePod() {
        return null != mor && STORAGE_POD_TYPE.equals(mor.getType());
    }

    /**
     * True for a datastore on NFS (version 3 or 4.1); false when its summary can't be read.
     */
    public boolean isNfs() {
        if (null == mor || isStoragePod()) {
            return false;
        }
        try {
            final DatastoreSummary summary = new Datastore(connection, mor).getSummary();
            return null != summary && null != summary.getType() && summary.getType().toUpperCase().startsWith("NFS");
        } catch (RuntimeException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Failed to read datastore {0}",
                    mor.getValue(), ex);
            return false;
        }
    }

    /**
     * The name of the datastore or pod, or null when there is none.
     */
    public String getDatastoreName() {
        return null == mor ? null : MorUtil.createExactManagedEntity(connection, mor).getName();
    }

    public ManagedObjectReference getMor() {
        return mor;
    }

    public VirtualMachineDefinedProfileSpec getSpbmProfile() {
        return spbmProfile;
    }
}
