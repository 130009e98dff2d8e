package app.navigation;

import android.app.Activity;

/**
 * Opens a page identified by id.
 */
public interface PageNavigator {
    /**
     * Opens the page named by the string id from the activity.
     */
    void openPage(Activity activity, String pageId);

    /**
     * Opens the option exercise page of the option (its contract key) from the activity.
     */
    void openExercise(Activity activity, String conidEx);
}
