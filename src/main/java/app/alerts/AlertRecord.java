package app.alerts;

import app.tagging.ContractParser;
import app.tagging.FieldTags;
import orders.OrderRecord3;

/**
 * The state of an alert of the alerts list, read from its record: whether it is active, and
 * whether the user may change it (a read-only alert is restricted unless it is marked editable).
 */
public class AlertRecord {

    private final OrderRecord3 m_record;

    public AlertRecord(OrderRecord3 record) {
        m_record = record;
    }

    public Boolean getActive() {
        return FieldTags.ACTIVE.getValue(m_record.source);
    }

    /** True where the record says the alert can be edited, false where it says it can not, null where it says nothing. */
    public Boolean getModifiable() {
        Boolean notEditable = FieldTags.NOT_EDITABLE.getValue(m_record.source);
        return notEditable == null ? null : Boolean.valueOf(!notEditable.booleanValue());
    }

    public Boolean getRestricted() {
        return ContractParser.parseBool(FieldTags.READ_ONLY.getString(m_record.source));
    }
}
