package options;

import android.content.Context;
import android.content.Intent;

import atws.shared.selectcontract.RedirectTarget;
import atws.shared.util.SearchLauncher;

import app.contracts.SecType;

/**
 * Intents of the option chain.
 */
public final class OptionChainIntents {

    private OptionChainIntents() {
    }

    /**
     * The chain as the navigation menu's Options item opens it, with no contract given: the contract
     * search picks the underlying and goes on to its options.
     */
    public static Intent createDefaultIntent(Context context) {
        return SearchLauncher.newDerivativeIntent(context, RedirectTarget.OPTIONS, SecType.OPTIONS);
    }
}
