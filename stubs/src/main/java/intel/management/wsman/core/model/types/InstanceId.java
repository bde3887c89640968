// Stand-in for the Hyper-V WS-Management client library's InstanceID value, such as "Microsoft:<VM GUID>".
package intel.management.wsman.core.model.types;

public class InstanceId {

    private static final String PREFIX = "Microsoft:";

    private final String instanceId;

    private InstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public static InstanceId fromInstanceId(String instanceId) {
        return new InstanceId(instanceId);
    }

    public static InstanceId fromName(String name) {
        return new InstanceId(PREFIX + name);
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * The name the InstanceID is made of, e.g. the VM GUID of "Microsoft:<VM GUID>".
     */
    public String getName() {
        return instanceId.startsWith(PREFIX) ? instanceId.substring(PREFIX.length()) : instanceId;
    }
}
