package records;

import control.Record;

/**
 * Receives a market data record each time it changes.
 */
public interface RecordUpdatable {

    void updateFromRecord(Record record);
}
