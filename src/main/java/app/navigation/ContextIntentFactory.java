package app.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Creates Android intents from a context.
 */
public interface ContextIntentFactory {
    /**
     * Creates one intent from the given Context only.
     */
    Intent createIntent(Context context);
}
