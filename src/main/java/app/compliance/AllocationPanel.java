package app.compliance;

import account.Account;
import account.AllocationMethods;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import h5.ViewIds;

/**
 * The line under a fragment's account chooser that tells how orders of the chosen allocation group are split over
 * its accounts (its allocation method); hidden for a plain account or a group without a method.
 */
public class AllocationPanel {
    private TextView m_view;

    public AllocationPanel(View root, Account account) {
        View container = root == null ? null : root.findViewById(ViewIds.accountChooserContainer);
        if (container instanceof ViewGroup) {
            m_view = new TextView(container.getContext());
            ((ViewGroup) container).addView(m_view);
        }
        setAccount(account);
    }

    public void setAccount(Account account) {
        if (m_view == null) {
            return;
        }
        AllocationMethods method = account != null && account.isAllocation() ? account.getStatus().getAllocationMethod() : null;
        boolean shown = method != null && method != AllocationMethods.INVALID;
        m_view.setText(shown ? method.getDisplayValue() : null);
        m_view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void destroy() {
        if (m_view != null && m_view.getParent() instanceof ViewGroup) {
            ((ViewGroup) m_view.getParent()).removeView(m_view);
        }
        m_view = null;
    }
}
