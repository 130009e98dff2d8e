/*
 * Drop-down controller for the order account field that forwards a spinner change, or an account
 * chosen in the dialog it opens, to the owning OrderParamItemAccount through onAccountSelected.
 * showDropDown builds the dialog arguments and wraps this controller in an
 * OrderAccountSelectionListener. It then picks the dialog class by whether preferred accounts are
 * enabled. computeWidth widens the base width when the connection has a live account.
 */
package atws.shared.activity.orders;

import account.Account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import atws.shared.account.ExpandableAllocationDialog;
import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.app.ActivityAwareDialog;
import atws.shared.util.MultiTouchDelegate;

import control.AllowedFeatures;
import control.ConnectionController;

import app.resources2.ResourceStrings;

import resources.StringIds;

public class AccountSelectionItem extends AbstractDropDownController {

    /**
     * The account parameter item that owns this controller; it receives each selection and is the
     * outer instance for both dialog classes.
     */
    final OrderParamItemAccount owner;

    public AccountSelectionItem(OrderParamItemAccount owner, DropDownHost host) {
        super(host);
        this.owner = owner;
    }

    @Override
    public void onSelectionChanged(Object oldValue, Object newValue) {
        // Spinner values are Account objects, so both are cast; only the new account is passed on
        // to the owner.
        handleAccountChanged((Account) oldValue, (Account) newValue);
    }

    public final void selectAccount(Account account) {
        owner.onAccountSelected(account);
    }

    public void handleAccountChanged(Account oldAccount, Account newAccount) {
        selectAccount(newAccount);
    }

    @Override
    public int computeWidth() {
        int result = super.computeWidth();
        ConnectionController controller = OrderParamItemAccount.getController();
        if (controller.hasLiveAccount()) {
            // Adds 80% of the live marker text width, measured with this controller's text paint.
            // For example, a base of 200 and a marker measuring 50 give 200 + 40 = 240 after the
            // cast to int.
            result = (int) (result + getTextPaint().measureText(ResourceStrings.getString(StringIds.live_account_marker)) * 0.8);
        }
        return result;
    }

    @Override
    public MultiTouchDelegate updateTouchDelegate() {
        // This drop-down sets up no touch delegate.
        return null;
    }

    @Override
    public void showDropDown(final Activity activity, final View anchor) {
        Bundle args = new Bundle();
        // The dialog is told not to send a change request, not to change the account itself and to
        // ignore privacy mode, so the choice comes back through the listener.
        args.putBoolean(ExpandableAllocationDialog.KEY_SEND_CHANGE_REQUEST, false);
        args.putBoolean(ExpandableAllocationDialog.KEY_CHANGE_ACCOUNT, false);
        args.putString("expandable_allocation_display_mode", ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT.name());
        args.putBoolean(ExpandableAllocationDialog.KEY_RESPECT_PRIVACY_MODE, false);
        OrderAccountSelectionListener listener = new OrderAccountSelectionListener(this);
        ActivityAwareDialog dialog;
        // With preferred accounts enabled, the dialog also lets the user mark a default account.
        if (AllowedFeatures.isPreferredAccountEnabled()) {
            dialog = owner.new DefaultAccountAllocationDialog(activity, args, listener);
        } else {
            dialog = owner.new AccountSelectionDialog(activity, args, listener);
        }
        // The dialog is handed to showDialog before show is called on it.
        showDialog(dialog);

        dialog.show();
    }
}
