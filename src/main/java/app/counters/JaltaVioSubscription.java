/*
 * Runs an orders table for one contract. It builds the columns from defaults plus config-dependent
 * fields and owns the table model, subscribing and unsubscribing it along with itself. On each
 * subscribe it points the model at the current account. The inner table model creates a
 * FilterableModel that adds child order rows, a spacer and a clarification group row, and removes
 * them again. Two cancel listeners send cancel results to tableState and selectionState, and host
 * binding casts the host to OrdersFragment.
 */
package app.counters;

import account.Account;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.ActivityHost;
import atws.activity.jaltavio.OrdersFragment;
import atws.activity.orders.OrderRowUtils;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.AppConfig;

import app.clarification.ClarificationCache;

import control.ConnectionController;

import crypto.ContractClarificationOrigin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.marketdata.MarketDataField;

import model2.ColumnModelBase;

import app.contracts.ConidExchange;
import app.contracts.ContractDetailsOpener;

import app.orders.FilterableModel;
import app.orders.FilteredOrderList;
import app.orders.NormalizedKey;

import orders.LiveOrderStatusFilterFlagType;
import orders.OrderListener;
import orders.OrderRecord3;
import orders.OrderSubscriptionMessage;

import app.jaltavio.table.GroupRow;
import app.jaltavio.table.OrderRow;
import app.jaltavio.table.OrdersTableModel;
import app.jaltavio.table.SpacerRow;

import text.StringUtils;

import utils.ListUtils;
import utils.Logger2;

public class JaltaVioSubscription extends BaseOrdersSubscription {

    public final OrdersTableModel tableModel;
    public final TableState tableState = new TableState();
    public final OrderListener cancelProcessor;
    public final OrderListener cancelAndCloseProcessor;
    public final SelectionState selectionState = new SelectionState();

    public Intent intent = null;

    public boolean isChildOrderAllowed() {
        // This returns false here, so addExtraRows never builds child rows for this class.
        return false;
    }

    public JaltaVioSubscription(ConidExchange conidEx, BaseSubscription.SubscriptionKey key) {
        super(key);
        cancelProcessor = new CancelOrderProcessor();
        cancelAndCloseProcessor = new CancelOrderProcessor(true);
        // AppConfig is read only at this point, so the columns are fixed for the life of the
        // model, and the rows start unsorted.
        tableModel = new JaltaVioTableModel(conidEx, buildColumnList(), FilteredOrderList.SORT_NONE);
    }

    public static List buildColumnList() {
        // The defaults are copied because Arrays.asList is fixed-size, and calling add on it would
        // throw.
        ArrayList<Integer> res = new ArrayList<>(defaultColumnIds);
        // Optional fields go after the defaults, with the roll field first and then the company
        // name field.
        if (AppConfig.instance.isFutureRoll()) {
            res.add(MarketDataField.FIELD_49);
        }
        if (AppConfig.instance.isShowCompanyName()) {
            res.add(MarketDataField.FIELD_17);
        }
        return res;
    }

    public static final List defaultColumnIds = Arrays.asList(
            MarketDataField.FIELD_0_ALIAS,
            MarketDataField.FIELD_14,
            MarketDataField.FIELD_15,
            MarketDataField.FIELD_16,
            MarketDataField.FIELD_19,
            MarketDataField.FIELD_48,
            MarketDataField.FIELD_51,
            MarketDataField.FIELD_4,
            MarketDataField.FIELD_6,
            MarketDataField.FIELD_18,
            MarketDataField.FIELD_46,
            MarketDataField.FIELD_470,
            MarketDataField.FIELD_471,
            MarketDataField.FIELD_478,
            MarketDataField.FIELD_565
    );

    @Override
    public void subscribe() {
        super.subscribe();
        tableModel.subscribe();
        // The account is set after both subscriptions are active, so every subscribe shows the
        // account that is current at that moment.
        updateAccount(ConnectionController.getInstance().getCurrentAccount());
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        tableModel.unsubscribe();
    }

    /** The table shows the orders of the account (the current one when subscribing). */
    public void updateAccount(Account account) {
        tableModel.setAccount(account);
    }

    public void changeConidEx(ConidExchange conidEx) {
        logger().log(".changeConidEx new ConidEx = " + conidEx);
        tableModel.setModel(conidEx);
        // The model is switched before the refresh so that the refresh loads the new contract.
        refreshSubscription();
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public OrdersTableModel getTableModel() {
        return tableModel;
    }

    public OrderListener getCancelAndCloseProcessor() {
        return cancelAndCloseProcessor;
    }

    public OrderListener getCancelProcessor() {
        return cancelProcessor;
    }

    @Override
    public void cleanup(ActivityHost host) {
        // The table model is destroyed before the base cleanup runs.
        tableModel.destroy();
        super.cleanup(host);
    }

    @Override
    public boolean setFilter(NormalizedKey filter, boolean force) {
        logger().log("setFilter " + filter);
        // Returns true only when StringUtils.areEqual finds the old and new filters different;
        // force is not read here.
        if (!StringUtils.areEqual(getFilter(), filter)) {
            // This calls the one-argument setter, which stores the filter without comparing.
            setFilter(filter);
            return true;
        }
        return false;
    }

    @Override
    public void unbindHost(ActivityHost host) {
        ((OrdersFragment)host).unbindTable();
    }

    @Override
    public void bindHost(ActivityHost host) {
        ((OrdersFragment)host).bindTable();
    }

    public void showOrderDialog(OrderRecord3 record) {
        FragmentActivity activity = (FragmentActivity)activity();
        // Nothing opens when there is no activity or it is finishing.
        if (activity != null && !activity.isFinishing()) {
            new ContractDetailsOpener().openContractDetailsInternal(
                    new ContextActionsRequest(),
                    activity, record.getConid(), record.getSecType(),
                    null, false, false);
        }
    }

    public class JaltaVioTableModel extends OrdersTableModel {

        public JaltaVioTableModel(ConidExchange conidEx, List columns, int sortBy) {
            super(conidEx, columns, sortBy);
        }

        @Override
        public FilterableModel createModel(ConidExchange conidEx, List snapshot, int sortBy) {
            // A non-null conidEx sets the flag that the filter matches that contract.
            final boolean filterMatchesConidEx = conidEx != null;
            return new FilterableModel(this, this, conidEx, getRefreshId(),
                    snapshot, sortBy, getCacheKey(), getFilterKey(), false, LiveOrderStatusFilterFlagType.getBySharedPref(), filterMatchesConidEx, null) {

                private GroupRow groupRow;
                private final SpacerRow placeholderRow = new SpacerRow();
                private final List addedChildRows = new ArrayList();

                @Override
                public boolean isEditable() {
                    return false;
                }

                void setRowVisible(boolean visible) {
                    // The group row is looked up in the current rows. While it is absent, for
                    // example after removeExtraRows, the index is -1 and the callback does
                    // nothing.
                    final int index = JaltaVioTableModel.this.getRows().indexOf(groupRow);
                    if (index != -1) {
                        if (visible) {
                            JaltaVioTableModel.this.expandRow(index);
                        } else {
                            JaltaVioTableModel.this.collapseRow(index);
                        }
                    }
                }

                // Adds child order rows, a trailing spacer row and a clarification group row before the regular update
                @Override
                public void addExtraRows(List models, boolean force) {
                    // Child rows are built once and rebuilt only when forced or after
                    // removeExtraRows has cleared the list.
                    if (JaltaVioSubscription.this.isChildOrderAllowed() && (addedChildRows.isEmpty() || force)) {
                        addedChildRows.addAll(OrderRowUtils.buildOcoGroupRows(models));
                        models.addAll(addedChildRows);
                    }

                    // The spacer is added only to a non-empty list, so an empty table gets no
                    // spacer row.
                    if (ConnectionController.getInstance().getSubscriptionManager().isSpacerEnabled() && !models.isEmpty()) {
                        models.add(placeholderRow);
                    }
                    // This excludes the spacer and any row without a symbol; child orders never
                    // count, because hasContractSymbol rejects them.
                    final List l2 = ListUtils.filter(models, row -> row != placeholderRow && hasContractSymbol((ColumnModelBase) row));
                    final OrderRow roww;
                    // Only the first remaining row's symbol is checked. For example, rows [child,
                    // A, spacer] leave [A], so a group row for A's symbol is added if
                    // clarification allows it.
                    if (Logger2.hasElements(l2) && ClarificationCache.getInstance().isAllowed((roww = (OrderRow) l2.get(0)).getRecord().getSymbol(), ContractClarificationOrigin.POSITION)) {
                        // Kept in groupRow so removeExtraRows can take the same instance out.
                        models.add(groupRow = new GroupRow(roww.getRecord().getSymbol(), this::setRowVisible));
                    }

                    // The base handling runs after all the injected rows are in place.
                    super.addExtraRows(models, force);
                }

                @Override
                public void removeExtraRows(List models) {
                    // Strips every row this model injected before the base removal. The child list
                    // is cleared so the next addExtraRows rebuilds it.
                    if (groupRow != null) {
                        // groupRow is not reset here, and removing a row that is already gone
                        // changes nothing.
                        models.remove(groupRow);
                    }
                    models.remove(placeholderRow);
                    models.removeAll(addedChildRows);
                    addedChildRows.clear();
                    super.removeExtraRows(models);
                }

                private boolean hasContractSymbol(ColumnModelBase m) {
                    final OrderRow row = (OrderRow)m;
                    if (row.isChildOrder()) {
                        return false;
                    } else {
                        return StringUtils.isNotEmpty(row.getRecord().getSymbol());
                    }
                }
            };
        }

        @Override
        public String getModelName() {
            return "JaltaVioTableModel";
        }

        @Override
        public void onError(String titleKey) {
            // Model errors are shown through the shared table state.
            JaltaVioSubscription.this.tableState.showError(titleKey);
        }

        @Override
        public long getRefreshId() {
            // The constant's bits are ORed onto the base refresh id, so this model's id always has
            // those bits set.
            return super.getRefreshId() | 0x803908L;
        }
    }

    public final class CancelOrderProcessor implements OrderListener {

        /**
         * This is true for cancelAndCloseProcessor and false for cancelProcessor.
         */
        public final boolean silent;

        public CancelOrderProcessor() {
            this(false);
        }

        public CancelOrderProcessor(boolean silentSuccess) {
            this.silent = silentSuccess;
        }

        @Override
        public void onOrderUpdate(OrderSubscriptionMessage msg) {
            // The secondary key is read as the order id, and the primary key is only logged, as
            // the failure list.
            String orderId = msg.getSecondaryKey();
            if (logger().extLogEnabled()) {
                logger().debug("CancelOrderProcessor.requestCancelOrder OK: " + orderId + ", failureList=" + msg.getPrimaryKey());
            }
            // A non-empty id goes to tableState.showError. An empty id resets the selection only
            // when silent, and otherwise does nothing.
            if (StringUtils.isNotEmpty(orderId)) {
                tableState.showError(orderId);
            } else if (silent) {
                selectionState.reset();
            }
        }

        @Override
        public void onRejected(String reason) {
            // The rejection reason is both logged and shown to the user.
            logger().err("CancelOrderProcessor.fail Order cancel failed: " + reason);
            tableState.showError(reason);
        }
    }
}
