package requests;

import messages.BaseRequest;

/**
 * A heartbeat ("HB"): the backend answers it at once under its request id, which tells the sender
 * that the session is alive and how long a round trip takes.
 */
public class HeartbeatRequest extends BaseRequest {

    public HeartbeatRequest() {
        super("HB");
    }

    public static HeartbeatRequest create() {
        return new HeartbeatRequest();
    }
}
