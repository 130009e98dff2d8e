/*
 * Declares the intents for the app's main destinations: each takes only a Context and returns an
 * Intent for the caller to start.
 */
package app.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Creates intents for main app destinations.
 */
public interface MainIntents {
    Intent createHomeIntent(Context context);
    Intent createAlertsIntent(Context context);
    Intent createNewsIntent(Context context);
    Intent createHelpIntent(Context context);
    Intent impactDashboardIntent(Context context);
}
