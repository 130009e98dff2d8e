package atws.shared.ui.component;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Holds an account chooser view made for an order field and puts it into the field's row.
 */
public class AccountChoicerBinder {

    private final AccountChoicerView m_view;

    private AccountChoicerBinder(AccountChoicerView view) {
        m_view = view;
    }

    /** The chooser is the account row of its parent (AccountSelector finds it there as its spinner, ViewIds.accountRow). */
    public static AccountChoicerBinder create(Context context) {
        AccountChoicerView view = new AccountChoicerView(context);
        view.setId(resources.ViewIds.accountRow);
        return new AccountChoicerBinder(view);
    }

    public AccountChoicerView getView() {
        return m_view;
    }

    /**
     * Moves the chooser into the parent.
     */
    public void attach(ViewGroup parent) {
        if (m_view.getParent() instanceof ViewGroup) {
            ((ViewGroup) m_view.getParent()).removeView(m_view);
        }
        parent.addView(m_view);
    }

    /**
     * The user can pick an account again.
     */
    public void enable() {
        m_view.setEnabled(true);
        m_view.dropTouchEvents(false);
    }

    /**
     * The chooser keeps showing its account but takes no touches.
     */
    public static void disable(AccountChoicerView view) {
        view.setEnabled(false);
        view.dropTouchEvents(true);
    }
}
