// Stand-in for the Hyper-V WS-Management client library's failover cluster service: answers for the cluster the in-memory host belongs to.
package intel.management.wsman.core.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.model.mscluster.MSCluster_Resource;
import intel.management.wsman.core.system.WsmanConnection;

import java.util.List;

public class HypervClusterService {

    private final WsmanConnection connection;

    public HypervClusterService(WsmanConnection connection) {
        this.connection = connection;
    }

    /**
     * Empty for a standalone host.
     */
    public List<MSCluster_Cluster> listClusters() throws HypervException {
        return connection.getHost().listClusters();
    }

    /**
     * The cluster resource of the VM of the upper-case InstanceID, or null when it has none.
     */
    public MSCluster_Resource getClusterVmResource(String vmInstanceId) throws HypervException {
        return connection.getHost().getClusterVmResource(vmInstanceId);
    }
}
