package app.alerts2;

/**
 * The screen that holds an alert's condition rows, as a condition read back from a parcel may be
 * handed it (ParcelableEntry).
 */
public interface FeedbackButtonHost {
}
