package app.navigation;

import androidx.fragment.app.FragmentActivity;

/**
 * Navigates to a screen identified by name.
 */
public interface FragmentNavigator {
    /**
     * The screen name is passed on unchanged to the implementation.
     */
    void navigate(FragmentActivity activity, String screenName);
}
