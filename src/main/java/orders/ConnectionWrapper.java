/*
 * Pairs a key with a field tag type and registers each new instance with OrderColumns. Status and
 * session lookups are passed on to that tag type.
 */
package orders;

import app.tagging.ContractParser;
import app.tagging.FieldTags;

public class ConnectionWrapper {
    public final String key;
    public final FieldTags.FieldTagType handle;

    public ConnectionWrapper(String key, FieldTags.FieldTagType handle) {
        this.key = key;
        this.handle = handle;
        OrderColumns.addColumn(this);
    }

    public int getHandleStatus() {
        return handle.getStatus();
    }

    public ContractParser findSession(String orderTicket) {
        return handle.findSession(orderTicket);
    }
}
