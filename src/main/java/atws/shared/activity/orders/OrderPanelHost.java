/*
 * Lists what an order panel asks of its host: its content view, view lookup by id, account updates
 * and its activity.
 */
package atws.shared.activity.orders;

import account.Account;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public interface OrderPanelHost {
    ViewGroup contentView();
    View findViewById(int vId);
    void setAccount(final Account account);
    Activity getActivityIfSafe();
    Activity getActivity();
}
