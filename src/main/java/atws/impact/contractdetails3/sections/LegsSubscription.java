/*
 * Keeps a record's legs subscribed while a market-data fragment is bound. subscribe attaches one
 * shared listener to each leg and refreshes that leg's record subscription; unsubscribe detaches
 * it the same way. Any leg update is moved to the UI thread and re-renders the bound fragment from
 * the parent record, not the leg. bindHost stores the host as the fragment and renders at once;
 * unbindHost clears it, so later updates find no fragment and are dropped.
 */
package atws.impact.contractdetails3.sections;

import atws.activity.base.ActivityHost;
import atws.shared.activity.base.ActivitySubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseTwsPlatform;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import control.ConnectionController;
import control.ListenableSource;
import control.Record;

import java.util.List;

/**
 * Subscription to the legs of a contract record.
 */
public class LegsSubscription extends ActivitySubscription {

    public final Record record; // record whose legs are subscribed
    public BaseMarketDataFragment fragment;

    public LegsSubscription(Record record, BaseSubscription.SubscriptionKey id) {
        super(id);
        this.record = record;
    }

    public final ListenableSource recordListener = new ListenableSource() {
        @Override
        public IntFlags getRecordSource() {
            // Fields requested for each leg: position, market value, average price, unrealized
            // P&L, description and symbol. A new IntFlags is built on every call.
            return new IntFlags(
                    MarketDataField.POSITION,
                    MarketDataField.MARKET_VALUE,
                    MarketDataField.AVERAGE_PRICE,
                    MarketDataField.UNREALIZED_PNL,
                    MarketDataField.CONTRACT_DESCRIPTION,
                    MarketDataField.SYMBOL);
        }

        @Override
        public void onRecord(final Record record) {
            // The leg passed in is ignored; the UI always re-renders from the parent record.
            BaseTwsPlatform.runOnUiThread(() -> updateFragment());
        }

        private void updateFragment() {
            // The fragment is null while no host is bound, so updates arriving then are dropped.
            if (getFragment(LegsSubscription.this) != null) {
                getFragment(LegsSubscription.this).updateUiFromRecordImpl(getRecord(LegsSubscription.this));
            }
        }
    };

    @Override
    public void bindHost(ActivityHost activityHost) {
        super.bindHost(activityHost);
        // The host must be a BaseMarketDataFragment; any other host type makes this cast throw.
        fragment = (BaseMarketDataFragment) activityHost;
        fragment.updateUiFromRecordImpl(record);
    }

    @Override
    public void unbindHost(ActivityHost activityHost) {
        fragment = null;
        super.unbindHost(activityHost);
    }

    @Override
    public void subscribe() {
        for (Record leg : (List<Record>) record.getLegsList()) {
            // The leg's subscription is refreshed only when addListener returns true; the same
            // applies to removeListener in unsubscribe.
            if (leg.addListener(recordListener, true)) {
                ConnectionController.instance().updateRecordSubscription(leg);
            }
        }
    }

    @Override
    public void unsubscribe() {
        for (Record leg : (List<Record>) record.getLegsList()) {
            if (leg.removeListener(recordListener, true)) {
                ConnectionController.instance().updateRecordSubscription(leg);
            }
        }
    }

    public static Record getRecord(LegsSubscription subscription) {
        return subscription.record;
    }

    public static BaseMarketDataFragment getFragment(LegsSubscription subscription) {
        return subscription.fragment;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsLegsSubscription";
    }
}
