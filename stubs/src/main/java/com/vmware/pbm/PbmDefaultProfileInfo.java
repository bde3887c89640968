// Stand-in for the vSphere storage policy (SPBM) API's default profile info: the datastores that
// share one default profile.
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

public class PbmDefaultProfileInfo {

    private final List<PbmPlacementHub> datastores = new ArrayList<>();
    private PbmProfile defaultProfile;

    public List<PbmPlacementHub> getDatastores() {
        return datastores;
    }

    public PbmProfile getDefaultProfile() {
        return defaultProfile;
    }

    public void setDefaultProfile(PbmProfile defaultProfile) {
        this.defaultProfile = defaultProfile;
    }
}
