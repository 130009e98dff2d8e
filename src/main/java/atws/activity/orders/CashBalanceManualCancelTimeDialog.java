/*
 * Manual cancel time dialog for closing a cash balance. Its arguments carry the closed currency
 * symbol and the order origin. On start it installs a listener whose action opens the close
 * currency bottom sheet on the current activity, passing those two arguments and the selected time
 * in milliseconds.
 */
package atws.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import account.Account;

import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.shared.activity.orders.ManualCancelTimeDialog;

import app.navigation.NavigationHub;

public class CashBalanceManualCancelTimeDialog extends ManualCancelTimeDialog {

    public static final String CLOSED_CURRENCY_SYMBOL = "CLOSED_CURRENCY_SYMBOL";
    public static final String ORDER_ORIGIN = "ORDER_ORIGIN";

    @Override
    public void onStart() {
        super.onStart();
        // The listener is installed again on every start. Its action does nothing when the current
        // activity is not a FragmentActivity.
        setOnAlertDialogFragmentListener(createOnAlertDialogFragmentListener(new Runnable() {
            @Override
            public void run() {
                Activity activity = NavigationHub.getCurrentActivity();
                if (activity instanceof FragmentActivity) {
                    BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(
                            activity,
                            ((FragmentActivity) activity).getSupportFragmentManager(),
                            getArguments().getString(CLOSED_CURRENCY_SYMBOL),
                            getArguments().getString(ORDER_ORIGIN),
                            getValuesInMilliSeconds(),
                            null
                    );
                }
            }
        }, null, null));
    }

    /**
     * Builds the argument bundle that onStart reads back, then hands it to the base class together
     * with the two string resources the dialog displays.
     */
    public void setCashBalanceCloseInitialArguments(Account account, String closedCurrencySymbol, String orderOrigin) {
        Bundle args = new Bundle();
        args.putString(CLOSED_CURRENCY_SYMBOL, closedCurrencySymbol);
        args.putString(ORDER_ORIGIN, orderOrigin);
        super.setInitialArguments(args, R.string.MANUAL_ORDER_TIME, R.string.CLOSE_BALANCE);
    }
}
