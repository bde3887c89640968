// Stand-in for the VME client library's model of an instance: filled from the manager's JSON.
package com.company.product.libs.vme.model;

import java.util.List;

public class InstanceDto {

    private Long id;
    private String uuid;
    private String name;
    private String instanceContext;
    private Long maxCores;
    private Long maxMemory;
    private String description;
    private String hostName;
    private String notes;
    private Long coresPerSocket;
    private Long maxCpu;
    private Boolean firewallEnabled;
    private List<InstanceTagDto> tags;
    private ProvisionConfigDto config;
    private RefDto layout;
    private RefDto plan;
    private Long zoneId;
    private RefDto cloud;
    private ClusterRefDto cluster;
    private RefDto group;
    private List<String> labels;
    private List<StorageControllerDto> controllers;
    private List<ContainerDetailDto> containerDetails;
    private List<ServerDto> servers;
    private List<VolumeDto> volumes;
    private String status;
    private String statusMessage;
    private List<PortDto> ports;

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getInstanceContext() {
        return instanceContext;
    }

    public Long getMaxCores() {
        return maxCores;
    }

    public Long getMaxMemory() {
        return maxMemory;
    }

    public String getDescription() {
        return description;
    }

    public String getHostName() {
        return hostName;
    }

    public String getNotes() {
        return notes;
    }

    public Long getCoresPerSocket() {
        return coresPerSocket;
    }

    public Long getMaxCpu() {
        return maxCpu;
    }

    public Boolean getFirewallEnabled() {
        return firewallEnabled;
    }

    public List<InstanceTagDto> getTags() {
        return tags;
    }

    public ProvisionConfigDto getConfig() {
        return config;
    }

    public RefDto getLayout() {
        return layout;
    }

    public RefDto getPlan() {
        return plan;
    }

    public Long getZoneId() {
        return zoneId;
    }

    public RefDto getCloud() {
        return cloud;
    }

    public ClusterRefDto getCluster() {
        return cluster;
    }

    public RefDto getGroup() {
        return group;
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<StorageControllerDto> getControllers() {
        return controllers;
    }

    public List<ContainerDetailDto> getContainerDetails() {
        return containerDetails;
    }

    public void setContainerDetails(List<ContainerDetailDto> containerDetails) {
        this.containerDetails = containerDetails;
    }

    public List<ServerDto> getServers() {
        return servers;
    }

    public List<VolumeDto> getVolumes() {
        return volumes;
    }

    public void setVolumes(List<VolumeDto> volumes) {
        this.volumes = volumes;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public List<PortDto> getPorts() {
        return ports;
    }
}
