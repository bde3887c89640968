// Stand-in for the vSphere storage policy (SPBM) API's profile: its id and name.
package com.vmware.pbm;

public class PbmProfile {

    private PbmProfileId profileId;
    private String name;

    public PbmProfileId getProfileId() {
        return profileId;
    }

    public void setProfileId(PbmProfileId profileId) {
        this.profileId = profileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
