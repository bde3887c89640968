/*
 * Each public method wraps one cluster request in a lambda and hands it to the private call
 * helper, so all of them share one error path. A RuntimeException raised by the cluster client
 * leaves as a NutanixActionException. The only state is the cluster fixed at construction, and the
 * methods need no particular call order.
 */
package com.ralvidex.nbr.controller.nutanix.utils;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;

import io.swagger.client.NutanixCluster;
import io.swagger.client.model.CreateDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationVirtualDiskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.ManageGuestToolConfigDTO;
import io.swagger.client.model.UpdateDtoUhuraVmConfigDTO;

import java.util.function.Supplier;

/**
 * The client of one Nutanix cluster. A request that the cluster refuses comes back as a
 * NutanixActionException.
 */
public class NutanixService {

    private final NutanixCluster cluster;

    public NutanixService(NutanixCluster cluster) {
        this.cluster = cluster;
    }

    /**
     * The cluster's software version, e.g. "6.5.2".
     */
    public String getClusterVersion() throws ActionException {
        return call(cluster::getVersion);
    }

    /**
     * The VM's guest tools, or null when it has none.
     */
    public ManageGuestToolConfigDTO getGuestToolInfo(String vmUuid) throws ActionException {
        return call(() -> cluster.getGuestTools(vmUuid));
    }

    public GetDtoAcropolisNetworkConfigDTO getNetwork(String networkUuid) throws ActionException {
        return call(() -> cluster.getNetwork(networkUuid));
    }

    public GetDtoUhuraVmConfigDTO getVm(String vmUuid, boolean includeVmDiskConfig, boolean includeVmNicConfig)
            throws ActionException {
        return call(() -> cluster.getVm(vmUuid, includeVmDiskConfig, includeVmNicConfig));
    }

    public GetDtoApplianceConfigurationVirtualDiskDTO getVirtualDisk(String vmdiskUuid) throws ActionException {
        return call(() -> cluster.getVirtualDisk(vmdiskUuid));
    }

    /**
     * Creates the VM and returns it with its disks and NICs.
     */
    public GetDtoUhuraVmConfigDTO createVm(CreateDtoUhuraVmConfigDTO spec) throws ActionException {
        return call(() -> cluster.createVm(spec));
    }

    public void updateVm(String vmUuid, UpdateDtoUhuraVmConfigDTO spec) throws ActionException {
        // The update has no result, so the lambda returns null to fit the Supplier shape, and that
        // null is discarded.
        call(() -> {
            cluster.updateVm(vmUuid, spec);
            return null;
        });
    }

    /**
     * Supplier cannot throw checked exceptions, so only RuntimeException is caught. An existing
     * NutanixActionException is rethrown as it is; anything else is wrapped as GENERIC with the
     * original as the cause. An Error passes through untranslated.
     */
    private static <T> T call(Supplier<T> request) throws ActionException {
        try {
            return request.get();
        } catch (RuntimeException e) {
            throw NutanixActionException.translateNutanixException(e);
        }
    }
}
