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

	/**
	 * The market data fields that this listener reads from the record; they join the record's
	 * subscription (Record.getPortfolioColumns). Null: none of its own.
	 */
	default app.marketdata.IntFlags recordFields() {
		return null;
	}
}
