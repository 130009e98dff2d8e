/*
 * Lets the user pick the order's account in a spinner parameter, paired with an
 * AccountChoicerBinder whose view mirrors the selection. create configures and attaches the
 * chooser and then builds the selector with a no-op value listener. applyValue takes the account
 * from order fields or an alert. A name is matched first against the listed accounts and then
 * against allocations. Every selection goes through selectAccount, so the spinner value and the
 * chooser view stay in step.
 */
package atws.shared.activity.orders;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import app.alerts.Alert;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.component.AccountChoicerBinder;
import atws.shared.ui.component.AccountChoicerView;

import java.util.ArrayList;
import java.util.List;

import orders.OrderFields;

import resources.LayoutIds;
import resources.ViewIds;

public class AccountSelector extends SpinnerOrderParam {

    public final AccountChoicerBinder chooser;

    public AccountSelector(Activity activity, ArrayList values, View parent, int layoutId, int textViewId, OrderFieldBase.ValueListener listener, AccountChoicerBinder chooser) {
        super(activity, values, parent, layoutId, textViewId, listener);
        this.chooser = chooser;
    }

    public static AccountSelector create(Activity activity, ArrayList values, ViewGroup parent) {
        AccountChoicerBinder chooser = AccountChoicerBinder.create(activity);
        AccountChoicerView chooserView = chooser.getView();
        // The chooser view is configured and its adapter refreshed before the binder is attached
        // to the parent.
        chooserView.showAllocations(20L);
        chooserView.changeAccount(false);
        chooserView.respectPrivacyMode(false);
        chooserView.updateAdapter();
        chooser.attach(parent);
        // NO_OP means value changes made through this selector notify no listener.
        return new AccountSelector(activity, values, parent, ViewIds.accountRow, ViewIds.accountText, OrderFieldBase.ValueListener.NO_OP, chooser);
    }

    @Override
    public void applyValue(Object value) {
        Object newValue = null;
        if (value instanceof OrderFields) {
            newValue = ((OrderFields) value).getAccount();
        } else if (value instanceof Alert) {
            newValue = ((Alert) value).getAccount();
        }

        // An Account is selected directly. Any other non-null value is treated as an account name.
        if (newValue instanceof Account) {
            selectAccount((Account) newValue);
        } else if (newValue != null) {
            String newAccId = newValue.toString();
            Account account = parseValue(newAccId);
            if (account == null) {
                // not one of the listed accounts: look it up as an allocation by name
                account = AllocationDataHolder.search(newAccId, AllocationDetailsHolder.SearchBy.NAME);
            }
            // May pass null when neither the listed accounts nor the allocations contain the name.
            selectAccount(account);
        }
    }

    @Override
    public SpinnerOrderParam.SpinnerItemAdapter createAdapter(Activity activity, List values) {
        SpinnerOrderParam.SpinnerItemAdapter adapter = new AccountSelectorAdapter(this, activity, LayoutIds.accountSpinnerItem, ViewIds.accountItemText, values, activity);
        adapter.setDropDownViewResource(LayoutIds.accountSpinnerDropdownItem);
        return adapter;
    }

    @Override
    public String formatValue(Object val) {
        Account account = (Account) val;
        return labelOf(account);
    }

    @Override
    public Account parseValue(String value) {
        // The mediator's result is cast to a list of accounts. The first account whose name equals
        // the value exactly is returned, or null if none matches.
        for (Account account : (List<Account>) getCostsDownloadMediator()) {
            if (account.accountName().equals(value)) {
                return account;
            }
        }
        return null;
    }

    public String labelOf(Account account) {
        return account.accountName();
    }

    public void selectAccount(Account account) {
        // Calls super.setValue because this class's setValue comes back to selectAccount, and
        // calling it here would recurse.
        super.setValue(account);
        // The primary view is assumed to be the AccountChoicerView.
        AccountChoicerView accountChooser = (AccountChoicerView) getPrimaryView();
        accountChooser.selectedAccount(account);
        accountChooser.updateAdapter();
    }

    @Override
    public void setEnabledState(boolean enabled) {
        super.setEnabledState(enabled);
        if (enabled) {
            chooser.enable();
        } else {
            // Disabling goes through the static helper on the chooser's view, while enabling uses
            // the binder instance.
            AccountChoicerBinder.disable(chooser.getView());
        }
    }

    @Override
    public void setValue(Object value) {
        selectAccount((Account) value);
    }

}
