package app.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Creates an intent from a context.
 */
public interface SettingsIntentSource {
    /**
     * Creates one intent from the given Context only.
     */
    Intent createIntent(Context context);
}
