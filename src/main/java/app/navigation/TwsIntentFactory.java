package app.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Creates TWS-specific intents.
 */
public interface TwsIntentFactory {
    Intent createIntent(Context context);

    /**
     * accountFilter is an int; the other values are positional strings and are easy to swap.
     */
    Intent createIntentFor(Context context, int accountFilter, String conid, String action, String quantity, String symbol);
}
