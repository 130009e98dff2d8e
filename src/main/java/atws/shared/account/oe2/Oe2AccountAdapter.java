package atws.shared.account.oe2;

import account.Account;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import atws.shared.account.AccountAllocationItem;
import atws.shared.account.AccountOperationMode;
import atws.shared.account.ExpandableAllocationAdapter;
import atws.shared.account.ExpandableAllocationBaseItem;
import atws.shared.account.FetchDataItem;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.component.PrivacyDisplayMode;

import java.util.List;

import account.AllocationDataRequestManager;
import control.ConnectionController;
import text.StringUtils;

/**
 * The account list of the order entry's account sheet. In SELECT_ACCOUNT mode the highlighted row is the account the
 * order is for (the primary one); in SET_DEFAULT_ACCOUNT mode it is the default account, and a tap only tells the
 * listener, which decides the new default. Group rows expand and collapse; a fetch row loads the sub-accounts and
 * then runs the refresh hook.
 */
public class Oe2AccountAdapter extends ExpandableAllocationAdapter {

    private AccountOperationMode m_mode = AccountOperationMode.SELECT_ACCOUNT;
    private Account m_primary;
    private Account m_secondary;
    private final boolean m_maskAccounts;

    public Oe2AccountAdapter(List<? extends ExpandableAllocationBaseItem> items, Account primary, Account secondary,
                             Runnable refreshCallback, List<String> accountFilterList, boolean maskAccounts) {
        super(items, primary, refreshCallback, accountFilterList, true);
        m_primary = primary;
        m_secondary = secondary;
        m_maskAccounts = maskAccounts;
    }

    public AccountOperationMode getMode() {
        return m_mode;
    }

    /** Switches the highlighted row to the account of the mode. */
    public void setMode(AccountOperationMode mode) {
        m_mode = mode;
        selectedItem = findInitialSelection(mode == AccountOperationMode.SET_DEFAULT_ACCOUNT ? m_secondary : m_primary);
        notifyDataSetChanged();
    }

    /** The account the session works with now (after a refresh of the list). */
    public void setCurrentAccount(Account account) {
        m_primary = account;
        if (m_mode == AccountOperationMode.SELECT_ACCOUNT) {
            selectedItem = findInitialSelection(account);
        }
    }

    public Account getSelectedAccount() {
        return selectedItem != null ? selectedItem.getAccount() : null;
    }

    /** Highlights the account's row (none for null) without telling the listener. */
    public void setSelectedAccount(Account account) {
        if (m_mode == AccountOperationMode.SET_DEFAULT_ACCOUNT) {
            m_secondary = account;
        } else {
            m_primary = account;
        }
        selectedItem = findInitialSelection(account);
        notifyDataSetChanged();
    }

    /** Redraws the rows after the chosen account changed. */
    public void refreshSelection() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FormattedTextView text = new FormattedTextView(parent.getContext());
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.initPrivacyDisplayMode(viewType == ExpandableAllocationBaseItem.ExpandableAllocationItemType.EXPANDABLE.ordinal() || !m_maskAccounts
                ? PrivacyDisplayMode.NORMAL : PrivacyDisplayMode.MASK);
        return new RecyclerView.ViewHolder(text) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ExpandableAllocationBaseItem item = getItemAt(position);
        FormattedTextView text = (FormattedTextView) holder.itemView;
        String label = item instanceof AccountAllocationItem || item instanceof FetchDataItem ? item.toString() : StringUtils.notNull(item.getKey());
        text.setText(item.isExpandable() ? (item.isExpanded() ? "\u25BE " : "\u25B8 ") + label : label);
        int pad = (int) (12 * text.getResources().getDisplayMetrics().density);
        text.setPadding(pad * (1 + item.level), pad, pad, pad);
        text.setSelected(item.equals(selectedItem));
        text.setActivated(item.equals(selectedItem));
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(item);
            }
        });
    }

    private void onRowClick(ExpandableAllocationBaseItem item) {
        if (item instanceof FetchDataItem) {
            Account account = ((FetchDataItem) item).getAccount();
            ConnectionController.getInstance().getAllocationDataHolder().getRequestManager()
                    .request(AllocationDataRequestManager.RequestType.SUB_ACCOUNTS, account, getRefreshCallback());
        } else if (item instanceof AccountAllocationItem && (!item.isExpandable() || m_mode == AccountOperationMode.SET_DEFAULT_ACCOUNT)) {
            if (m_mode == AccountOperationMode.SET_DEFAULT_ACCOUNT) {
                notifySelectionChanged((AccountAllocationItem) item);
            } else {
                setSelectedItem((AccountAllocationItem) item);
            }
        } else if (item.isExpandable()) {
            item.setExpanded(!item.isExpanded());
            notifyDataSetChanged();
        }
    }
}
