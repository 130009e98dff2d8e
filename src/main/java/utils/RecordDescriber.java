package utils;

import control.Record;

/**
 * The text that names a record's contract.
 */
public final class RecordDescriber {

    private RecordDescriber() {
    }

    /** The contract description, or "" while the record has none (or there is no record). */
    public static String describe(Record record) {
        String description = record == null ? null : record.contractDescription();
        return description == null ? "" : description.trim();
    }
}
