package marketdata;

import android.app.Activity;

import atws.shared.util.BaseUIUtil;
import control.Record;

/**
 * Tells the user which market data the contract offers (the price panel's refresh when the quote
 * is not a delayed snapshot to renew).
 */
public class MarketDataOffer {

    public static void show(Activity activity, Record record) {
        if (record != null) {
            BaseUIUtil.openMarketDataInfo(activity, record.marketDataInfo());
        }
    }
}
