package protocol;

import java.util.Collections;
import java.util.Map;

import com.connection.connect.ConnectionListener;

/**
 * A message of the session protocol (its type, header parameters and sequence number) as the connection's listener
 * takes it: a session restore hands one ("RESTORE") to the client.
 */
public final class ProtocolMessage implements ConnectionListener {

    private final Map<String, String> m_params;
    private final String m_type;
    private final int m_seqId;

    private ProtocolMessage(Map<String, String> params, String type, int seqId) {
        m_params = params != null ? params : Collections.<String, String>emptyMap();
        m_type = type;
        m_seqId = seqId;
    }

    public static ProtocolMessage create(Map<String, String> params, String type, int seqId) {
        return new ProtocolMessage(params, type, seqId);
    }

    @Override
    public String toString() {
        return "ProtocolMessage[" + m_type + " seq=" + m_seqId + " " + m_params + "]";
    }
}
