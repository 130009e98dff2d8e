package data;

import android.app.Activity;

/**
 * Opens the screens that show the data the app keeps, such as the Trade Launchpad.
 */
public interface DataStore {

    void openTradeLaunchpad(Activity activity);
}
