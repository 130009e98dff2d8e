package records;

import app.marketdata.IntFlags;
import control.ListenableSource;
import control.Record;

/**
 * A record listener that names the market data fields to subscribe (getFields) and hands each
 * record update to its target (a RecordUpdatable); with no target the updates are dropped.
 */
public class OrderTypeSupplier implements ListenableSource {

    private RecordUpdatable m_target;
    private final IntFlags m_fields;

    public OrderTypeSupplier() {
        this(null, new IntFlags());
    }

    public OrderTypeSupplier(RecordUpdatable target) {
        this(target, new IntFlags());
    }

    public OrderTypeSupplier(RecordUpdatable target, IntFlags fields) {
        m_target = target;
        m_fields = fields != null ? fields : new IntFlags();
    }

    /** The fields to subscribe; subclasses may work them out on each call. */
    public IntFlags getFields() {
        return m_fields;
    }

    @Override
    public IntFlags getRecordSource() {
        return getFields();
    }

    public void setListener(RecordUpdatable target) {
        m_target = target;
    }

    public void setSnapshotListener(RecordUpdatable target) {
        setListener(target);
    }

    /** Hands the record's current data to the target at once; null hands nothing. */
    public void setRecord(Record record) {
        if (record != null) {
            onRecord(record);
        }
    }

    public RecordUpdatable getListener() {
        return m_target;
    }

    @Override
    public void onRecord(Record record) {
        RecordUpdatable target = m_target;
        if (target != null) {
            target.updateFromRecord(record);
        }
    }
}
