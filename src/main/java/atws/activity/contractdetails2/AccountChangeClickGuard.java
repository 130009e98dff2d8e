/*
 * Wraps a click listener so that clicks are dropped, with a log line, while ConnectionController
 * reports an account change in progress. Any other click goes to the delegate.
 */
package atws.activity.contractdetails2;

import android.view.View;

import control.ConnectionController;

import utils.Logger2;

public class AccountChangeClickGuard implements View.OnClickListener {
    public final View.OnClickListener m_delegate;

    public AccountChangeClickGuard(View.OnClickListener d) {
        m_delegate = d;
    }

    @Override
    public void onClick(View v) {
        if (ConnectionController.getInstance().isAccountChanging()) {
            Logger2.info("click is ignored - AccountChangePending");
            return;
        }
        m_delegate.onClick(v);
    }
}
