package atws.activity.base;

import android.app.Activity;

/**
 * A fragment bound to a subscription. getActivityIfSafe() is null while the fragment has no
 * activity that may be touched.
 */
public interface FragmentHost extends ResultHost {

    Activity getActivityIfSafe();
}
