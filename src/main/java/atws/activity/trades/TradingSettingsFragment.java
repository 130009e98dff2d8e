/*
 * Fragment that runs the trading settings web app of type IServer and builds its subscription from
 * the arguments set by TradingSettingsActivity.
 */
package atws.activity.trades;

import atws.activity.melneno.WebDrivenFragment;
import atws.shared.activity.base.BaseSubscription;

import melneno.WebAppType;

public class TradingSettingsFragment extends WebDrivenFragment<TradingSettingsSubscription> {

    @Override
    public TradingSettingsSubscription createSubscription(BaseSubscription.SubscriptionKey symbol, Object... parameters) {
        TradingSettingsSubscription subscription = new TradingSettingsSubscription(symbol);
        // Both values come from the extras built by getStartingIntent; without the flag extra, the
        // preset flag defaults to false.
        subscription.setPresetId(getArguments().getString("atws.activity.conidExchange"));
        subscription.setPresetFlag(getArguments().getBoolean("atws.activity.trading.settings.oppisim", false));
        return subscription;
    }


    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }

    @Override
    public String loggerName() {
        return "TradingSettingsFragment";
    }

}
