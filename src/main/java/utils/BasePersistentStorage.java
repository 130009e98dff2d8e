package utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import messages.BaseRequest;

/**
 * Base of the app's persistent stores (shared, per user); the stores supply all behaviour.
 * A store that keeps records of the backend names them: the id of a record (getRecordId), its own
 * name (getName) and the form a record is kept in (new_inst). storeAlerts keeps the records of a
 * reply under their ids, replacing those with the same id; a record without an id is not kept.
 */
public abstract class BasePersistentStorage {

    private final Map<Object, Object> m_records = new LinkedHashMap<Object, Object>();
    private Object m_callback;
    private text.Logger m_logger;

    public Object getRecordId(BaseRequest record) {
        return null;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public Object new_inst(BaseRequest record) {
        return record;
    }

    public void storeAlerts(List records) {
        for (Object record : records) {
            BaseRequest fields = (BaseRequest) record;
            Object id = getRecordId(fields);
            if (id != null) {
                synchronized (m_records) {
                    m_records.put(id, new_inst(fields));
                }
            }
        }
    }

    /** The kept record of that id, or null. */
    public Object getRecord(Object id) {
        synchronized (m_records) {
            return m_records.get(id);
        }
    }

    /** Whoever hears the store's answers. */
    public void setCallback(Object callback) {
        m_callback = callback;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCallback() {
        return (T) m_callback;
    }

    public text.Logger logger() {
        text.Logger logger = m_logger;
        if (logger == null) {
            logger = new NamedLogger(getName());
            m_logger = logger;
        }
        return logger;
    }
}
