package messages;

/**
 * Hears which fields a merge changed (control.MktDataChangesSet collects them for the record
 * listeners).
 */
public interface FieldChanges {
    void updateChange(Integer tag, Integer parentTag, Object oldValue, Object newValue);
}
