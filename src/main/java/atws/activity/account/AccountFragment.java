/*
 * Shows the current account and its sub-accounts in a plain ListView. Row names come from
 * m_accounts, in the same order, so a clicked position maps straight to its account. The
 * subscription is made in onCreateGuarded. subscribe and bindTable reload the list from
 * ConnectionController. Until then, addSubAllocationListener can seed the list with the previous
 * account. The selected key is kept only in this fragment, and unsubscribe just drops the click
 * listener.
 */
package atws.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import account.Account;
import account.AccountSelectionListener;

import allocation.SubAllocationKey;

import app.resources2.ResourceStrings;
import app.root.UiHelper;

import atws.activity.base.BaseFragment;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;

import control.ConnectionController;

import java.util.ArrayList;
import java.util.List;

import loader.ActionsLoader;

import utils.DelimitedVector;

/**
 * The account screen (AccountActivity, or the account entry of the navigation menu in the root
 * container): the current account with its sub-accounts and sub-models, which AccountSubscription
 * loads; picking one selects it as the account.
 */
public class AccountFragment extends BaseFragment<AccountSubscription> implements ActionsLoader, RootContainerActivity.RootFragment {

    /**
     * Position i of m_rows always shows m_accounts.get(i), because refreshRows rebuilds the rows
     * from this list.
     */
    private final List<Account> m_accounts = new ArrayList<>();

    private ArrayAdapter<String> m_rows;

    private ListView m_table;

    /**
     * Set by addSubAllocationListener and cleared by unsubscribe; while it is null, clicks do
     * nothing.
     */
    private AccountSelectionListener m_subAllocationListener;

    private SubAllocationKey m_selectedKey;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        getOrCreateSubscription();
    }

    @Override
    public AccountSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        return new AccountSubscription(subscriptionKey, this);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_table = new ListView(inflater.getContext());
        // The adapter starts empty and is not put on the list here; bindTable attaches it and
        // unbindTable takes it off.
        m_rows = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        m_table.setOnItemClickListener((parent, view, position, id) -> {
            // The bounds check skips a position with no matching account.
            if (m_subAllocationListener != null && position < m_accounts.size()) {
                m_subAllocationListener.accountSelected(m_accounts.get(position));
            }
        });
        return m_table;
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.ACCOUNT);
    }

    /** The screen's page configuration: the privacy mode switch. */
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> items = new ArrayList<>();
        UiHelper.addPrivacyModeConfig(getBaseActivity(), items);
        return items;
    }

    public void bindTable() {
        if (m_table != null) {
            m_table.setAdapter(m_rows);
            // Rebinding reloads from the controller, which replaces a previous-account placeholder
            // with the current account and its sub-accounts.
            updateSubAllocationChooser();
        }
    }

    public void unbindTable() {
        if (m_table != null) {
            m_table.setAdapter(null);
        }
    }

    /** Picking a row selects its account; the previous account heads the list until sub-allocations arrive. */
    public void addSubAllocationListener(AccountSelectionListener listener, Account previousAccount) {
        m_subAllocationListener = listener;
        // The placeholder is added only to an empty list. A second call after accounts have loaded
        // just swaps the listener.
        if (previousAccount != null && m_accounts.isEmpty()) {
            m_accounts.add(previousAccount);
            refreshRows();
        }
    }

    /** The current account first, then its loaded sub-accounts. */
    public void updateSubAllocationChooser() {
        ConnectionController controller = ConnectionController.getInstance();
        Account current = controller.getCurrentAccount();
        // With no current account the list ends up empty and so does the table.
        m_accounts.clear();
        if (current != null) {
            m_accounts.add(current);
            m_accounts.addAll(controller.getAllocationDataHolder().getSubAccounts(current));
        }
        refreshRows();
    }

    private void refreshRows() {
        // Before the view exists m_rows is null, so only m_accounts changes; the rows catch up on
        // the next refresh after the view is made.
        if (m_rows != null) {
            m_rows.clear();
            for (Account account : m_accounts) {
                m_rows.add(account.getDisplayName());
            }
            m_rows.notifyDataSetChanged();
        }
    }

    @Override
    public SubAllocationKey getSelectedKey() {
        // Both this and getCurrentKey return the key last given to selectKey, null until then.
        return m_selectedKey;
    }

    @Override
    public SubAllocationKey getCurrentKey() {
        return m_selectedKey;
    }

    @Override
    public void selectKey(SubAllocationKey key) {
        m_selectedKey = key;
    }

    /** No allocation configuration is kept here, so every name maps to the first entry. */
    @Override
    public DelimitedVector getAllocationConfig() {
        return null;
    }

    @Override
    public void subscribe() {
        // Subscribing reloads the account list.
        updateSubAllocationChooser();
    }

    @Override
    public void unsubscribe() {
        // The listed accounts and the selected key stay as they are; only clicks stop selecting.
        m_subAllocationListener = null;
    }
}
