package atws.shared.util;

import android.content.Context;
import android.content.Intent;

/**
 * The intents of the contract search screen under the name that most screens use: they are those of
 * {@link SearchLauncher}.
 */
public abstract class SelectContractIntents extends SearchLauncher {

    /** A plain search. */
    public static Intent createIntent(Context context) {
        return createBaseIntent(context);
    }
}
