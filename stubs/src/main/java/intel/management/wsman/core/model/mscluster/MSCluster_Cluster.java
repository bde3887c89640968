// Stand-in for the Hyper-V WS-Management client library's MSCluster_Cluster model (a failover cluster): plain data.
package intel.management.wsman.core.model.mscluster;

public class MSCluster_Cluster {

    private final String fqdn;

    public MSCluster_Cluster(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getFqdn() {
        return fqdn;
    }
}
