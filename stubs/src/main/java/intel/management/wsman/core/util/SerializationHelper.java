// Stand-in for the Hyper-V WS-Management client library's deserializer: the in-memory host answers with model objects, so this checks their class.
package intel.management.wsman.core.util;

import intel.management.wsman.core.exception.InstanceConstructionException;

public class SerializationHelper {

    public static <T> T deserialize(Class<T> type, Object fetched, DeserializeContext context) throws InstanceConstructionException {
        if (false == type.isInstance(fetched)) {
            throw new InstanceConstructionException("Not a " + type.getSimpleName() + ": " + fetched);
        }
        return type.cast(fetched);
    }
}
