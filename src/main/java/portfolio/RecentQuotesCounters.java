/*
 * Subscriber that turns each incoming message into a CounterData and forwards it to a
 * PortfolioListener. buildCounters parses the message's counter fields and maps one-letter counter
 * names onto the matching CounterData fields. onFinish forwards the final status and marks the
 * subscription done. isDone also reports done when there is no listener, and messages are then
 * built but not delivered.
 */
package portfolio;

import app.tagging.FieldTags;

import subscription.BaseSubscriber;
import subscription.QuoteCallback;
import subscription.Subscriber;

import messages.FieldData;
import messages.FieldDataFactory;
import messages.FixMessage;

public class RecentQuotesCounters extends BaseSubscriber implements Subscriber.Listener, QuoteCallback {

    /**
     * Passed to FieldDataFactory.parse so that message data is grouped by the counter-name field.
     */
    public static final int[] FIELD_IDS = {FieldTags.COUNTER_NAME.id()};

    public static class CounterData {
        public String fillCount;
        public String pendCount;
        public String openCount;
        public String tradeCount;
        public boolean enabled = false;
        public String mktCount;
        public String alertCount;

        /**
         * The argument order is open, trade, mkt, pend, enabled, fill, alert, which differs from
         * the field declaration order. Callers such as TradeLaunchpadDataManager.buildSnapshot
         * depend on it.
         */
        public CounterData(String openCount, String tradeCount, String mktCount, String pendCount, boolean enabled, String fillCount, String alertCount) {
            this.openCount = openCount;
            this.tradeCount = tradeCount;
            this.mktCount = mktCount;
            this.pendCount = pendCount;
            this.enabled = enabled;
            this.fillCount = fillCount;
            this.alertCount = alertCount;
        }

        public CounterData() {
        }

        public String getAlertCount() {
            return alertCount;
        }

        public static void setAlertCount(CounterData data, String alertCount)   {
            data.alertCount = alertCount;
        }

        public static void setEnabled(CounterData data, boolean enabled)   {
            data.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public static void setMktCount(CounterData data, String mktCount) {
            data.mktCount = mktCount;
        }
        public String getMktCount() {
            return mktCount;
        }

        public static void setFillCount(CounterData data, String fillCount) {
            data.fillCount = fillCount;
        }
        public String getFillCount() {
            return fillCount;
        }

        public static void setPendCount(CounterData data, String pendCount) {
            data.pendCount = pendCount;
        }
        public String getPendCount() {
            return pendCount;
        }

        public static void setOpenCount(CounterData data, String openCount) {
            data.openCount = openCount;
        }
        public String getOpenCount() {
            return openCount;
        }

        public static void setTradeCount(CounterData data, String tradeCount) {
            data.tradeCount = tradeCount;
        }
        public String getTradeCount() {
            return tradeCount;
        }
    }

    /**
     * Set by onFinish and read by isDone. Nothing in this class sets it back to false.
     */
    public boolean finished = false;

    final public PortfolioListener listener;

    public RecentQuotesCounters(final PortfolioListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards the status to the listener and marks processing as finished.
     */
    @Override public void onFinish(String message) {
        if (listener != null) {
            listener.onStatus(message);
        }
        finished = true;
    }

    /** Returns true if processing should stop immediately. False otherwise **/
    @Override public boolean isDone() {
        // With a null listener there is nowhere to deliver data, so this is done from the start.
        return finished || listener == null;
    }

    @Override public void onMessage(FixMessage a_message) {
        CounterData data = buildCounters(a_message);

        if(listener != null) {
            listener.onUpdate(data);
        }
     }

    public final CounterData buildCounters(FixMessage a_message) {
        // A new object per message: counters missing from the message stay null, and enabled stays
        // false. Values are not merged with earlier messages.
        final CounterData countersData = new CounterData();

        final Iterable<FieldData> values = (Iterable<FieldData>) FieldDataFactory.parse(FIELD_IDS, a_message.getData());

        for (final FieldData v : values) {
            final String tag = FieldTags.COUNTER_NAME.get(v);
            final String val = FieldTags.COUNTER_VALUE.get(v);
            // Unknown names match no case and are ignored. A name repeated in one message keeps
            // its last value.
            switch (tag) {
                case "i":
                    CounterData.setFillCount(countersData, val);
                    break;
                case "m":
                    CounterData.setMktCount(countersData, val);
                    break;
                case "o":
                    CounterData.setOpenCount(countersData, val);
                    break;
                case "t":
                    CounterData.setTradeCount(countersData, val);
                    break;
                case "p":
                    CounterData.setPendCount(countersData, val);
                    break;
                case "a":
                    CounterData.setAlertCount(countersData, val);
                    break;
                case "e":
                    // The value must be an integer string; for example "0" gives false and "2"
                    // gives true. A non-numeric value throws NumberFormatException out of
                    // buildCounters.
                    CounterData.setEnabled(countersData, Integer.parseInt(val) != 0);
                    break;
            }
        }

        return countersData;
    }


    @Override public String getName() {
        return "RECENT_QUOTES_COUNTERS";
    }
}
