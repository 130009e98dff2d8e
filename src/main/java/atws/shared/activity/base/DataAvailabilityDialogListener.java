package atws.shared.activity.base;

/**
 * A screen that asks the user whether to accept delayed market data for the instruments that have no live data
 * (the dialog of {@link PendingDataAvailability}).
 */
public interface DataAvailabilityDialogListener {

    /** The dialog's text: the instruments waiting for the answer. */
    String getMdDialogMessage();

    /** Yes or no: applied to all waiting instruments. */
    void onDataAvailabilitySelected(boolean enableAlways);

    /** The dialog was cancelled: the waiting instruments are forgotten. */
    void clearStorage();
}
