package options;

import android.content.Context;
import android.content.Intent;

import atws.activity.combo.OptionChainActivity;

/**
 * Intents of the option chain screen.
 */
public final class OptionChainIntents {

    private OptionChainIntents() {
    }

    /** Opens the option chain as the navigation menu's Options item does, with no contract given. */
    public static Intent createDefaultIntent(Context context) {
        return new Intent(context, OptionChainActivity.class);
    }
}
