// Stand-in for the Hyper-V WS-Management client library's error of a failed Hyper-V call.
package intel.management.wsman.core.exception;

public class HypervException extends Exception {

    private static final long serialVersionUID = 1L;

    private final boolean notFound;

    public HypervException(Throwable cause) {
        super(cause);
        this.notFound = false;
    }

    /**
     * @param notFound true when the object or file the call names does not exist.
     */
    public HypervException(String message, boolean notFound) {
        super(message);
        this.notFound = notFound;
    }

    public boolean isNotFound() {
        return notFound;
    }
}
