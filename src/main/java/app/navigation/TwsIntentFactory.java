package app.navigation;

import android.app.Activity;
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

    /** The tax optimizer for one contract; the description titles it, account and sec type may be null. */
    Intent createContractTaxOptimizerIntent(Activity activity, int conid, String symbol, String description, String accountId, String secType);

    /** The tax optimizer for the whole portfolio. */
    Intent createTaxOptimizerIntent(Activity activity);
}
