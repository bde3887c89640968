/*
 * Resolves a NIC's network id into the managed object and summary that reconfiguration needs. The
 * constructor does all server work: it reads the summary through a plain "Network" reference, then
 * builds the entity of the exact type from the summary's own reference. Both fields stay null when
 * the id is null or the read fails. The instanceof tests and getters only inspect that cached
 * state, except getDistributedSwitch, which reads the port group config again. Callers pick a
 * branch with isDistributedPortgroup or isOpaqueNetwork before calling the casting getters.
 */
package com.ralvidex.nbr.controller.vcloud.utils;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NetworkSummary;
import com.vmware.vim25.OpaqueNetworkSummary;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.util.MorUtil;

/**
 * The network that a NIC is connected to, given by its id alone: a standard network, a
 * distributed port group or an opaque (NSX) network. The network's summary names its exact type.
 */
@SuppressWarnings("nls")
public class NetworkHolder {

    private final ServerConnection connection;
    private Network network;
    private NetworkSummary summary;

    public NetworkHolder(final String networkMor, final ServerConnection connection) {
        this.connection = connection;
        if (null == networkMor) {
            return;
        }
        final ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("Network");
        mor.setValue(networkMor);
        try {
            // Every query below depends on this one read; on failure both fields stay null, so
            // getNetwork and getMor give null.
            summary = new Network(connection, mor).getSummary();
        } catch (RuntimeException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Failed to read network {0}",
                    networkMor, ex);
            return;
        }
        if (null != summary) {
            // createExactManagedEntity picks the class from the reference's type, so a port group
            // reference yields a DistributedVirtualPortgroup that isDistributedPortgroup detects.
            // When the summary names no network, the built "Network" reference is used.
            network = (Network) MorUtil.createExactManagedEntity(connection,
                    null == summary.getNetwork() ? mor : summary.getNetwork());
        }
    }

    /**
     * The network, or null when there is no id or no such network.
     */
    public Network getNetwork() {
        return network;
    }

    public ManagedObjectReference getMor() {
        return null == network ? null : network.getMOR();
    }

    public boolean isDistributedPortgroup() {
        return network instanceof DistributedVirtualPortgroup;
    }

    public DistributedVirtualPortgroup getPortgroup() {
        // Only valid after isDistributedPortgroup returned true; a standard network throws
        // ClassCastException here.
        return (DistributedVirtualPortgroup) network;
    }

    public DistributedVirtualSwitch getDistributedSwitch() {
        // Reads the port group config from the server on each call and wraps its switch reference.
        return new DistributedVirtualSwitch(connection, getPortgroup().getConfig().getDistributedVirtualSwitch());
    }

    public boolean isOpaqueNetwork() {
        return summary instanceof OpaqueNetworkSummary;
    }

    public String getOpaqueNetworkId() {
        // Only valid after isOpaqueNetwork returned true; another summary type throws
        // ClassCastException.
        return ((OpaqueNetworkSummary) summary).getOpaqueNetworkId();
    }

    public String getOpaqueNetworkType() {
        return ((OpaqueNetworkSummary) summary).getOpaqueNetworkType();
    }
}
