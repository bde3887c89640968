// Stand-in for the vSphere storage policy (SPBM) API's capability profile, a storage policy that
// datastores are checked against.
package com.vmware.pbm;

public class PbmCapabilityProfile extends PbmProfile {
}
