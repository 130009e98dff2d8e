package atws.activity.base;

/**
 * Hands out the ids that an intent carries as "atws.intent.counter": the same counter that
 * BaseActivity stamps on every intent it starts, so no two are equal.
 */
public final class ActivityRequestIds {

    private ActivityRequestIds() {
    }

    public static int nextRequestId() {
        return ActivityUiHost.nextRequestId();
    }
}
