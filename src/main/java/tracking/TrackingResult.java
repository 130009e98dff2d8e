package tracking;

/**
 * The outcome of a tracked user event: whether the platform recorded it.
 */
public final class TrackingResult {

    public final boolean recorded;

    public TrackingResult(boolean recorded) {
        this.recorded = recorded;
    }
}
