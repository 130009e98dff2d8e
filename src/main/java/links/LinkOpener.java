package links;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import utils.Logger2;

/**
 * Opens links in the app that handles them (a browser, mail or phone app).
 */
public class LinkOpener {

    /** True when an app took the link. */
    public static boolean open(Activity activity, String url, String title) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(title != null ? Intent.createChooser(intent, title) : intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger2.warning("LinkOpener.open: no app for " + url);
            return false;
        }
    }
}
