/*
 * Builds the gateway's connection setup request, type "E", with fixed SESSION_MODE and
 * SETUP_OPTION values and the caller's sequence number.
 */
package login;

import messages.BaseRequest;
import app.tagging.FieldTags;

/**
 * Represents Connection Setup message sent to gateway.
 */
public class ConnectionSetupCommand extends BaseRequest {
    public ConnectionSetupCommand(long seqNum) {
        super("E");

        add(FieldTags.SESSION_MODE.create(1));
        add(FieldTags.SETUP_OPTION.create(1));

        initialize();
        setSequenceNumber(seqNum);
    }
}
