/*
 * Order entry parameter item that holds the order's account. It fills the account drop-down from
 * the order rules, picks a default, and passes selection changes to the panel host and the
 * OrderEntryDataHolder. setOrderRules and the allocation data callbacks lead to postInit, which
 * rebuilds the list and selects an account. refreshAccounts re-posts itself on a Handler every 800
 * ms while the selected account is not yet in the list, until its retry flag turns false.
 * setSelectedAccount is the common path for selection changes, and refresh detaches the
 * sub-allocation listener and stops the data requests; the inner dialogs pick an account or set a
 * default one through DefaultTradeAccountManager.
 */
package atws.shared.activity.orders;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDataRequestManager;
import account.AllocationDetailsHolder;
import account.AllocationInfoDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.account.AccountAllocationAdapter;
import atws.shared.account.AccountAllocationItem;
import atws.shared.account.AccountOperationMode;
import atws.shared.account.AccountSelectionListener;
import atws.shared.account.AllocationEntry;
import atws.shared.account.ExpandableAllocationDialog;
import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.app.DefaultTradeAccountManager;
import atws.shared.ui.component.AccountRowRenderer;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.ConnectionController;

import app.resources2.ResourceStrings;

import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import orders.OrderFields;
import orders.OrderRulesResponse;

import utils.Logger2;
import utils.OptionalValue;
import utils.ResultCallback;

public class OrderParamItemAccount extends OrderDropDownParamItem {

    /**
     * Order entry state that stores the selected account and is told to refresh its account views
     * after each selection.
     */
    public final OrderEntryDataHolder orderEntryData;
    public final View container;
    /**
     * Set only when the on-demand account list is enabled; each data change resets the retry count
     * and reloads the accounts.
     */
    public final AllocationInfoDialog subAllocationsRequest;
    /**
     * Created by applyValue for a name that can't be resolved yet; later calls stop and restart
     * the same request rather than create another.
     */
    public AllocationInfoDialog infoDialog;
    public final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // Passes true while retryCount is below 5. From a reset count the first five runs may
            // post again, and the sixth passes false, so refreshAccounts applies an account and
            // stops.
            refreshAccounts(retryCount < 5);
            retryCount++;
        }
    };
    /**
     * Callback for the sub-account and sub-model requests made in setOrderRules; refresh removes
     * it from the request manager.
     */
    public final Runnable subAllocationsListener = new Runnable() {
        @Override
        public void run() {
            onSubAllocationsChanged();
        }

        @Override
        public String toString() {
            return "OrderParamItemAccount.subAllocationsListener";
        }
    };

    public final boolean closePosition;
    public final boolean closeSide;
    public final String orderOrigin;
    public Handler handler;
    /**
     * Reset to 0 before each new refreshAccounts(true) chain so every chain gets the full retry
     * budget.
     */
    public int retryCount = 0;
    /**
     * Set by setManualMode; while true, isAccountSelectionDisabled reports true.
     */
    public boolean manualMode = false;

    private static ConnectionController controller() {
        return ConnectionController.getInstance();
    }

    public static ConnectionController getController() {
        return controller();
    }

    public OrderParamItemAccount(OrderEntryDataHolder data, OrderEntryView2 fragment, final ValueListener listener) {
        super(fragment,
                new ArrayList<Account>(),
                fragment.findViewById(ViewIds.account_spinner),
            ViewIds.account_trading_mode,
            ViewIds.account_param_value,
            ViewIds.account_not_editable,
            listener);
        orderEntryData = data;
        container = fragment.findViewById(ViewIds.account_container);
        // onUpdate runs only after container is assigned, because it sets the container's
        // visibility.
        onUpdate();
        // The account label found above the container is hidden whenever it exists.
        final View accountLabel = BaseUIUtil.findViewUpwards(container, ViewIds.account_label);
        if (accountLabel != null) {
            accountLabel.setVisibility(View.GONE);
        }
        if (controller().getSubscriptionManager().isOnDemandAccountListEnabled()) {
            subAllocationsRequest = new AllocationInfoDialog("OrderParamItemAccount") {
                @Override
                public void onDataChanged() {
                    // Skips the reload when the host has no activity that is safe to use.
                    if (orderEntryData.getOrderEntryHost().getActivityIfSafe() != null) {
                        // A data change restarts the retry budget before reloading, then updates
                        // visibility and the account views.
                        retryCount = 0;
                        refreshAccounts(true);
                        onUpdate();
                        orderEntryData.refreshAccountViews();
                    }
                }
            };
            subAllocationsRequest.start();
        } else {
            subAllocationsRequest = null;
        }
        // Bound to the constructing thread's looper; retryRunnable is posted on it.
        handler = new Handler();
        closePosition = fragment.isClosePosition();
        closeSide = fragment.isCloseSide();
        orderOrigin = fragment.orderOrigin();
    }

    public final void refreshAccounts(boolean isRetryNeeded) {
        // Does nothing unless an account is selected and the on-demand account list is on; any
        // pending retry is cancelled before the lookup.
        final Account selectedAccount = selectedAccount();
        final ConnectionController controller = controller();
        if (selectedAccount != null && controller.getSubscriptionManager().isOnDemandAccountListEnabled()) {
            final OrderRulesResponse rules = getOrderRules2();
            final List validExchanges = rules != null ? rules.getExchanges() : Collections.emptyList();
            handler.removeCallbacks(retryRunnable);
            boolean isExisting = false;
            List<Account> accountList = OrderSubscriptionLogic2.orderAccounts(rules);
            Account accountEx = selectedAccount;
            // Accounts with an id are matched by id and replaced by the list's own instance (the
            // last match if several share the id); accounts without an id are looked up with
            // contains.
            if (accountEx.getId() != null) {
                for (Account weLiveAccount : accountList) {
                    if (weLiveAccount.getId().equals(accountEx.getId())) {
                        isExisting = true;
                        accountEx = weLiveAccount;
                    }
                }
            } else {
                isExisting = accountList.contains(accountEx);
            }
            // Not found and retries allowed: try again in 800 ms. Otherwise the account is kept as
            // is when selection is disabled or the order is an OCA secondary, and is chosen again
            // by postInit(true) in all other cases.
            if (!isExisting && isRetryNeeded) {
                handler.postDelayed(retryRunnable, 800L);
            } else {
                if (isAccountSelectionDisabled() || orderEntryData.isOcaSecondaryOrder()) {
                    setSelectedAccount(accountEx);
                } else {
                    postInit(true); // find that default account again bypassing filters explicitly.
                }
            }
        }
    }

    @Override
    public void applyValue(Object has_name) {
        // Accepts an OrderFields, whose account is taken, an Account, or any other value, which is
        // treated as an account name.
        Object value = has_name instanceof OrderFields ? ((OrderFields) has_name).getAccount() : has_name;
        if (value instanceof Account) {
            setSelectedAccount((Account) value);
        } else {
            // findAccountByName already selects the account when the name parses; only a null
            // result under the on-demand list starts an allocation data request, whose callback
            // tries the same name again.
            if (value != null && findAccountByName(value.toString()) == null && controller().getSubscriptionManager().isOnDemandAccountListEnabled()) {
                if (infoDialog != null) {
                    infoDialog.stop();
                    infoDialog.start();
                } else {
                    final Object accountName = value;
                    infoDialog = new AllocationInfoDialog("OrderParamItemAccount#update") {
                        @Override
                        public void onDataChanged() {
                            findAccountByName(accountName.toString());
                        }
                    };
                    infoDialog.start();
                }
            }
        }
        // Runs for every applied value, with whatever account is selected after the steps above.
        orderEntryData.getOrderEntryHost().showManualOrderTimeWarningDialog(selectedAccount());
    }

    /** The order entry's data holder: it keeps the order's account. */
    public OrderEntryDataHolder getAccountHolder() {
        return orderEntryData;
    }

    /** The panel that shows the order entry. */
    public OrderPanelHost getPanelHost() {
        return getHost();
    }

    public final void onAccountSelected(Account selectedAccount) {
        // The old account is read before the new one is stored in the data holder and the item, so
        // onAccountChanged receives both.
        Account oldAccount = selectedAccount();
        getAccountHolder().setSelectedAccount(selectedAccount);
        setSelectedAccount(selectedAccount);
        onAccountChanged(oldAccount, selectedAccount);
        Logger2.debug("OrderParamItemAccount.onAccountSelected " + selectedAccount);
    }

    @Override
    public Account findValueByText(String name) {
        // Text lookup is not used for accounts; it returns Account.EMPTY whatever the text.
        return Account.EMPTY;
    }

    /**
     * Transform Account name into Account object
     * @param name account name
     */
    @Override
    public Account parseValue(String name) {
        // With FA or the on-demand account list enabled, the name is resolved with
        // AllocationDataHolder.createByName; otherwise createDefault builds the account from it.
        AllowedFeatures großerBruder = controller().getSubscriptionManager();
        if (großerBruder.isFaEnabled() || großerBruder.isOnDemandAccountListEnabled()) {
            return AllocationDataHolder.createByName(name);
        }

        return AllocationDataHolder.createDefault(name);
    }

    /**
     * Transform Account object into Account name to be displayed
     */
    public String accountToText(Account value) {
        return value != null ? value.getDisplayName() : "";
    }

    @Override
    public String getHint() {
        return ResourceStrings.getString(StringIds.account_hint);
    }

    public Account selectedAccount() {
        // The drop-down's current value, cast to Account.
        return (Account) getValue();
    }

    public void setManualMode(boolean isManual) {
        manualMode = isManual;
        retryCount = 0;
        // Switching modes restarts the retry chain from zero.
        refreshAccounts(true);
    }

    public boolean isAccountSelectable(Account account) {
        return !Account.isEmpty(account);
    }

    public final boolean isAccountSelectionDisabled() {
        final OrderRulesResponse rules = getOrderRules2();
        final List validExchanges = rules != null ? rules.getExchanges() : Collections.emptyList();
        // True in manual mode, when the order-place chooser is hidden for the rules' exchanges (an
        // empty list without rules), or when the base item reports a valid value. postInit and
        // refreshAccounts then keep the current account instead of rebuilding the list.
        return manualMode ||
                !controller().getAllocationDataHolder().isChooserVisible(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, validExchanges) ||
                isValid();
    }

    public void startSubAllocationsRequest() {
        if (subAllocationsRequest != null) {
            subAllocationsRequest.start();
        }
    }

    public void onAccountChanged(Account oldAccount, Account newAccount) {
        // Account-dependent order state is cleared before the base class is told of the change;
        // Account.EMPTY is then removed from the adapter and the list is redrawn.
        orderEntryData.clearAccountState();
        super.onSelectionChanged(oldAccount, newAccount);
        getAdapter().remove(Account.EMPTY);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public String formatValue(Object value) {
        return accountToText((Account) value);
    }

    public final Account findAccountByName(String name) {
        // A parsed account is set on both the item and the data holder; a null result changes
        // nothing and is returned to the caller.
        Account result = parseValue(name);
        if (result != null) {
            setSelectedAccount(result);
            getAccountHolder().setSelectedAccount(result);
        }
        return result;
    }

    public void onSubAllocationsChanged() {
        // Not forced, so a selected account survives the rebuild.
        postInit(false);
    }

    /**
     * With no selection, the controller's current account is used. If selection is disabled, that
     * account is kept as is. Otherwise the list is replaced with the mobile accounts. The current
     * account is kept unless forced is true or nothing is selected; in those cases the account
     * comes from OrderEntryUtils.getAccountForOrder.
     */
    public void postInit(boolean forced) {
        Account account = selectedAccount();
        ConnectionController controller = controller();
        if (account == null) {
            account = controller.getCurrentAccount();
        }
        final OrderRulesResponse rules = getOrderRules2();
        // Selection disabled: the list is left unchanged and the current or controller account is
        // kept.
        if (isAccountSelectionDisabled()) {
            setEnabledState(true);
        } else {
            setEnabledState(false);
            List<Account> accountList = OrderSubscriptionLogic2.orderAccounts(rules);
            Account default_ = null;
            if (account != null && !forced) {
                default_ = account;
            } else {
                default_ = OrderEntryUtils.getAccountForOrder(account, rules, closePosition, closeSide, orderOrigin);
            }
            // Logs when the chosen account differs from the starting one, for example when forced
            // mode picks another account or the start was null.
            if (!StringUtils.equal(account, default_)) {
                Logger2.warn(String.format("OrderParamItemAccount.postInit: ignoring default account %s since is out of range %s, selecting %s", account, accountList, default_));
            }
            updateValues(accountList);
            account = default_;
        }
        // The account is applied even when null; only a non-null account is stored in the data
        // holder.
        setSelectedAccount(account);
        if (account != null) {
            getAccountHolder().setSelectedAccount(account);
        }
    }

    public void setSelectedAccount(Account account) {
        // The panel host is informed only when the account really changed under StringUtils.equal;
        // container visibility and the account views are updated on every call.
        Account old = selectedAccount();
        super.setValue(account);
        if (!StringUtils.equal(old, account)) {
            getPanelHost().setAccount(account);
        }
        BaseUIUtil.setVisibleOrGone(container, isAccountChooserVisible());
        orderEntryData.refreshAccountViews();
    }

    @Override
    public void setDropDownMode(boolean isDropDownMode) {
        super.setDropDownMode(isDropDownMode);
        // The container is disabled in drop-down mode and enabled otherwise.
        getContainer().setEnabled(!isDropDownMode);
    }

    public final boolean isAccountChooserVisible() {
        final OrderRulesResponse rules = getOrderRules2();
        // Hidden without order rules and for OCA secondary orders; otherwise the allocation data
        // holder decides for the rules' exchanges.
        if (rules == null || orderEntryData.isOcaSecondaryOrder()) {
            return false;
        }
        final List validExchanges = rules.getExchanges();
        return controller().getAllocationDataHolder().isChooserVisible(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, validExchanges);
    }

    @Override
    public void onAttached() {
        super.onAttached();
        getOptionalPreview().attach(getContainer());
    }

    @Override
    public AbstractDropDownController createPopup(SpinnerPopupCallbacks callbacks) {
        return new AccountSelectionItem(this, callbacks);
    }

    @Override
    public AbstractDropDownController.DropDownAdapter createAdapter(Activity activity, List values, AbstractDropDownController controller) {
        // Without a live account the base adapter is used; with one, AccountSpinnerAdapter binds
        // each row with AccountRowRenderer.
        if (!controller().hasLiveAccount() ) {
            return super.createAdapter(activity, values, controller);
        }
        return new AccountSpinnerAdapter(activity, LayoutIds.account_spinner_item,
                ViewIds.account_name_text, getValues(), controller);
    }

    /**
     * Builds each row with the base adapter, then lets AccountRowRenderer bind the account and
     * passes true to styleRow when the account is null or not selectable.
     */
    public static class AccountSpinnerAdapter extends AbstractDropDownController.DropDownAdapter {
        public final AccountRowRenderer accountRenderer;

        public AccountSpinnerAdapter(Context context, int resource, int textViewResourceId, List<?> items, AbstractDropDownController controller) {
            super(context, resource, textViewResourceId, items, controller);
            accountRenderer = new AccountRowRenderer(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            final Account item = (Account) getItem(position);
            accountRenderer.bind(view, item);
            styleRow(position, view, item == null || !item.isSelectable());
            return view;
        }
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        final boolean listVisible = isAccountChooserVisible();
        final int visibility = listVisible ? View.VISIBLE : View.GONE;
        // The item is locked while the chooser is visible, and the container is shown only then.
        setLocked(listVisible);
        container.setVisibility(visibility);
    }

    @Override
    public boolean isValidValue(Object item) {
        return isAccountSelectable((Account) item);
    }

    @Override
    public boolean hasSingleItem() {
        // A single item is reported only when the base item has one and the order-place chooser is
        // hidden; otherwise the base false is returned at once.
        final boolean isSingleItem = super.hasSingleItem();
        if (!isSingleItem) {
            return isSingleItem;
        }

        final OrderRulesResponse rules = getOrderRules2();
        final List validExchanges = rules != null ? rules.getExchanges() : Collections.emptyList();
        return !controller().getAllocationDataHolder().isChooserVisible(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, validExchanges);
    }

    @Override
    public void refresh() {
        super.refresh();
        // Detaches the sub-allocation listener and stops both allocation requests where they were
        // created.
        controller().getAllocationDataHolder().getRequestManager().removeListener(subAllocationsListener);
        if (subAllocationsRequest != null) {
            subAllocationsRequest.stop();
        }
        if (infoDialog != null) {
            infoDialog.stop();
        }
    }

    @Override
    public void onSelectionChanged(Object oldValue, Object newValue) {
        onAccountChanged((Account) oldValue, (Account) newValue);
    }

    @Override
    public void setOrderRules(OrderRulesResponse rules) {
        super.setOrderRules(rules);
        ConnectionController controller = controller();
        AllocationDataHolder dataHolder = controller.getAllocationDataHolder();
        List exchanges = rules != null ? rules.getExchanges() : Collections.emptyList();
        // A visible chooser rebuilds the list with postInit(false). Otherwise, under the on-demand
        // list with a real, non-placeholder account, sub-accounts are requested when the holder
        // has any, and sub-models when it has none, each reporting to subAllocationsListener.
        if (dataHolder.isChooserVisible(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, exchanges)) {
            onSubAllocationsChanged();
        } else if (controller.getSubscriptionManager().isOnDemandAccountListEnabled()) {
            Account selectedAccount = selectedAccount();
            final boolean hasAccountSelected = selectedAccount != null && !Account.isPlaceholder(selectedAccount);
            if (hasAccountSelected && dataHolder.hasSubAccounts()) {
                dataHolder.getRequestManager().request(AllocationDataRequestManager.RequestType.SUB_ACCOUNTS, selectedAccount, subAllocationsListener);
            }
            if (hasAccountSelected && !dataHolder.hasSubModels()) {
                dataHolder.getRequestManager().request(AllocationDataRequestManager.RequestType.SUB_MODELS, selectedAccount, subAllocationsListener);
            }
        }
    }

    @Override
    public void updateValues(List newValues) {
        // The new list is stored with setValues; the adapter is then cleared and refilled with
        // notify-on-change off, so a single notifyDataSetChanged redraws it.
        setValues(newValues);
        ArrayAdapter adapter = getAdapter();
        adapter.clear();
        adapter.setNotifyOnChange(false);
        adapter.addAll(newValues);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setValue(Object value) {
        // Base-class value changes go through setSelectedAccount so the panel and visibility
        // updates run for them as well.
        setSelectedAccount((Account) value);
    }

    /**
     * Allocation dialog for the order: a request for account info just closes it, and its selected
     * account is always the order item's current account.
     */
    public class AccountSelectionDialog extends ExpandableAllocationDialog {
        public AccountSelectionDialog(Context context, Bundle args, AccountSelectionListener listener) {
            super(context, args, listener);
        }

        @Override
        public void maybeShowAccountInfo(Account account) {
            dismiss();
        }

        @Override
        public Account getSelectedAccount() {
            return OrderParamItemAccount.this.selectedAccount();
        }
    }

    /**
     * Dialog with two modes: SELECT_ACCOUNT picks the order account and SET_DEFAULT_ACCOUNT marks
     * a default. selectedAccount holds the current default, taken from the listener at start and
     * updated by accountCallback, while the adapter holds the pending pick.
     */
    public class DefaultAccountAllocationDialog extends AccountSelectionDialog {
        public final ViewGroup selectorContainer;
        public final ViewGroup defaultContainer;
        public final TextView accountText;
        public AccountOperationMode mode = AccountOperationMode.SELECT_ACCOUNT;
        public Account selectedAccount;

        /**
         * Receives the result of setDefaultAccount: a failure clears the default text and is
         * logged; a result becomes the new default, and an empty one clears it.
         */
        public final ResultCallback accountCallback = new ResultCallback() {
            @Override
            public void onFailure(String s) {
                if (accountText != null) {
                    accountText.setText("");
                }
                Logger2.error("DefaultAccountAllocationDialog.m_defaultAccountProcessor.fail: " + s);
            }

            @Override
            public void onResult(Object o) {
                apply(((OptionalValue<Account>)o));
            }

            public void apply(OptionalValue<Account> a) {
                setSelectedAccount(a.orElse(null));
            }
        };

        public DefaultAccountAllocationDialog(Context context, Bundle args, AccountSelectionListener listener) {
            super(context, args, listener);
            final View contentView = getContentView();
            // Each view lookup allows an absent content view or id, leaving that field null.
            selectorContainer = (ViewGroup) (contentView != null ? contentView.findViewById(ViewIds.account_selector_container) : null);
            if (selectorContainer != null) {
                selectorContainer.setOnClickListener((v) -> onSetDefaultClick(v));
            }
            defaultContainer = (ViewGroup) (contentView != null ? contentView.findViewById(ViewIds.default_account_container) : null);
            accountText = contentView != null ? (TextView) contentView.findViewById(ViewIds.default_account_text) : null;
            // Updates the adapter and the text only if the adapter already exists at this point.
            setSelectedAccount(listener.getSelectedAccount());

            final View selectView = contentView != null ? contentView.findViewById(ViewIds.default_account_select) : null;
            if (selectView != null) {
                selectView.setOnClickListener((v) -> onSelectClick(v));
            }
            final View cancelView = contentView != null ? contentView.findViewById(ViewIds.default_account_cancel) : null;
            if (cancelView != null) {
                cancelView.setOnClickListener((v) -> onCancelClick(v));
            }
            updateVisibility();
        }

        private void switchMode(AccountOperationMode newMode) {
            // Only a real mode change toggles the containers and swaps the adapter's item list.
            if (mode != newMode) {
                mode = newMode;
                updateVisibility();
                final DefaultAccountAdapter adapter = (DefaultAccountAdapter) getAdapterInstance();
                if (adapter != null) {
                    adapter.setMode(newMode);
                } else {
                    Logger2.error("DefaultAccountAllocationDialog.switchMode can't switch mode of adapter to: " + newMode + " Adapter was not found");
                }
            }
        }

        private void updateVisibility() {
            // The selector container shows in SELECT_ACCOUNT and the default container in
            // SET_DEFAULT_ACCOUNT.
            BaseUIUtil.setVisibleOrGone(selectorContainer, mode == AccountOperationMode.SELECT_ACCOUNT);
            BaseUIUtil.setVisibleOrGone(defaultContainer, mode == AccountOperationMode.SET_DEFAULT_ACCOUNT);
        }

        public AccountOperationMode getMode() {
            return mode;
        }

        @Override
        public DefaultAccountAdapter createAdapter(List accountHolders, Account startAccount, AccountSelectionListener listener, Runnable whenAllocationChanged, boolean isDark) {
            // defaultAllowed comes from listener.isEnabled, which is true when the resolved
            // selection is primary.
            return new DefaultAccountAdapter(accountHolders,
                    startAccount, whenAllocationChanged,
                    listener.getAccountNames(),
                    isDark,
                    listener.isEnabled());
        }

        public final void onSetDefaultClick(View view) {
            switchMode(AccountOperationMode.SET_DEFAULT_ACCOUNT);
        }

        public final void onSelectClick(View view) {
            applySelection(true);
        }

        public final void onCancelClick(View view) {
            applySelection(false);
        }

        public final void applyDefaultAccount(Account a, DefaultTradeAccountManager defaultManager) {
            defaultManager.setDefaultAccount(OptionalValue.ofNullable(a), OptionalValue.of(accountCallback));
        }

        /**
         * Always returns to SELECT_ACCOUNT first. Cancel (false) restores the current default as the adapter's pick. A
         * result that differs from the current default shows the updating text and is sent to
         * DefaultTradeAccountManager; accountCallback then shows the outcome.
         */
        public final void applySelection(boolean selected) {
            switchMode(AccountOperationMode.SELECT_ACCOUNT);
            final DefaultAccountAdapter adapter = (DefaultAccountAdapter) getAdapterInstance();
            if (adapter != null) {
                final Account picked = adapter.getSelectedAccount();
                // Example: with default A and pending pick B, Select keeps B and sends B to the
                // manager, while Cancel puts A back into the adapter and sends nothing.
                final Account newAccount = selected ? picked : selectedAccount;
                if (!StringUtils.equal(newAccount, picked)) {
                    adapter.setSelectedAccount(newAccount);
                }
                if (!StringUtils.equal(newAccount, selectedAccount)) {
                    resetAccountText();
                    DefaultTradeAccountManager.getInstance().ifPresent(defaultManager -> applyDefaultAccount(newAccount, defaultManager));
                }
            }
        }

        public final void setSelectedAccount(Account a) {
            selectedAccount = a;
            DefaultAccountAdapter adapter = (DefaultAccountAdapter) getAdapterInstance();
            if (adapter != null) {
                adapter.setSelectedAccount(a);
                if (accountText != null) {
                    // A null default shows the no-default string.
                    accountText.setText(a != null ? a.getName() : ResourceStrings.getString(StringIds.no_default_account));
                }
            }
        }

        public final void resetAccountText() {
            if (accountText != null) {
                // The updating text stays until accountCallback reports the result.
                accountText.setText(StringIds.default_account_updating);
            }
        }

        @Override
        public void cancel() {
            // Cancelling in default mode confirms the pending pick and returns to selection
            // instead of closing the dialog.
            if (mode == AccountOperationMode.SELECT_ACCOUNT) {
                super.cancel();
            } else {
                applySelection(true);
            }
        }
        
        /**
         * Keeps one item list per mode: all entries for selection, and only non-model entries for
         * setting a default. selected is the pending pick that the row markers show.
         */
        public class DefaultAccountAdapter extends AccountAllocationAdapter {
            public final List<AllocationEntry> allAccounts;
            public final Map modeItems;
            public boolean defaultAllowed;
            public Account selected;

            public DefaultAccountAdapter(List<AllocationEntry> allAccounts,
                                  Account account,
                                  Runnable modelSelectionChanged,
                                  List accountNames, boolean isDark, boolean defaultAllowed) {
                super(allAccounts, account, modelSelectionChanged, accountNames, isDark);
                // Copied, so the per-mode lists don't follow later changes to the caller's list.
                this.allAccounts = new ArrayList<>(allAccounts);
                Map<AccountOperationMode, List<AllocationEntry>> accsMap = new HashMap<>(AccountOperationMode.values().length);
                accsMap.put(AccountOperationMode.SELECT_ACCOUNT, this.allAccounts);
                accsMap.put(AccountOperationMode.SET_DEFAULT_ACCOUNT, this.allAccounts.stream().filter(a -> a.getDetails().getAllocationType() != AllocationDetailsHolder.AllocationType.MODEL).collect(Collectors.toList()));
                modeItems = Collections.unmodifiableMap(accsMap);
                this.defaultAllowed = defaultAllowed;
            }

            public boolean isDefaultAllowed() {
                return defaultAllowed;
            }

            public void setMode(AccountOperationMode newMode) {
                setItems(itemsFor(newMode));
            }

            public final List itemsFor(AccountOperationMode mode) {
                List result = (List) modeItems.get(mode);
                // A mode without an entry falls back to the full list.
                if (result == null) {
                    result = allAccounts;
                }
                return result;
            }

            @Override
            public AllocationViewHolder createViewHolder(View v) {
                return new DefaultAccountViewHolder(v);
            }

            public Account getSelectedAccount() {
                return selected;
            }

            public void setSelectedAccount(Account a) {
                // Rows are redrawn only when the pick actually changes.
                if (!StringUtils.equal(a, selected)) {
                    selected = a;
                    refreshItems();
                }
            }

            public void refreshItems() {
                // Notifies each row in turn so every row binds its markers again.
                IntStream.range(0, getItemCount()).forEach((idx) -> notifyItemChanged(idx));

            }

            public class DefaultAccountViewHolder extends AllocationViewHolder {
                public final ImageView selectedIcon;
                public final ImageView defaultIcon;

                public DefaultAccountViewHolder(View v) {
                    super(v);
                    selectedIcon = (ImageView) v.findViewById(ViewIds.account_selected_icon);
                    defaultIcon = (ImageView) v.findViewById(ViewIds.account_default_icon);
                }

                @Override
                public void onClick(View v, AccountAllocationItem item) {
                    // In selection mode a tap works as in the base adapter. In default mode it
                    // toggles the pending default, asking for confirmation first while
                    // defaultAllowed is true.
                    if (DefaultAccountAllocationDialog.this.getMode() == AccountOperationMode.SELECT_ACCOUNT) {
                        super.onClick(v, item);
                    } else {
                        if (isDefaultAllowed()) {
                            new AlertDialog.
                                    Builder(v.getContext()).
                                    setTitle(StringIds.set_default_account_title).
                                    setMessage(StringIds.set_default_account_message).
                                    setPositiveButton(StringIds.set_default_account_confirm, (dialog, which) -> onSetDefaultConfirmed(item, dialog, which)).
                                    setNegativeButton(StringIds.cancel, (dialog, which) -> { }).
                                    create().show();
                        } else {
                            applyAccount(item);
                        }
                    }
                }

                public final void onSetDefaultConfirmed(AccountAllocationItem item, DialogInterface dialog, int which) {
                    applyAccount(item);
                    // After one confirmed change, later taps toggle without asking again.
                    defaultAllowed = false;
                }

                public final void applyAccount(AccountAllocationItem item) {
                    final Account account = item.getAccount();
                    // Tapping the picked account clears the pick, and tapping another replaces it.
                    // For example, with A picked, tapping A gives null and tapping B gives B.
                    if (selected == null) {
                        selected = account;
                    } else {// toggle
                        selected = StringUtils.equal(account, selected) ? null : account;
                    }
                    refreshItems();
                }

                @Override
                public void bind(AccountAllocationItem item, boolean isDark) {
                    boolean selectionMode = DefaultAccountAllocationDialog.this.getMode() == AccountOperationMode.SELECT_ACCOUNT;
                    // Dark styling applies only in selection mode.
                    super.bind(item, selectionMode && isDark);
                    Account account = item.getAccount();
                    if (selectedIcon != null) {
                        // The check icon shows only in selection mode, for the pending pick. The
                        // default icon is hidden in selection mode; in default mode it is marked
                        // for the pick and unmarked for the rest.
                        selectedIcon.setVisibility(selectionMode && StringUtils.equal(account, DefaultAccountAdapter.this.getSelectedAccount())  ? View.VISIBLE : View.INVISIBLE);
                    }
                    if (defaultIcon != null) {
                        defaultIcon.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
                        defaultIcon.setImageResource(!selectionMode && StringUtils.equal(selected, account) ? DrawableIds.default_account_marked : DrawableIds.default_account_unmarked);
                    }
                }
            }
        }
    }
}
