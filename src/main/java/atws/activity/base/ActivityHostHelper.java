/*
 * Gives fragments the activity they may touch, or null when it is missing, finishing, destroyed or
 * the fragment is not added.
 */
package atws.activity.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Helpers for fragments that implement ActivityHost themselves.
 */
public final class ActivityHostHelper {

    private ActivityHostHelper() {
    }

    public static FragmentActivity getActivityIfSafe(Fragment fragment) {
        return FragmentLogic.getSafeActivity(fragment);
    }
}
