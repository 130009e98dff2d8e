package subscription;

/**
 * The record listener (records.RecordUpdatable) under this package's name.
 */
public interface RecordUpdatable extends records.RecordUpdatable {
}
