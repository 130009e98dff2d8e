package atws.activity.partitions;

import app.zentator.PartitionCache;

/**
 * What the partitioned portfolio screens share beyond one adapter: the cached partition details
 * that ReadOnlyPartitionActivity opens. release() runs after the portfolio reloads and drops the
 * cached details whose day has passed, so the reloaded partitions fetch fresh ones.
 */
final class Application2 {

    private Application2() {
    }

    static void release() {
        PartitionCache.INSTANCE.removeExpired();
    }
}
