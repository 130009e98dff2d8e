package options;

import android.app.Activity;
import android.os.Bundle;

import app.contractdetails.sheet.VendorRuleMarketDataDialog;

import control.Record;

/**
 * The market data actions of the order screens: one snapshot of a contract whose data is primary-only, shown in the
 * snapshot dialog, and the full market data of a record.
 */
public final class Application2 {

    private Application2() {
    }

    /**
     * Shows the market data snapshot dialog of the contract; the BBO exchange keys and value name the exchanges of the
     * best bid and offer (as BboExchangesDialog lists them), and the currency is the rules' trading currency, whose
     * symbol goes before the prices.
     */
    public static void showSnapshot(Activity activity, String conidEx, String bboExchangeKeys, String bboValue, String currency) {
        if (activity == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString(OptionsDialog.CONIDEX_KEY, conidEx);
        args.putString(OptionsDialog.BBO_EXCHANGE_KEY, bboExchangeKeys);
        args.putString(OptionsDialog.BBO_VALUE_KEY, bboValue);
        args.putString("atws.order.rule.trading.currency", currency);
        VendorRuleMarketDataDialog.newInstance(activity, args).show();
    }

    /** Asks the backend for the record's full market data. */
    public static void requestMarketData(Activity activity, Record record) {
        if (record != null) {
            record.subscribe();
        }
    }
}
