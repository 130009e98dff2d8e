package app.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Creates trade-entry intents from the row context.
 */
public interface TradeIntentFactory {
    /**
     * conId is a boxed Integer, so it may be null; quantity and displaySize are strings.
     */
    Intent createIntent(Context context, String symbol, Integer conId, String orderId, String[] combos, String action,
                        String quantity, String displaySize);
}
