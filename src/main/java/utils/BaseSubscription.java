package utils;

import java.util.LinkedHashMap;
import java.util.List;

import messages.BaseRequest;

import orders.RowDescriptor;
import orders.SubscriptionListener;

/**
 * A subscription to rows of records (e.g. orders): each received row is wrapped into a record and
 * kept under its id, and onUpdate hears the id of every record that changed.
 */
public abstract class BaseSubscription extends SubscriptionBase {

    private final Logger m_logger = new Logger(getClass().getSimpleName());
    private SubscriptionListener m_listener;

    public abstract Object wrapOrder(BaseRequest order);

    /** The id under which the row's record is kept; rows without one are dropped. */
    public abstract Long getOrderId(BaseRequest order);

    /** A record changed: its id, or null when any may have. */
    public abstract void onUpdate(Object msg);

    public abstract List getSupportedTypes();

    public abstract String getStorageName();

    public Logger getLogger() {
        return m_logger;
    }

    /** The subscriber this subscription answers; null when nobody listens. */
    public void setListener(SubscriptionListener listener) {
        m_listener = listener;
    }

    /** Keeps each row of the descriptor as a record, replacing an older one of the same id; then the listener hears it. */
    public void onRowsReceived(RowDescriptor descriptor) {
        for (Object row : descriptor.getOrders()) {
            BaseRequest order = (BaseRequest) row;
            Long id = getOrderId(order);
            if (id == null) {
                continue;
            }
            if (records == null) {
                records = new LinkedHashMap();
            }
            records.put(id, wrapOrder(order));
            onUpdate(id);
        }
        SubscriptionListener listener = m_listener;
        if (listener != null) {
            listener.onRowsReceived();
        }
    }
}
