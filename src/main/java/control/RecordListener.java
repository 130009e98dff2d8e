package control;

/**
 * Listener for record updates.
 */
public interface RecordListener {

	/**
	 * @param record
	 * @param securityDetailsChangeSet
	 */
	default void onRecordUpdated(Record record, MktDataChangesSet securityDetailsChangeSet) {
		// By default the change set is dropped and only onRecord runs, so overriding either method
		// is enough.
		onRecord(record);
	}

	/**
	 * @param record
	 */
	default void onRecord(Record record) {
	}
}
