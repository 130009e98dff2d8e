/*
 * Base class for PDF data callbacks: each listener holds the set of subscription keys it accepts
 * and implements onError and onUpdate for them.
 */
package pdf2;

import java.util.HashSet;
import java.util.Set;

import messages.FixMessage;

import pdfmodel.ChartMessage;
import pdfmodel.StrategiesMessage;
import pdfmodel.TradeMessage;

public abstract class PdfSubscriptionListener {

    public static String chartKey = ChartMessage.KEY;
    public static String updateKey = "PU";
    public static String pmKey = "PM_PC";
    public static String strategyKey = StrategiesMessage.KEY;
    public static String tradeKey = TradeMessage.KEY;
    public static String ppKey = "PP";

    /**
     * Filled once by the constructor, where duplicate keys collapse to one entry.
     */
    public final Set keys = new HashSet();

    public final boolean hasKey(final String subscriptionKey) {
        // Tests exact string membership in keys.
        return keys.contains(subscriptionKey);
    }

    public PdfSubscriptionListener(final String[] subscriptionKeys) {
        final int length = subscriptionKeys.length;
        for (int i = 0; i < length; i++) {
            keys.add(subscriptionKeys[i]);
        }
    }

    public abstract void onError(String subscriptionKey, String errorMsg, Integer errorCode, boolean isRisk, FixMessage fixMessage);

    public abstract void onUpdate(String subscriptionKey);

}
