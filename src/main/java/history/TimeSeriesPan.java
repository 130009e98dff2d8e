package history;

/**
 * Whether a time series request loads the latest bars or pans the chart to older or newer ones.
 */
public enum TimeSeriesPan {
    NONE,
    BACKWARD,
    FORWARD;

    public boolean isPan() {
        return this != NONE;
    }

    public boolean isBackward() {
        return this == BACKWARD;
    }
}
