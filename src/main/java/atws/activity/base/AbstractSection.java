package atws.activity.base;

/**
 * Base of the screen sections; its request ids are those of ActivityRequestIds.
 */
public abstract class AbstractSection {

    public static int nextRequestId() {
        return ActivityRequestIds.nextRequestId();
    }
}
