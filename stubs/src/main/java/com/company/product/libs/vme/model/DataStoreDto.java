// Stand-in for the VME client library's model of a datastore of a cloud: filled from the manager's JSON.
package com.company.product.libs.vme.model;

public class DataStoreDto {

    private Long id;
    private String name;
    private String uniqueId;
    private Boolean online;
    private Boolean active;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Boolean getOnline() {
        return online;
    }

    public Boolean getActive() {
        return active;
    }
}
