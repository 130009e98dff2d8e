package utils;

/**
 * Helper to execute some task only after tick() called threshold times during time interval.
 * Optionally the interval could be set to zero and then it is disregarded and only threshold is used to count.
 */
public class ThresholdTrigger {

    public final long windowMillis;
    public final int threshold;
    public long lastTriggerTime;
    public int count;
    public Runnable action;

    /**
     * @param action  action to be executed if there were threshold() calls of tick during windowMillis time frame
     * @param windowMillis 0 could be specified in the case when don't check the interval and only actions count is important.
     */
    public ThresholdTrigger(int threshold, Runnable action, long windowMillis) {
        this.windowMillis = windowMillis;
        this.threshold = threshold;
        this.action = action;
    }

    public int getCount() {
        return count;
    }

    public void tick() {
        long now = System.currentTimeMillis();

        if( windowMillis != 0 && lastTriggerTime > 0 && now - lastTriggerTime > windowMillis ) {
            count = 0;
        }

        if( ++count >= threshold ) {
            lastTriggerTime = 0;
            count = 0;
            if( action != null ) {
                action.run();
            }
        } else if( count == 1 ) {
            lastTriggerTime = now;
        }
    }
}
