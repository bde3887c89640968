// Stand-in for the Hyper-V WS-Management client library's connection to a host: here the handle to the in-memory HypervHost.
package intel.management.wsman.core.system;

import intel.management.wsman.constants.HypervTypes;

public class WsmanConnection {

    private final HypervHost host;

    public WsmanConnection(HypervHost host) {
        this.host = host;
    }

    public HypervHost getHost() {
        return host;
    }

    /**
     * A reference to an object of the type, with no key values yet.
     */
    public ManagedReference newReference(HypervTypes.HYPERV_TYPE type) {
        return new ManagedReference(host, type.getTypeName());
    }
}
