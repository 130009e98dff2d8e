package app.navigation;

import android.content.Context;

/**
 * Opens a URL from the given context.
 */
public interface UrlOpener {
    /**
     * The URL goes to the implementation unchanged, and a Context is required.
     */
    void openUrl(Context context, String url);
}
