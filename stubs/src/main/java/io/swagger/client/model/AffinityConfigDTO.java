// Stand-in for the Nutanix REST client's model AffinityConfigDTO: the hosts a VM may run on.
package io.swagger.client.model;

import java.util.List;

public class AffinityConfigDTO {

    public enum AffinityPolicyEnum {
        AFFINITY
    }

    private AffinityPolicyEnum policy;
    private List<String> hostUuids;

    public AffinityPolicyEnum getPolicy() { return policy; }
    public AffinityConfigDTO setPolicy(AffinityPolicyEnum policy) { this.policy = policy; return this; }
    public List<String> getHostUuids() { return hostUuids; }
    public AffinityConfigDTO setHostUuids(List<String> hostUuids) { this.hostUuids = hostUuids; return this; }
}
