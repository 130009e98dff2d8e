package atws.shared.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import account.Account;
import account.AccountListener;
import atws.app.R;
import control.ConnectionController;

/**
 * An account chooser panel: a layout holding an AccountChoicerView (R.id.acc_spinner) that is put
 * into a container of a screen. While resumed it follows the account list of the app.
 */
public class AccountChooser {

    private final View m_rootView;
    private final AccountChoicerView m_choicerView;
    private final AccountListener m_accountListener;
    private boolean m_listening;

    /**
     * @param showAllocationGroups whether allocation groups are offered besides the accounts
     * @param respectPrivacyMode   whether account names are masked in privacy mode
     * @param textColor            colour of the account name, or null for the theme's
     * @param changeAccount        whether a choice makes the account the app's current one
     */
    public static AccountChooser create(Context context, int layoutId, boolean showAllocationGroups, boolean respectPrivacyMode,
                                        Integer textColor, boolean changeAccount) {
        View root = LayoutInflater.from(context).inflate(layoutId, null, false);
        AccountChoicerView choicer = root instanceof AccountChoicerView ? (AccountChoicerView) root : root.findViewById(R.id.acc_spinner);
        if (choicer == null) {
            choicer = new AccountChoicerView(context);
            if (root instanceof ViewGroup) {
                ((ViewGroup) root).addView(choicer);
            } else {
                root = choicer;
            }
        }
        choicer.showAllocationGroups(showAllocationGroups);
        choicer.respectPrivacyMode(respectPrivacyMode);
        choicer.textColor(textColor);
        choicer.changeAccount(changeAccount);
        return new AccountChooser(root, choicer);
    }

    public static AccountChooser create(Context context, int layoutId, boolean showAllocationGroups, boolean respectPrivacyMode, Integer textColor) {
        return create(context, layoutId, showAllocationGroups, respectPrivacyMode, textColor, true);
    }

    /**
     * The general chooser: all accounts, masked in privacy mode, a choice changes the current account.
     */
    public static AccountChooser create(Context context) {
        return create(context, R.layout.account_selector_general, true, true, null, true);
    }

    private AccountChooser(View rootView, AccountChoicerView choicerView) {
        m_rootView = rootView;
        m_choicerView = choicerView;
        m_accountListener = () -> m_choicerView.post(m_choicerView::updateAdapter);
    }

    public AccountChoicerView choicerView() {
        return m_choicerView;
    }

    public AccountChoicerView getChoicerView() {
        return m_choicerView;
    }

    public AccountChoicerView getAccountChoicerView() {
        return m_choicerView;
    }

    public AccountChoicerView accountChoicerView() {
        return m_choicerView;
    }

    public AccountChoicerView getAccountList() {
        return m_choicerView;
    }

    public View rootView() {
        return m_rootView;
    }

    public View getView() {
        return m_rootView;
    }

    public View getContainer() {
        return m_rootView;
    }

    public Object getItemAtPosition(int position) {
        return m_choicerView.getItemAtPosition(position);
    }

    public void selectedAccount(Account account) {
        m_choicerView.selectedAccount(account);
    }

    /**
     * Puts the chooser into the given container, taking it out of a former one.
     */
    public void attachTo(ViewGroup container) {
        if (container == null || m_rootView.getParent() == container) {
            return;
        }
        if (m_rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) m_rootView.getParent()).removeView(m_rootView);
        }
        container.addView(m_rootView);
    }

    public void attach(ViewGroup container) {
        attachTo(container);
    }

    public void addTo(ViewGroup container) {
        attachTo(container);
    }

    public void show() {
        m_rootView.setVisibility(View.VISIBLE);
        m_choicerView.updateAdapter();
    }

    public void hide() {
        m_rootView.setVisibility(View.GONE);
    }

    /**
     * Whether an account can be chosen; a disabled chooser only shows the account.
     */
    public void setOptionEnabled(boolean enabled) {
        m_choicerView.setEnabled(enabled);
    }

    /**
     * Whether the drop-down arrow is shown; without it the chooser shows the account only.
     */
    public void setShowSpinner(boolean show) {
        m_choicerView.setEnabled(show);
        if (m_choicerView.getBackground() != null) {
            m_choicerView.getBackground().setAlpha(show ? 255 : 0);
        }
    }

    /**
     * Starts following the app's accounts and shows the current list.
     */
    public void onResume() {
        if (!m_listening) {
            m_listening = true;
            ConnectionController.getInstance().addAccountListener(m_accountListener);
        }
        m_choicerView.onResume();
    }

    public void onPause() {
        if (m_listening) {
            m_listening = false;
            ConnectionController.getInstance().removeAccountListener(m_accountListener);
        }
    }

    public void resume() {
        onResume();
    }

    public void pause() {
        onPause();
    }

    public void start() {
        onResume();
    }

    public void stop() {
        onPause();
    }

    public void startUpdates() {
        onResume();
    }

    public void stopUpdates() {
        onPause();
    }
}
