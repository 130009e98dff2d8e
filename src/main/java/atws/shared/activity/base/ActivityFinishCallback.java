package atws.shared.activity.base;

import android.app.Activity;

/**
 * Told about the activities met while screens are collapsed (finished) down to a target: whether an activity is
 * the target, and when the collapse is done. Implementations name these two steps in several
 * ways; each name below hands on to the next, so an implementation overrides whichever pair it names and the
 * collapser calls {@link #isTargetReached} and {@link #onCollapseDone}.
 */
public interface ActivityFinishCallback {

    default boolean isTargetReached(Activity activity) {
        return isTarget(activity);
    }

    default boolean isTarget(Activity activity) {
        return isCollapseTarget(activity);
    }

    default boolean isCollapseTarget(Activity activity) {
        return acceptsActivity(activity);
    }

    default boolean acceptsActivity(Activity activity) {
        return isTopActivity(activity);
    }

    /** Without a target of its own the callback stops at the first activity met. */
    default boolean isTopActivity(Activity activity) {
        return true;
    }

    default void onCollapseDone(Activity activity, boolean reached) {
        onComplete(activity, reached);
    }

    default void onComplete(Activity activity, boolean reached) {
        onFinish(activity, reached);
    }

    default void onFinish(Activity activity, boolean reached) {
        onCollapsed(activity, reached);
    }

    default void onCollapsed(Activity activity, boolean reached) {
        onCollapseFinished(activity, reached);
    }

    default void onCollapseFinished(Activity activity, boolean reached) {
        onTopActivity(activity, reached);
    }

    default void onTopActivity(Activity activity, boolean reached) {
    }
}
