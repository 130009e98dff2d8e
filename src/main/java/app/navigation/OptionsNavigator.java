package app.navigation;

import android.content.Context;
import android.content.Intent;

import app.contract.select.ContractSelectedParcelable;
import app.options.params.OptionsWizardParams;

import atws.shared.options.OptionsUtils;

/**
 * Creates options-specific intents for options screens and orders.
 */
public interface OptionsNavigator {
    /**
     * The view and edit variants take ComboWebAppStartParams and ComboWebAppStartParamsWithFlag
     * respectively.
     */
    Intent createOptionsIntent(Context context, OptionsWizardParams params);
    Intent createOrderIntent(Context context, ContractSelectedParcelable contract);
    Intent createOptionsViewIntent(Context context, OptionsUtils.ComboWebAppStartParams params);
    Intent createOptionsEditIntent(Context context, OptionsUtils.ComboWebAppStartParamsWithFlag params);
    /**
     * Raw Class results, so callers get no compile-time Activity type check.
     */
    Class getOptionsActivity();
    Class getOrderActivity();

    /** Opens the options screen on the record's option chain (futures options for a futures-like record). */
    static void openOptionChain(android.app.Activity activity, control.Record record) {
        app.contracts.SecType secType = app.contracts.SecType.isFuturesLike(record.getSecurityType())
                ? app.contracts.SecType.FUTURES_OPTIONS : app.contracts.SecType.OPTIONS;
        activity.startActivity(NavigationHub.getAccountInfo().createOptionsIntent(activity,
                new OptionsWizardParams(record.conidEx(), secType.getCode(), record.symbol())));
    }

    /** The extras that hand the chosen contract on to the options screen (getOptionsActivity). */
    android.os.Bundle createExtras(android.app.Activity activity, ContractSelectedParcelable contract);
}
