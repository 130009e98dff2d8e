package atws.activity.base;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * Questions about what an activity shows.
 */
public final class BaseActivityUtils {

    private BaseActivityUtils() {
    }

    /**
     * Whether the activity is of the given class, or hosts a main fragment of it.
     */
    public static boolean isShown(Activity activity, Class<?> screenClass) {
        if (activity == null) {
            return false;
        }
        if (screenClass.isInstance(activity)) {
            return true;
        }
        if (activity instanceof BaseSingleFragmentActivity) {
            Fragment fragment = ((BaseSingleFragmentActivity<?>) activity).getFragment();
            return screenClass.isInstance(fragment);
        }
        return false;
    }
}
