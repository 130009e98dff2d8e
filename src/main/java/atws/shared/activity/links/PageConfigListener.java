package atws.shared.activity.links;

import android.app.Activity;

/**
 * Where the links logic shows its links (the navigation menu, the account menu): its activity, and whether the
 * host shows bulletins itself (then the bulletin link stays in the list).
 */
public interface PageConfigListener {

    Activity getActivity();

    default boolean hasBulletins() {
        return false;
    }

    /** The links changed: the host shows them again. */
    default void notifyChange() {
    }
}
