/*
 * Feeds the account selector's spinner, adding account-specific decoration to each drop-down row
 * after the base adapter builds it.
 */
package atws.shared.activity.orders;

import account.Account;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.component.AccountItemDecorator;

import java.util.List;

public class AccountSelectorAdapter extends SpinnerOrderParam.SpinnerItemAdapter {
    public final AccountSelector owner;
    public final Activity activity;
    public final AccountItemDecorator decorator;

    public AccountSelectorAdapter(AccountSelector owner, Context context, int resourceId, int textViewResourceId, List objects, Activity activity) {
        // SpinnerItemAdapter is an inner class of SpinnerOrderParam, so the owning selector must
        // qualify the superclass constructor call.
        owner.super(context, resourceId, textViewResourceId, objects);
        this.owner = owner;
        this.activity = activity;
        decorator = new AccountItemDecorator(activity);
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        // Each item is assumed to be an Account.
        decorator.decorate(v, (Account) getItem(position));
        return v;
    }
}
