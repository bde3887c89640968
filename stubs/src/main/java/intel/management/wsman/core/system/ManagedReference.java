// Stand-in for the Hyper-V WS-Management client library's reference to a WMI object: its class and key values, resolved on the in-memory host.
package intel.management.wsman.core.system;

import java.util.LinkedHashMap;
import java.util.Map;

public class ManagedReference {

    private final HypervHost host;
    private final String className;
    private final Map<String, String> selectors = new LinkedHashMap<>();

    public ManagedReference(HypervHost host, String className) {
        this.host = host;
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /**
     * A copy of the referenced object as the host holds it now.
     */
    public Object get() throws WsmanException, InterruptedException {
        Object instance = host.fetch(className, selectors.get("InstanceID"));
        if (null == instance) {
            throw new WsmanException("No " + className + " with " + selectors);
        }
        return instance;
    }

    public Object getSelectorValue(String name) {
        return selectors.get(name);
    }

    public void addSelector(String name, String value) {
        selectors.put(name, value);
    }
}
