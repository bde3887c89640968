// Stand-in for the Hyper-V WS-Management client library's error of an answer that is not of the class asked for.
package intel.management.wsman.core.exception;

public class InstanceConstructionException extends Exception {

    private static final long serialVersionUID = 1L;

    public InstanceConstructionException(String message) {
        super(message);
    }
}
