// Stand-in for the VME client library's model of a service plan: filled from the manager's JSON.
package com.company.product.libs.vme.model;

public class ServicePlanDto {

    private Long id;
    private String code;
    private Long maxCores;
    private Long maxMemory;
    private RefDto provisionType;
    private Boolean customCores;
    private Boolean customMaxMemory;

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public Long getMaxCores() {
        return maxCores;
    }

    public Long getMaxMemory() {
        return maxMemory;
    }

    public RefDto getProvisionType() {
        return provisionType;
    }

    public Boolean getCustomCores() {
        return customCores;
    }

    public Boolean getCustomMaxMemory() {
        return customMaxMemory;
    }
}
