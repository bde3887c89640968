// Stand-in for the vSphere storage policy (SPBM) API's compatibility result: a hub that meets a
// profile.
package com.vmware.pbm;

public class PbmPlacementCompatibilityResult {

    private PbmPlacementHub hub;

    public PbmPlacementHub getHub() {
        return hub;
    }

    public void setHub(PbmPlacementHub hub) {
        this.hub = hub;
    }
}
