// Stand-in for the Proxmox VE API client library: the QEMU machine types of a node.
package com.company.product.libs.proxmox.model;

import java.util.List;

public class GetMachineTypesResponse {

    private final List<MachineType> machineTypes;

    public GetMachineTypesResponse(List<MachineType> machineTypes) {
        this.machineTypes = machineTypes;
    }

    public List<MachineType> getMachineTypes() {
        return machineTypes;
    }
}
