package atws.shared.ui.component;

import android.content.Context;

import app.navigation.NavigationHub;

/**
 * Opens a help page: the app's own help links (helpkey:, lorvavia:) as well as web addresses go to
 * the app's URL opener.
 */
public class HelpLauncher {

    public static void open(Context context, String url) {
        NavigationHub.getFyiIntents().openUrl(context, url);
    }
}
