package app.navigation;

import android.content.Context;

/**
 * Callback that receives an Android context.
 */
public interface ContextListener {
    /**
     * Called with the Context that is now available.
     */
    void onContextReady(Context context);
}
