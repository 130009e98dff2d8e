/*
 * Abstract alert-entry form that is itself an ordered list of OrderFieldBase rows and drives them
 * as a group. The constructor builds the rows through overridable factory methods, sets defaults,
 * registers them and subscribes to account changes; unregisterListeners later undoes that
 * subscription. Row changes go through rowListener, which reveals rows, schedules refreshRunnable
 * through postUpdate and asks the host to recheck its buttons. Alerts come in through populate,
 * applyOrder and restoreState, and grouped conditions through applyState. buildOrder reads the
 * rows back into a new Alert.
 */
package app.alerts2;

import account.Account;
import account.AccountListener;
import account.AllocationDataHolder;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.alerts.Alert;
import app.alerts.PnlType;
import app.navigation.NavigationHub;

import atws.shared.activity.orders.AccountSelector;
import atws.shared.activity.orders.OrderEntryHost;
import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.activity.orders.OrderTextBaseItem;
import atws.shared.activity.orders.OrderEntryBaseField;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.orders.OrderStatus;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;

import app.resources2.ResourceStrings;

import n.ColorUtils2;

import orders.TimeInForce;

import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import utils.DelimitedVector;
import utils.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * A row's visibility doubles as its checked state, and its index comes from registerItems;
 * getCheckedStates writes and restoreState reads by that index.
 */
public abstract class OrderFormPanel extends ArrayList<OrderFieldBase> {
    public final Activity hostActivity;
    public final ScrollView scrollView;
    public final OrderConditionsView host;
    public EditTextOrderField summary;
    public AccountSelector accountSelector;
    public OrderTextBaseItem statusRow;
    public ConditionListAdapter conditionList;
    public ConditionSelector conditionSelector;
    public OrderFieldBase flagRow;
    public OrderFieldBase checkRow;
    public OrderFieldBase toggleRow;
    public OrderDateTimeEditor expiryRow;
    /**
     * Set by freeze; once true, refreshAccounts no longer takes the chooser-mode branch.
     */
    public boolean frozen;
    /**
     * True while applyOrder pushes alert values into rows, so rowListener does not reveal rows for
     * changes the code made itself.
     */
    public boolean updating;
    public final AccountListener accountListener = new AccountListener() {
        @Override
        public void onAccountChanged() {
            // The refresh is posted to the UI thread, so the account selector is only touched
            // there.
            BaseTwsPlatform.postToUi(new Runnable() {
                @Override
                public void run() {
                    refreshAccounts();
                }
            });
        }
    };
    public final OrderFieldBase.ValueListener rowListener = new OrderFieldBase.ValueListener() {
        @Override
        public void onChange(Object owner, Object payload) {
            OrderFieldBase field;

            if (owner instanceof OrderFieldBase) {
                field = (OrderFieldBase)owner;

                // A hidden row, and the condition list on every change, is reset; it is also made
                // visible unless the change came from applyOrder.
                if (!field.isVisible() || (owner instanceof ConditionListAdapter)) {
                    if (!updating) {
                        field.setVisible(true);
                    }

                    field.onReset();
                }
            }

            if (owner == conditionList) {
                // While the summary is empty and not editable, it takes the description of the
                // first condition.
                if (StringUtils.isEmpty(summary.getCurrentValue()) && !summary.isEditable()) {
                    summary.setValue(getSelectedAccountLabel());
                }

                // For the condition list, the payload must be an Integer row position or the cast
                // fails.
                onRowChanged((Integer) payload);
            }

            if (owner == toggleRow || owner == conditionList) {
                postUpdate();
            }

            if (owner == toggleRow) {
                // Turning the toggle on scrolls to the bottom one second later; ScrollView clamps
                // the y of 10000 to its scrollable range. With no handler, the view is not
                // attached and the scroll runs at once.
                if ((Boolean)toggleRow.getCurrentValue() && toggleRow.isVisible()) {
                    Handler handler = scrollView.getHandler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, 10000);
                        }
                    };

                    if (handler != null) {
                        handler.postDelayed(runnable, 1000L);
                    } else {
                        runnable.run();
                    }
                }

                // Whenever the toggle row is visible, the expiry row is shown and reset, whether
                // the toggle went on or off.
                if (toggleRow.isVisible()) {
                    expiryRow.setVisible(true);
                    expiryRow.onReset();
                }
            }

            host.checkButtons();
        }
    };
    /**
     * Subclass overrides of the factory and view hooks run inside this constructor, before the
     * subclass's own field initializers, so they may rely only on host, hostActivity and
     * scrollView.
     */
    public OrderFormPanel(OrderConditionsView view) {
        host = view;
        hostActivity = view.getActivity();
        scrollView = (ScrollView)view.findViewById(ViewIds.i3);
        setupViews(view);
        // Registered only after every row exists, because the listener calls refreshAccounts.
        ConnectionController.getInstance().addAccountListener(accountListener);
    }

    public static boolean isUpdating(OrderFormPanel panel) {
        return panel.updating;
    }

    public static EditTextOrderField getSummary(OrderFormPanel panel) {
        return panel.summary;
    }

    public static ScrollView getScrollView(OrderFormPanel panel) {
        return panel.scrollView;
    }

    public static String getAccountText(OrderFormPanel panel) {
        return panel.getSelectedAccountLabel();
    }

    public static void runRefreshAccounts(OrderFormPanel panel) {
        panel.refreshAccounts();
    }
    /**
     * Calls onUpdate on every registered row in registration order, then redraws. This is where
     * the expiry and check rows recompute their state from toggleRow and the condition list.
     */
    public final Runnable refreshRunnable = new Runnable() {
        public void run() {
            for (OrderFieldBase next : OrderFormPanel.this) {
                next.onUpdate();
            }

            scrollView.invalidate();
        }
    };

    /**
     * rowListener uses this description of the first condition to fill the summary; it is an empty
     * string when there are no conditions.
     */
    public final String getSelectedAccountLabel() {
        DelimitedVector conditions = conditionList.getConditionData();

        if (conditions != null && !conditions.isEmpty()) {
            return Alert.describe((Alert.AlertCondition) conditions.get(0), true);
        } else {
            return "";
        }
    }

    public abstract String getSymbolText();

    public abstract String getMessageText();

    public void setupViews(OrderConditionsView host) {
        // Rows must exist before resetDefaults touches them, and registerItems then fixes their
        // list positions.
        createViews(host, hostActivity);
        resetDefaults();
        registerItems();
        getLabelView().setText(ResourceStrings.getString(StringIds.s4));
        getHintView().setText(ResourceStrings.getString(StringIds.Lm));
    }
    public boolean hasCheckedItem() {
        for (OrderFieldBase field : this) {
            if (field.isVisible()) {
                return true;
            }
        }

        return false;
    }
    public void setUpdating(boolean flag) {
        updating = flag;
    }
    public abstract ConditionSelector createConditionSelector(OrderConditionsView host);

    public void resetDefaults() {
        refreshAccounts();
        accountSelector.setLocked(!NavigationHub.getLoginIntents().isReadOnly());
        conditionSelector.setConditions(new ArrayList<>(Arrays.asList(PnlType.getPrimaryTypes())));
        conditionSelector.setButtonsVisible(true);
        statusRow.setLocked(false);
        toggleRow.setValue(false);
        flagRow.setValue(false);
        checkRow.setValue(false);
        // The default expiry is now plus one calendar day: called at 15:30, it gives 15:30 the
        // next day, with month and year rollover handled by Calendar.
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        expiryRow.setValue(c);
    }
    public void selectIndex(int index) {
        conditionList.removeCondition(index);
    }
    /**
     * Unchecks every row. Because applyOrder fills only hidden rows, populate calls this first so
     * that every row takes the alert's values.
     */
    public void clearChecks() {
        for (OrderFieldBase base : this) {
            base.setVisible(false);
            base.onReset();
        }
    }
    /**
     * The saved alert is applied first, and then the saved visibility per row, so the stored
     * checked states override the current ones. checkedValues is indexed like this list and must
     * hold at least size() entries.
     */
    public void restoreState(final ConditionSubscription sub) {
        Alert alert = sub.getOrderCopy();
        applyOrder(alert);
        boolean[] checkedValues = sub.getChecked();

        if (checkedValues != null) {
            for (int i = 0; i < size(); i++) {
                final OrderFieldBase item = get(i);
                item.setVisible(checkedValues[i]);
                item.onReset();
            }
        }

        List rows = sub.getRows();

        if (rows != null) {
            conditionList.setConditions(rows);
            conditionList.onReset();
        }

        sub.refresh();
    }
    /**
     * Rebuilds the form from a stored group: the name goes into the summary, each entry is added
     * with its own currency as the condition value, and then the flag, expiry and lock rows are
     * set.
     */
    public void applyState(ConditionGroup group) {
        summary.setValue(group.getName());

        final List<ParcelableEntry> entries = group.getItems();
        for (int i = 0; i < entries.size(); i++) {
            ParcelableEntry parcelableEntry = entries.get(i);
            String cond = parcelableEntry.getEntry().getCurrency();

            // cond was read before this line, so the last entry is still added with its old
            // currency, but the stored entry object itself is cleared.
            if (i == entries.size() - 1) {
                parcelableEntry.getEntry().setCurrency("");
            }

            conditionList.addCondition(parcelableEntry, cond);
        }

        flagRow.setValue(group.isEnabled());

        // A non-null description means the group has an expiry: the toggle turns on and the
        // description is parsed as the expiry value.
        if (group.getDescription() != null) {
            toggleRow.setValue(true);
            expiryRow.setValue(expiryRow.parseValue(group.getDescription()));
        } else {
            toggleRow.setValue(false);
        }

        checkRow.setValue(group.isLocked());
    }
    public View getView() {
        return scrollView;
    }
    /** Until the alert is there, its fields take no input. */
    public void setReady(boolean ready) {
        for (OrderFieldBase field : this) {
            field.setEnabledState(ready);
        }
    }
    public void setAccount(Account account) {
        accountSelector.selectAccount(account);
    }
    public void populate(Alert alert) {
        for (OrderFieldBase field : this) {
            field.setEnabledState(true);
        }

        clearChecks();
        applyOrder(alert);
    }
    /**
     * Sets frozen, marks every row valid and then sets enabled or locked state on a fixed set of
     * rows.
     */
    public void freeze() {
        frozen = true;

        for (OrderFieldBase next : this) {
            next.setValid(true);
        }

        summary.setEnabledState(true);
        accountSelector.setEnabledState(true);
        statusRow.setLocked(true);
        conditionSelector.setLocked(false);
        flagRow.setEnabledState(true);
        checkRow.setEnabledState(true);
    }

    public abstract void sendOrder(String title, String summary, boolean admin);

    public void setPanelVisible(boolean flag) {
        scrollView.setVisibility(flag ? View.VISIBLE : View.GONE);
    }
    public abstract TextView getHintView();

    public void onRowChanged(Integer position) {
    }
    public final void refreshAccounts() {
        Account account = (Account)accountSelector.getValue();
        // Uses the connection's current account when nothing, or only a placeholder, is selected.
        if (account == null || Account.isPlaceholder(account)) {
            account = ConnectionController.getInstance().getCurrentAccount();
        }
        boolean enabled = false;

        // The choice is limited to allocation accounts only in chooser mode on a form that is not
        // frozen.
        if (ConnectionController.getInstance().isPrimaryChooserMode() && !frozen) {
            enabled = true;
        }

        if (enabled) {
            accountSelector.setEnabledState(false);
            List<Account> allowedAccounts = AllocationDataHolder.getAllocations(20L);
            accountSelector.setItems(new ArrayList<>(allowedAccounts));

            // If the chosen object is not in the list but an entry with the same account id is,
            // that list instance is used instead; a current account with id X is swapped for list
            // entry X, so contains() and the selector see the same object.
            if (!Logger2.isEmpty(allowedAccounts) && !allowedAccounts.contains(account) && account != null) {
                for (Account candidate : allowedAccounts) {
                    if (StringUtils.equalsSafe(candidate.getAccountId(), account.getAccountId())) {
                        account = candidate;
                        break;
                    }
                }
            }

            // With still no match, it falls back to the first allowed account and logs a warning;
            // with an empty list, the account stays as chosen.
            if (!Logger2.isEmpty(allowedAccounts) && !allowedAccounts.contains(account)) {
                String message = String.format("AlertEntryDataHolder: selected account '%s' isn't allowed for Alerts, using '%s' as selected.", new Object[] { account, allowedAccounts.get(0) });
                Logger2.logWarning(message, true);
                account = allowedAccounts.get(0);
            }
        } else {
            accountSelector.setEnabledState(true);
        }

        accountSelector.selectAccount(account);
    }
    /**
     * Only hidden (unchecked) rows and the condition list take values from the alert, so checked
     * rows keep their input. updating stays raised meanwhile so rowListener does not reveal rows.
     */
    public void applyOrder(Alert alert) {
        if (alert != null) {
            updating = true;

            for (OrderFieldBase field : this) {
                if (!field.isVisible() || field == conditionList) {
                    field.applyValue(alert);
                }
            }

            updating = false;
        }

        // The panel is shown even when alert is null.
        setPanelVisible(true);
    }
    public void updateCondition(ParcelableEntry entry, String pnlValue) {
        conditionList.addCondition(entry, pnlValue);
    }
    /**
     * Being an inner class, each row is tied to a panel instance and reports to its rowListener,
     * so subclasses declared elsewhere construct it with panel.super(...). The last constructor
     * argument decides whether the cj child view is shown.
     */
    public abstract class ItemRow extends OrderEntryBaseField {

        public ItemRow(int caption, OrderEntryHost host, int small, boolean last) {
            super(host, small, ViewIds.Ob, ViewIds.y1, ViewIds.P1, rowListener);
            getTextView().setText(caption);
            View triplet = getContainer().findViewById(ViewIds.cj);
            BaseUIUtil.setVisibleOrGone(triplet, last);
        }

        public void onBoolChanged(Boolean flag) {
        }

        @Override
        public int getMaxValue() {
            return Integer.MAX_VALUE;
        }

        @Override
        public void displayValue(Object object) {
            // Values shown in these rows must be Booleans.
            onBoolChanged((Boolean)object);
        }
    }
    /**
     * This order sets each row's index for getCheckedStates and restoreState, so reordering
     * misreads checked arrays saved earlier.
     */
    public void registerItems() {
        add(summary);
        add(accountSelector);
        add(statusRow);
        add(conditionList);
        add(conditionSelector);
        add(flagRow);
        add(checkRow);
        add(toggleRow);
        add(expiryRow);
    }
    public void bindSide(Alert order, OrderFieldBase row) {
        // True when the alert's time in force is GTD; buildOrder turns toggleRow, built by
        // createFlagRow as a SideItem, back into GTD or GTC.
        row.setValue(order.getTimeInForce().equals(TimeInForce.GTD.getCode()));
    }
    public static void bindValue(Alert order, OrderFieldBase row) {
        row.setValue(order.getDisplayValue());
    }
    public void bindToggle(Alert order, OrderFieldBase row) {
        row.setValue(order.getToggle());
    }
    public void setConditionAt(int index, ParcelableEntry entry) {
        conditionList.replaceCondition(index, entry);
    }
    /**
     * With the toggle off, the expiry row gets setEnabledState(true) and shows a fixed resource
     * string in place of its value; with the toggle on, it gets false and its text is left alone.
     */
    public void updateExpiry() {
        boolean locked = !(Boolean)toggleRow.getCurrentValue();
        expiryRow.setEnabledState(locked);

        if (locked) {
            expiryRow.setDisplayText(ResourceStrings.getString(StringIds.c6));
        }
    }
    public void refreshConditions() {
        // The condition buttons are shown only while the list has no conditions.
        conditionSelector.setButtonsVisible(conditionList.getConditionCount() == 0);
        postUpdate();
    }
    /**
     * Queues refreshRunnable on the view's handler so rows update after the current event; with no
     * handler the view is not attached, and it runs synchronously.
     */
    public void postUpdate() {
        Handler handler = scrollView.getHandler();

        if (handler != null) {
            handler.post(refreshRunnable);
        } else {
            refreshRunnable.run();
        }
    }
    public abstract TextView getLabelView();
    public ConditionListAdapter createConditionList(Activity activity) {
        return new ConditionListAdapter(activity, new ArrayList<>(), activity.findViewById(ViewIds.m7), ViewIds.m7, rowListener, this);
    }
    public OrderFieldBase createFlagRow(OrderConditionsView v) {
        return new SideItem(this, StringIds.g7, v, ViewIds.Y9, false);
    }
    public abstract EditTextOrderField createSummaryRow(OrderConditionsView view);
    public OrderFieldBase createSecondRow(OrderConditionsView view) {
        return new ValueItem(this, StringIds.Oi, view, ViewIds.eg, true);
    }
    /**
     * The factory names don't match the fields: toggleRow comes from createFlagRow, flagRow from
     * createSecondRow and checkRow from createChoiceRow.
     */
    public void createViews(OrderConditionsView host, final Activity activity) {
        summary = this.createSummaryRow(host);
        accountSelector = AccountSelector.create(activity, new ArrayList<>(), (LinearLayout)host.findViewById(ViewIds.u2));
        statusRow = new OrderTextBaseItem(activity, host.findViewById(ViewIds.bk), ViewIds.bk) {
            @Override
            public void applyValue(Object order) {
                Alert ref = (Alert)order;

                // Colors are applied only when present. The text takes the first case that holds:
                // cancelled or pending cancel, then triggered, then the active flag. When none
                // holds, the text is left unchanged.
                if (ref.getTextColor() != null) {
                    getTextView().setTextColor(ColorUtils2.toColor(ref.getTextColor()));
                }

                if (ref.getBackgroundColor() != null) {
                    getTextView().setBackgroundColor(ColorUtils2.toColor(ref.getBackgroundColor()));
                }

                if (ref.getStatus() != null && (ref.getStatus().equals(OrderStatus.CANCELLED.getId()) || ref.getStatus().equals(OrderStatus.PENDING_CANCEL.getId()))) {
                    getTextView().setText(ResourceStrings.getString(StringIds.v2));

                } else if (ref.isTriggered()) {
                    getTextView().setText(ResourceStrings.getString(StringIds.Gp));

                } else if (ref.getActive() != null) {
                    getTextView().setText(ResourceStrings.getString(ref.getActive() ? StringIds.y : StringIds.qd));
                }
            }
        };

        conditionList = createConditionList(activity);
        conditionSelector = this.createConditionSelector(host);
        flagRow = createSecondRow(host);
        checkRow = createChoiceRow(host);
        toggleRow = this.createFlagRow(host);
        expiryRow = new OrderDateTimeEditor(activity, host.findViewById(ViewIds.Z9), ViewIds.j5, ViewIds.k5, ViewIds.aa, rowListener) {
            @Override
            public void onUpdate() {
                updateExpiry();
            }
        };
    }
    public OrderFieldBase createChoiceRow(OrderConditionsView v) {
        return new ToggleItem(this, StringIds.gl, v, ViewIds.ii, true);
    }
    /**
     * Must be called when the panel is discarded, to undo the account listener added in the
     * constructor.
     */
    public void unregisterListeners() {
        if (expiryRow != null) {
            expiryRow.refresh();
        }

        ConnectionController.getInstance().removeAccountListener(accountListener);
    }

    public boolean[] getCheckedStates() {
        boolean[] result = new boolean[this.size()];

        for (int i = 0; i < this.size(); i++) {
            result[i] = get(i).isVisible();
        }

        return result;
    }

    public Alert buildOrder() {
        Alert order = new Alert();
        order.setAccount((Account) accountSelector.getValue());
        order.setConditions(conditionList.getConditionData());
        String symbol = getSymbolText();
        order.setSymbol(symbol);
        order.setNormalizedSymbol(StringUtils.normalize(symbol));
        order.setExpiry(expiryRow.getExpiry());
        String message = getMessageText();

        // An empty message is sent as the literal $MESSAGE$ token.
        if (StringUtils.isEmpty(message)) {
            message = "$MESSAGE$";
        }

        order.setMessage(message);
        order.setSummary(summary.getCurrentValue());
        order.setFlag((Boolean)flagRow.getCurrentValue());
        // The check flag is true only when checkRow is both locked and on; ToggleItem locks it
        // whenever the condition list has conditions.
        order.setCheck(checkRow.isLocked() && (Boolean)checkRow.getCurrentValue());
        // The expiry is set either way; only the time in force code follows the toggle.
        order.setTimeInForce(((Boolean)toggleRow.getCurrentValue() ? TimeInForce.GTD : TimeInForce.GTC).getCode());
        order.setAllowModify(false);
        order.setNote("");
        order.setSubmitted(false);
        return order;
    }
    public List getConditions() {
        return conditionList.getConditions();
    }
}
