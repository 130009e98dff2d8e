package app.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Factory for intents that accept a string payload.
 */
public interface SearchIntentFactory {
    /**
     * The string is passed on unchanged into the created intent.
     */
    Intent createIntent(Context context, String query);
}
