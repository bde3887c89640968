// Stand-in for the VME client library's model of a server: an instance's guest server or a KVM host: filled from the manager's JSON.
package com.company.product.libs.vme.model;

import java.util.List;

public class ServerDto {

    private Long id;
    private String externalId;
    private Boolean uefi;
    private Boolean tpm;
    private Boolean secureBoot;
    private String placementStrategy;
    private List<VolumeDto> volumes;
    private List<NetworkInterfaceDto> interfaces;
    private List<StorageControllerDto> controllers;
    private RefDto parentServer;
    private RefDto serverOs;
    private RefDto serverGroup;

    public Long getId() {
        return id;
    }

    public String getExternalId() {
        return externalId;
    }

    public Boolean getUefi() {
        return uefi;
    }

    public Boolean getTpm() {
        return tpm;
    }

    public Boolean getSecureBoot() {
        return secureBoot;
    }

    public String getPlacementStrategy() {
        return placementStrategy;
    }

    public List<VolumeDto> getVolumes() {
        return volumes;
    }

    public List<NetworkInterfaceDto> getInterfaces() {
        return interfaces;
    }

    public List<StorageControllerDto> getControllers() {
        return controllers;
    }

    public RefDto getParentServer() {
        return parentServer;
    }

    public RefDto getServerOs() {
        return serverOs;
    }

    public RefDto getServerGroup() {
        return serverGroup;
    }
}
