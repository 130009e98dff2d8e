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
    private IntFlags m_fields;
    private Record m_lastRecord;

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

    /**
     * The fields to subscribe; subclasses may work them out on each call. A target that is itself a
     * field source (a ListenableSource) names them while it is attached.
     */
    public IntFlags getFields() {
        RecordUpdatable target = m_target;
        return target instanceof ListenableSource ? ((ListenableSource) target).getRecordSource() : m_fields;
    }

    /** Replaces the fields asked for. */
    public void setFieldIds(IntFlags fields) {
        m_fields = fields != null ? fields : new IntFlags();
    }

    /** Hands the updates to the target from now on. */
    public void attach(RecordUpdatable target) {
        setListener(target);
    }

    /** Hands the updates to the target from now on, as attach; null stops them. */
    public void register(RecordUpdatable target) {
        setListener(target);
    }

    /** Hands the record's current data to the target (setRecord). */
    public void attach(Record record) {
        setRecord(record);
    }

    /** Attaches the target and hands it the last record received, if any. */
    public void refresh(RecordUpdatable target) {
        attach(target);
        Record record = m_lastRecord;
        if (record != null && target != null) {
            target.updateFromRecord(record);
        }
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
        m_lastRecord = record;
        RecordUpdatable target = m_target;
        if (target != null) {
            target.updateFromRecord(record);
        }
    }
}
