package intents;

import android.app.Activity;
import android.content.Intent;

/**
 * Prepares intents before they are started.
 */
public class IntentUtils {

    /** Without an activity to start from, the intent gets a task of its own. */
    public static Intent prepareIntent(Activity activity, Intent intent) {
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
