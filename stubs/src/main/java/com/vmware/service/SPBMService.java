// Stand-in for the client of a vCenter's storage policy (SPBM) service: answers from the storage
// policy catalogue of the in-memory vCenter at that address, for that vCenter's session.
package com.vmware.service;

import com.vmware.pbm.PbmCapabilityProfile;
import com.vmware.pbm.PbmDefaultProfileInfo;
import com.vmware.pbm.PbmPlacementCompatibilityResult;
import com.vmware.pbm.PbmPlacementHub;
import com.vmware.pbm.PbmProfile;
import com.vmware.pbm.PbmProfileId;
import com.vmware.vcenter.InMemoryVcenter;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SPBMService implements AutoCloseable {

    private final InMemoryVcenter vcenter;

    public SPBMService(String host, int port, String sessionCookie) throws IOException {
        vcenter = InMemoryVcenter.at(host, port);
        if (null == vcenter) {
            throw new ConnectException("No vCenter at " + host + ":" + port);
        }
        if (false == vcenter.isSession(sessionCookie)) {
            throw new IOException("Not logged in to " + host);
        }
    }

    /**
     * The hubs grouped by their default profile, in the order they come.
     */
    public List<PbmDefaultProfileInfo> getListDefaultProfile(List<PbmPlacementHub> hubs) {
        Map<String, PbmDefaultProfileInfo> infos = new LinkedHashMap<>();
        for (PbmPlacementHub hub : hubs) {
            String profileId = vcenter.defaultProfile(hub.getHubId());
            infos.computeIfAbsent(profileId, id -> {
                PbmDefaultProfileInfo info = new PbmDefaultProfileInfo();
                info.setDefaultProfile(null == id ? null : profile(id));
                return info;
            }).getDatastores().add(hub);
        }
        return new ArrayList<>(infos.values());
    }

    public List<PbmProfileId> getListProfileId() {
        List<PbmProfileId> ids = new ArrayList<>();
        for (String id : vcenter.profileIds()) {
            ids.add(profile(id).getProfileId());
        }
        return ids;
    }

    public List<PbmProfile> getListProfile(List<PbmProfileId> ids) {
        List<PbmProfile> profiles = new ArrayList<>();
        for (PbmProfileId id : ids) {
            profiles.add(profile(id.getUniqueId()));
        }
        return profiles;
    }

    /**
     * The hubs that meet the profile.
     */
    public List<PbmPlacementCompatibilityResult> checkCompatibility(PbmCapabilityProfile profile,
                                                                    List<PbmPlacementHub> hubs) {
        List<PbmPlacementCompatibilityResult> results = new ArrayList<>();
        // A hub that fails the profile is left out here, whereas the SPBM PbmCheckCompatibility
        // call gives a result for every hub and lists errors on those that fail.
        for (PbmPlacementHub hub : hubs) {
            if (vcenter.isCompatible(profile.getProfileId().getUniqueId(), hub.getHubId())) {
                PbmPlacementCompatibilityResult result = new PbmPlacementCompatibilityResult();
                result.setHub(hub);
                results.add(result);
            }
        }
        return results;
    }

    @Override
    public void close() {
    }

    private PbmProfile profile(String id) {
        PbmCapabilityProfile profile = new PbmCapabilityProfile();
        PbmProfileId profileId = new PbmProfileId();
        profileId.setUniqueId(id);
        profile.setProfileId(profileId);
        profile.setName(vcenter.profileName(id));
        return profile;
    }
}
