// Stand-in for the vSphere storage policy (SPBM) API's placement hub: a datastore or storage pod,
// by id (the MOR value) and type (the MOR type).
package com.vmware.pbm;

public class PbmPlacementHub {

    private String hubType;
    private String hubId;

    public String getHubType() {
        return hubType;
    }

    public void setHubType(String hubType) {
        this.hubType = hubType;
    }

    public String getHubId() {
        return hubId;
    }

    public void setHubId(String hubId) {
        this.hubId = hubId;
    }
}
