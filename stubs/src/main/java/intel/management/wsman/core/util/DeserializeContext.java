// Stand-in for the Hyper-V WS-Management client library's deserialization context: the connection the objects come from.
package intel.management.wsman.core.util;

import intel.management.wsman.core.system.WsmanConnection;

public class DeserializeContext {

    private final WsmanConnection connection;

    private DeserializeContext(WsmanConnection connection) {
        this.connection = connection;
    }

    public static DeserializeContext create(WsmanConnection connection) {
        return new DeserializeContext(connection);
    }
}
