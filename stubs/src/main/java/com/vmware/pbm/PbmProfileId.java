// Stand-in for the vSphere storage policy (SPBM) API's profile id.
package com.vmware.pbm;

public class PbmProfileId {

    private String uniqueId;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
