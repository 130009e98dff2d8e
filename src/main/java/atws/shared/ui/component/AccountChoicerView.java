/*
 * A drop-down of accounts taken from the allocation data holder, filtered by the allocation flags,
 * the allowed ids and whether groups are shown. `init` builds an adapter whose rows are relabelled
 * through `label`, and installs its own selection listener. That listener runs `onAccountChosen`
 * and then forwards to whatever listener callers set through the overridden
 * `setOnItemSelectedListener`. `updateAdapter` refills the list and then calls
 * `updateAdapterSelection`. Both that method and `onAccountChosen` read `m_selectedAccount`,
 * falling back to the app's current account, so a selection made from code is not reported back as
 * a user choice.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import account.Account;
import account.AccountSelectionListener;
import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PrivacyUtil;
import control.ConnectionController;

/**
 * Drop-down of the user's accounts (and allocation groups). Choosing one tells the account
 * listeners and, when set to change the account, makes it the app's current account. In privacy
 * mode the account names are masked unless told otherwise.
 */
public class AccountChoicerView extends AppCompatSpinner {

    private final List<AccountSelectionListener> m_listeners = new ArrayList<>();
    private ArrayAdapter<Account> m_adapter;
    private OnItemSelectedListener m_externalListener;
    /**
     * `updateAdapter` only tests this against zero, so any nonzero value, the default included,
     * offers every allocation that passes the other filters.
     */
    private long m_allocationFlags = Long.MAX_VALUE;
    private boolean m_changeAccount;
    private boolean m_respectPrivacyMode = true;
    private boolean m_showAllocationGroups = true;
    private boolean m_dropTouchEvents;
    private Account m_selectedAccount;
    private ExpandableAllocationDisplayMode m_displayMode = ExpandableAllocationDisplayMode.PRIMARY_CHOOSER;
    /**
     * Entries are matched against both an account's id and the account object itself.
     */
    private List<?> m_allowedAllocIds = Collections.emptyList();
    private Integer m_textColor;

    public AccountChoicerView(Context context) {
        super(context);
        init(context);
    }

    public AccountChoicerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AccountChoicerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        m_adapter = new ArrayAdapter<Account>(context, android.R.layout.simple_spinner_item, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return label(super.getView(position, convertView, parent), getItem(position));
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return label(super.getDropDownView(position, convertView, parent), getItem(position));
            }
        };
        m_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(m_adapter);
        // The super call is required because the override below only stores the caller's listener;
        // this internal listener stays installed on the spinner so every choice still reaches
        // `onAccountChosen`.
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Runs before the caller's listener, so that listener already sees
                // `m_selectedAccount` updated and the account listeners already told.
                onAccountChosen(m_adapter.getItem(position));
                if (m_externalListener != null) {
                    m_externalListener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (m_externalListener != null) {
                    m_externalListener.onNothingSelected(parent);
                }
            }
        });
    }

    /**
     * The given account, or the app's current account when none is given.
     */
    public static Account getSelectedAccountOrGlobal(Account selected) {
        return selected != null ? selected : ConnectionController.getInstance().getCurrentAccount();
    }

    private View label(View row, Account account) {
        if (row instanceof TextView && account != null) {
            String name = account.displayName();
            // Masking needs both the flag and privacy mode in the hosting activity. Rows are
            // relabelled on every `getView`, which is why `respectPrivacyMode` only has to call
            // `notifyDataSetChanged`.
            boolean masked = m_respectPrivacyMode && PrivacyUtil.isPrivacyMode(BaseUIUtil.findActivity(getContext()));
            ((TextView) row).setText(masked ? PrivacyDisplayMode.MASK.getFormattedText(name) : name);
            if (m_textColor != null) {
                ((TextView) row).setTextColor(m_textColor);
            }
        }
        return row;
    }

    private void onAccountChosen(Account account) {
        // A selection made from code shows the account already chosen: nothing to tell.
        if (account == null || account.equals(getSelectedAccountOrGlobal(m_selectedAccount))) {
            return;
        }
        m_selectedAccount = account;
        // Iterating over a copy lets a listener remove itself from inside its callback.
        for (AccountSelectionListener listener : new ArrayList<>(m_listeners)) {
            listener.accountSelected(account);
        }
        // A secondary chooser never changes the app's current account, even when `m_changeAccount`
        // is set.
        if (m_changeAccount && !m_displayMode.isSecondaryChooser()) {
            ConnectionController.setSelectedAccount(ConnectionController.getInstance(), account);
        }
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        // The caller's listener is kept aside instead of replacing the internal one installed in
        // `init`.
        m_externalListener = listener;
    }

    /**
     * Which kinds of allocations are offered (flags of the allocation data, all by default; 0 offers
     * none); refreshes the list.
     */
    public void showAllocations(long flags) {
        m_allocationFlags = flags;
        updateAdapter();
    }

    /**
     * Whether choosing an account makes it the app's current account.
     */
    public void changeAccount(boolean changeAccount) {
        m_changeAccount = changeAccount;
    }

    public void respectPrivacyMode(boolean respectPrivacyMode) {
        m_respectPrivacyMode = respectPrivacyMode;
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Whether allocation groups are offered besides the plain accounts.
     */
    public void showAllocationGroups(boolean show) {
        // Takes effect only at the next `updateAdapter`, for example from `onResume`.
        m_showAllocationGroups = show;
    }

    public void textColor(Integer color) {
        m_textColor = color;
    }

    public void selectedAccount(Account account) {
        m_selectedAccount = account;
        updateAdapterSelection();
    }

    public void allocationDisplayMode(ExpandableAllocationDisplayMode mode) {
        m_displayMode = mode != null ? mode : ExpandableAllocationDisplayMode.PRIMARY_CHOOSER;
    }

    /**
     * Only these allocations are offered; an empty list offers all.
     */
    public void allowedAllocIds(List<?> ids) {
        m_allowedAllocIds = ids != null ? ids : Collections.emptyList();
        updateAdapter();
    }

    public void addAccounListener(AccountSelectionListener listener) {
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeAccounListener(AccountSelectionListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * While set, the view ignores touches so that its container handles them.
     */
    public void dropTouchEvents(boolean drop) {
        m_dropTouchEvents = drop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while dropping lets the parent handle the touch instead of opening the
        // drop-down.
        return !m_dropTouchEvents && super.onTouchEvent(event);
    }

    /**
     * Opens the list of accounts to choose from.
     */
    public void showAllocationDialog() {
        // With one account or none there is nothing to choose, so the drop-down is not opened.
        if (m_adapter.getCount() > 1) {
            performClick();
        }
    }

    public void onResume() {
        updateAdapter();
    }

    /**
     * Fills the list with the offered accounts.
     */
    public void updateAdapter() {
        List<Account> accounts = new ArrayList<>();
        if (m_allocationFlags != 0) {
            // For example, with allowed ids holding only "U1", just the account whose id is "U1"
            // is offered. If that account is a group and groups are hidden, the list ends up
            // empty.
            for (Account account : ConnectionController.getInstance().getAllocationDataHolder().getAllocations()) {
                boolean allowed = m_allowedAllocIds.isEmpty() || m_allowedAllocIds.contains(account.getAccountId())
                        || m_allowedAllocIds.contains(account);
                if (allowed && (m_showAllocationGroups || !account.isAllocation())) {
                    accounts.add(account);
                }
            }
        }
        // Turning notification off stops `clear` and `addAll` each notifying on their own, leaving
        // a single `notifyDataSetChanged` at the end. `ArrayAdapter` turns notification back on in
        // that call.
        m_adapter.setNotifyOnChange(false);
        m_adapter.clear();
        m_adapter.addAll(accounts);
        m_adapter.notifyDataSetChanged();
        // Without this step the spinner would keep whatever position the old list had.
        updateAdapterSelection();
    }

    /**
     * Shows the selected account (else the app's current one) as chosen, without telling anyone.
     */
    public void updateAdapterSelection() {
        Account account = getSelectedAccountOrGlobal(m_selectedAccount);
        // `getPosition` matches by `equals` and returns -1 when the account is not offered. In
        // that case the current selection is left as it is.
        int index = account != null ? m_adapter.getPosition(account) : -1;
        // The position is only changed when it differs. Passing false to `setSelection` means no
        // animation; any resulting selection callback is absorbed by the equality check in
        // `onAccountChosen`.
        if (index >= 0 && index != getSelectedItemPosition()) {
            setSelection(index, false);
        }
    }
}
