// Stand-in for the Hyper-V WS-Management client library's MSCluster_Resource model (a clustered VM): plain data.
package intel.management.wsman.core.model.mscluster;

public class MSCluster_Resource {

    private final String ownerNode;

    public MSCluster_Resource(String ownerNode) {
        this.ownerNode = ownerNode;
    }

    /**
     * The name of the node that runs the resource.
     */
    public String getOwnerNode() {
        return ownerNode;
    }
}
