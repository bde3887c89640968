// Stand-in for the Hyper-V WS-Management client library's error of a failed WS-Management request.
package intel.management.wsman.core.system;

public class WsmanException extends Exception {

    private static final long serialVersionUID = 1L;

    public WsmanException(String message) {
        super(message);
    }
}
