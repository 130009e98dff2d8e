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

    /** The extras that hand the chosen contract on to the options screen (under the key of createOrderIntent). */
    default android.os.Bundle createExtras(android.app.Activity activity, ContractSelectedParcelable contract) {
        android.os.Bundle extras = new android.os.Bundle();
        extras.putParcelable("atws.contract", contract);
        return extras;
    }
}
