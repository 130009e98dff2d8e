/*
 * Fills a text view with the server build and revision string from the app configuration.
 */
package app.watchlist.sync;

import android.widget.TextView;

import atws.shared.persistent.AppConfig;

public abstract class ViewTextHelper {
    public static void setPlaceholderText(TextView view) {
        view.setText(AppConfig.instance.getServerBuildAndRev());
    }
}
