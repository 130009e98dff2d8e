package app.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Creates an Android intent from a context.
 */
public interface IntentSource {
    /**
     * Creates one intent from the given Context only.
     */
    Intent createIntent(Context context);
}
