/*
 * Shows the live orders held by the subscription's table model in a list, and turns taps,
 * context-menu picks and config-menu actions into order screens or cancel requests. A single
 * cancel goes through several steps. The context menu stores an intent on the subscription. Then
 * either the OCA warning or dialog 12 confirms, cancelOrder reads and clears that intent, and an
 * RO/RW upgrade request carries the order id and account. The upgrade dispatch then sends the
 * cancel at once or first asks for a manual cancel time. Cancel-all first passes a policy dialog
 * (31 when scoped to a contract, 134 otherwise) and may also ask for a manual time. State shared
 * across these steps is the subscription's intent, m_pendingCancelOrder (saved with instance
 * state) and the three dialog tags used to reattach listeners after recreation.
 */
package atws.activity.jaltavio;

import account.Account;
import account.AllocationDataHolder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.activity.base.BaseActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.futuredelivery.DeliveryIntentActivity;
import atws.activity.orders.OrderRowUtils;
import atws.app.R;
import atws.impact.app.eventtrader.EventTraderOrderBottomSheetDialog;
import atws.impact.transactionhistory.UnsupportedOrderBottomSheetFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.ManualCancelTimeDialog;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.orders.OrderStatus;
import atws.shared.orderstrades.OrdersTradesUtils;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.ModelTableAdapter;
import atws.shared.util.BaseUIUtil;
import atws.ui.table.TableListFragment;

import control.AllowedFeatures;
import control.ConnectionController;

import dialogs.ConfirmDialogParams;

import app.counters.JaltaVioSubscription;

import app.orders.FilterableModel;
import app.orders.FilteredOrderList;
import app.orders.NormalizedKey;

import app.jaltavio.table.OrderRow;
import app.jaltavio.table.OrdersListAdapter;
import app.jaltavio.table.OrdersTableModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.resources2.ResourceStrings;

import app.contracts.ConidExchange;
import app.contracts.SecType;

import orders.OrderRecord3;
import orders.OrderSubscriptionMessage;
import orders.OrdersStatusFilter;

import text.StringUtils;

import utils.dialog.TwsDialogFragment;
import utils.Logger2;

/**
 * Live orders table: rows come from the JaltaVioSubscription's table model, and the config menu
 * offers cancel-all, column management and the pending-only toggle.
 */
public class OrdersFragment extends TableListFragment<JaltaVioSubscription> implements ConfigMenuHost {
    /**
     * The OCA warning dialog is shown under this tag. The same string is the fragment-result key
     * that onViewCreatedGuarded listens on, so the two uses must stay equal.
     */
    public static final String OCA_CANCEL_WARNING_DIALOG_FRAGMENT_TAG = "OCA_CANCEL_WARNING_DIALOG_FRAGMENT_TAG";

    /**
     * Each manual-cancel-time dialog is shown under its own tag. onViewCreatedGuarded finds it
     * again by that tag after recreation, so each tag has to map to one kind of cancel action.
     */
    private static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTime";
    private static final String MANUAL_CANCEL_ALL_TIME_TAG = "manualCancelAllTime";
    private static final String MANUAL_CANCEL_ALL_ORDER_TIME_TAG = "manualCancelAllOrderTime";
    /**
     * Bundle key for m_pendingCancelOrder. It is written only while a single-order manual cancel
     * dialog is pending.
     */
    private static final String PENDING_CANCEL_ORDER = "pendingCancelOrder";
    /**
     * Always written as true on save. Nothing in this class reads it back.
     */
    private static final String ACTIVITY_STORED = "ACTIVITY_STORED";
    private static final String SYMBOL_FILTER = "SYMBOL_FILTER";
    /**
     * Keys shared by the bundle that cancelOrder builds and the intent extras that
     * dispatchRoRwUpgrade reads back, so both sides must use these constants.
     */
    public static final String ORDER_ID = "order_id";
    public static final String ACCOUNT_ALLOCATION_ID = "account_allocation_id";

    private OrdersListAdapter m_adapter;
    /**
     * Id of the order waiting for a manual cancel time. It is set when that dialog opens and
     * cleared once the cancel is sent. It is null when no such dialog is pending.
     */
    private Long m_pendingCancelOrder;
    /**
     * Set from outside through columnsChanged. It is consumed on the next resume, which
     * resubscribes once.
     */
    private boolean m_columnsChanged;

    @Override
    public ModelTableAdapter adapter() {
        return m_adapter;
    }

    /**
     * Creates the subscription first if it does not exist yet, so this never reads from a missing
     * subscription.
     */
    public NormalizedKey filter() {
        return getOrCreateSubscription().getFilter();
    }

    /**
     * A missing or empty conidExchange argument builds the subscription with null in place of a
     * ConidExchange. A non-empty one scopes it to that contract.
     */
    @Override
    public JaltaVioSubscription createSubscription(BaseSubscription.SubscriptionKey tag, Object... params) {
        Bundle arguments = getArguments();
        String conidEx = null;
        if (arguments != null) {
            conidEx = arguments.getString("atws.activity.conidExchange");
        }

        return StringUtils.isNotEmpty(conidEx) ? new JaltaVioSubscription(new ConidExchange(conidEx), tag) : new JaltaVioSubscription(null, tag);
    }

    /**
     * Delegates to the subscription and returns whatever setFilter reports. The force flag is
     * passed through unchanged.
     */
    public boolean filter(NormalizedKey filter, boolean force) {
        JaltaVioSubscription s = getOrCreateSubscription();
        return s.setFilter(filter, force);
    }

    /**
     * Runs after policy dialog 134 is accepted. If any account holding a cancellable row supports
     * manual cancel, the time dialog is shown first. Otherwise cancel-all is sent at once with no
     * explicit expire time. An empty account set also goes straight to the cancel.
     */
    private final Runnable m_cancelAllCallback = () -> {
        final Set<Account> accounts = getAllOrdersAccountList();

        if (!accounts.isEmpty() && hasManualOrderCancelTimeAccount(accounts)) {
            showManualCancelAllOrderTimeDialog();
        } else {
            cancelAllOrderInt(null);
        }
    };

    /**
     * Opens the column chooser for a result from the hosting activity, using the shared orders
     * column layout.
     */
    public void onColumnsConfigure() {
        final ColumnLayout cl = TableLayoutRegistry.getOrdersLayout();
        WebAppColumnsChooserActivity.startActivityForResult(requireActivity(), cl);
    }

    public OrdersFragment() {
    }

    /**
     * The order id is stored before the dialog opens, so that onSaveInstanceGuarded can save it if
     * the fragment is recreated while the dialog is visible.
     */
    private void showManualCancelTimeDialog(final Long pendingCancelOrder) {
        final ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        m_pendingCancelOrder = pendingCancelOrder;
        setCancelTimeDialogListener(dialog, createManualCancelRunnable(dialog, pendingCancelOrder));
        dialog.show(getChildFragmentManager(), MANUAL_CANCEL_TIME_TAG);
    }

    private void showManualCancelAllTimeDialog() {
        final ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        setCancelTimeDialogListener(dialog, createManualCancelAllRunnable(dialog));
        dialog.show(getChildFragmentManager(), MANUAL_CANCEL_ALL_TIME_TAG);
    }

    private void showManualCancelAllOrderTimeDialog() {
        final ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        setCancelTimeDialogListener(dialog, createManualCancelAllOrderRunnable(dialog));
        dialog.show(getChildFragmentManager(), MANUAL_CANCEL_ALL_ORDER_TIME_TAG);
    }

    /**
     * Wires the action as the dialog's only callback (the other two are null) and then sets its
     * initial arguments. Both new and restored dialogs pass through here.
     */
    private void setCancelTimeDialogListener(final ManualCancelTimeDialog dialog, final Runnable action) {
        dialog.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(action, null, null));
        dialog.setInitialArguments();
    }

    /**
     * The chosen time is read when the action runs, not when the runnable is built, so the user's
     * final input is what gets sent. The pending order is cleared after the cancel.
     */
    private Runnable createManualCancelRunnable(final ManualCancelTimeDialog dialog,
                                                final Long pendingCancelOrder) {
        return () -> {
            cancelOrderInt(pendingCancelOrder, dialog.getValuesInMilliSeconds());
            m_pendingCancelOrder = null;
        };
    }

    /**
     * Same pattern as the single-order runnable, but for the contract-scoped cancel-all that goes
     * through dialog 31.
     */
    private Runnable createManualCancelAllRunnable(final ManualCancelTimeDialog dialog) {
        return () -> cancelAllInt(dialog.getValuesInMilliSeconds());
    }

    /**
     * Used by the account-wide cancel-all path that goes through dialog 134.
     */
    private Runnable createManualCancelAllOrderRunnable(final ManualCancelTimeDialog dialog) {
        return () -> cancelAllOrderInt(dialog.getValuesInMilliSeconds());
    }

    /**
     * Public, so a subclass can supply its own adapter over the same model.
     */
    public OrdersListAdapter createAdapter(final OrdersTableModel model) {
        return new OrdersListAdapter(this, model);
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with a null parent, so the returned view carries no layout params from
        // container.
        return inflater.inflate(R.layout.live_orders_adv, null);
    }

    @Override
    public void onViewCreatedGuarded(View view, final Bundle savedInstanceState) {
        // The table's own header wrapper is hidden whenever this layout has one.
        final View headerView = findViewById(R.id.table_header_wrapper);
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }

        OrdersTableModel model = getOrCreateSubscription().getTableModel();
        ListView list = getList();
        // The adapter is built and attached to the model before the list receives it, so the
        // list's first draw already sees model updates.
        m_adapter = createAdapter(model);
        model.attachAdapter(m_adapter);

        list.setNestedScrollingEnabled(true);
        list.setAdapter(m_adapter);

        list.setOnItemClickListener(m_listItemClick);
        BaseUIUtil.attachEmptyView(view, list, m_adapter);
        // Applies the show-all or pending-only status filter from the saved config without
        // refiltering. Data is refreshed later in onResumeGuarded.
        onShowAllSwitch(false);
        registerForContextMenu(list);

        // Widens the empty-list text to the full screen width when that view exists.
        final View tv = view.findViewById(R.id.empty_list_view_text);
        if (tv != null) {
            tv.getLayoutParams().width = BaseUIUtil.getScreenWidth(getActivity());
        }

        // re-attach listeners to manual cancel time dialogs restored by the fragment manager
        final ManualCancelTimeDialog cancelDialog = (ManualCancelTimeDialog) getChildFragmentManager().findFragmentByTag(MANUAL_CANCEL_TIME_TAG);
        // The pending id is restored only when both the dialog and saved state exist.
        // Bundle.getLong yields 0 if the key was never written.
        if (cancelDialog != null && savedInstanceState != null) {
            final long pendingCancelOrderId = savedInstanceState.getLong(PENDING_CANCEL_ORDER);
            m_pendingCancelOrder = pendingCancelOrderId;
            setCancelTimeDialogListener(cancelDialog, createManualCancelRunnable(cancelDialog, pendingCancelOrderId));
        }

        // The cancel-all dialogs need no extra state, so their listeners are rebuilt whenever the
        // fragment manager restored them.
        final ManualCancelTimeDialog manualCancelAllDialog = (ManualCancelTimeDialog) getChildFragmentManager().findFragmentByTag(MANUAL_CANCEL_ALL_TIME_TAG);
        if (manualCancelAllDialog != null) {
            setCancelTimeDialogListener(manualCancelAllDialog, createManualCancelAllRunnable(manualCancelAllDialog));
        }

        final ManualCancelTimeDialog allOrderDialog = (ManualCancelTimeDialog) getChildFragmentManager().findFragmentByTag(MANUAL_CANCEL_ALL_ORDER_TIME_TAG);
        if (allOrderDialog != null) {
            setCancelTimeDialogListener(allOrderDialog, createManualCancelAllOrderRunnable(allOrderDialog));
        }

        // Only a result code of 1 from the OCA warning proceeds to cancelOrder. Any other result
        // leaves the stored intent in place.
        getChildFragmentManager().setFragmentResultListener(OrdersFragment.OCA_CANCEL_WARNING_DIALOG_FRAGMENT_TAG, this, (s, b) -> {
            int resultCode = b.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE");
            if (resultCode == 1) {
                cancelOrder();
            }
        });
    }

    @Override
    public void onResumeGuarded() {
        // The field list is the subscription's base columns plus the adapter's extra fields. For
        // example, a base of 3 ids and 2 adapter ids gives 5 ids. They replace the presenter's ids
        // before the base resume runs.
        List<Integer> addOrderIds = new ArrayList<>(JaltaVioSubscription.buildColumnList());
        List<Integer> addFlags = new ArrayList<>();

        final List<Integer> inc = m_adapter.subscriptionFields().fields();
        if (!Logger2.isNullOrEmpty(inc)) {
            addOrderIds.addAll(inc);
        }
        final List<Integer> incFlags = m_adapter.subscriptionFields().flags();
        if (!Logger2.isNullOrEmpty(incFlags)) {
            addFlags.addAll(incFlags);
        }

        // This cast, like the others on getPresenter, relies on the presenter being a
        // FilteredOrderList.
        FilteredOrderList m = (FilteredOrderList) getOrCreateSubscription().getTableModel().getPresenter();
        m.replaceOrderIds(addOrderIds);
        m.addStatusFlags(addFlags);

        super.onResumeGuarded();

        // The flag is cleared before resubscribing, so a column change causes exactly one
        // resubscribe.
        if (m_columnsChanged) {
            m_columnsChanged = false;
            getOrCreateSubscription().resubscribe();
        }
        m_adapter.refreshTable();
    }

    public void changeConidEx(ConidExchange conidEx) {
        JaltaVioSubscription s = getOrCreateSubscription();
        s.changeConidEx(conidEx);
    }

    public void columnsChanged(boolean b) {
        m_columnsChanged = b;
    }

    /**
     * ALL applies only when the fragment is not scoped to a contract and the config says show all.
     * With a conidExchange argument the filter is always NONE, whatever the setting. Pass refresh
     * as true to refilter at once.
     */
    public void onShowAllSwitch(boolean refresh) {
        final FilterableModel model = (FilterableModel) getOrCreateSubscription().getTableModel().getPresenter();
        model.setStatusFilter(!isSearchByConIdEx() && AppConfig.INSTANCE.isShowAllOrders()
                ? OrdersStatusFilter.ALL : OrdersStatusFilter.NONE);

        if (refresh) {
            model.refilter();
        }
    }

    /**
     * Uses the subscription's filter key as the text filter. A null filter passes null, and the
     * list is refiltered either way. Nothing happens without a presenter except a log line.
     */
    public void onFilter() {
        JaltaVioSubscription s = getOrCreateSubscription();
        FilteredOrderList m = (FilteredOrderList) s.getTableModel().getPresenter();
        if (m != null) {
            NormalizedKey filter = s.getFilter();
            m.setTextFilter(filter != null ? filter.getKey() : null);
            m.refilter();
        } else {
            logger().err(".onFilter can't filter. Logic component was not found");
        }
    }

    private String symbol() {
        final Bundle extras = getArguments();
        return extras != null ? extras.getString("atws.activity.symbol") : null;
    }

    /**
     * The symbol is saved only when the arguments hold a non-empty one. The pending order id is
     * saved only while it is non-null, which keeps it in step with the restore check in
     * onViewCreatedGuarded.
     */
    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        final String symbol = symbol();
        if (StringUtils.isNotEmpty(symbol)) {
            outState.putString(SYMBOL_FILTER, symbol);
        }
        outState.putBoolean(ACTIVITY_STORED, true);
        final Long cancelOrderId = m_pendingCancelOrder;
        if (cancelOrderId != null) {
            outState.putLong(PENDING_CANCEL_ORDER, cancelOrderId);
        }

        super.onSaveInstanceGuarded(outState);
    }

    /**
     * The click position is checked against the current adapter size, because rows can change
     * between the touch and the callback. Separator rows are ignored.
     */
    private final AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView adapterView, View view, int position, long id) {
            if (m_adapter.getCount() > position) {
                OrderRow row = (OrderRow) m_adapter.getItem(position);
                if (!row.isSeparator()) {
                    onItemClickInternal(view, row);
                }
            } else {
                logger().err(".m_listItemClick.onItemClick Adapter size changed since click event");
            }
        }
    };

    /**
     * Orders without conidExch, or a host that is not a BaseActivity, only produce a toast.
     * Cancellable orders are routed in order: impact event trading goes to its sheet, impact
     * non-fund/non-crypto goes to the unsupported sheet, delivery intent goes to its activity, and
     * anything else goes to order edit. The impact checks come first, so those orders never reach
     * edit. Orders that cannot be cancelled open the subscription's order dialog.
     */
    public void onItemClickInternal(View view, OrderRow row) {
        OrderRecord3 order = row.getOrderRecord();
        String rowConId = order != null ? order.conidExch() : null;
        FragmentActivity activity = getActivity();
        if (rowConId == null || !(activity instanceof BaseActivity)) {
            logger().err(".m_listItemClick.onItemClick Click on order without conidExch: " + row.getOrderRecord() + " activity: " + activity);
            Toast.makeText(activity, ResourceStrings.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
        } else if (OrderEntryUtils.canCancelOrder(order.getStatus())) {
            SecType secType = SecType.fromCode(order.secType());
            if (AllowedFeatures.isImpactBuild() && order.isEventTrading()) {
                EventTraderOrderBottomSheetDialog.newInstance(order)
                        .show(getParentFragmentManager());
            } else if (AllowedFeatures.isImpactBuild() && !SecType.isInFundOrCryptoSet(secType)) {
                UnsupportedOrderBottomSheetFragment.newInstance(order)
                        .show(getParentFragmentManager());
            } else if (order.hasDeliveryIntent()) {
                Bundle b = new Bundle();
                b.putString("atws.activity.conidExchange", order.conidExch());
                Intent intent = BaseUIUtil.createIntentWithExtras(getContext(), DeliveryIntentActivity.class, b);
                roRwSwitchLogic().startActivityLater(intent);
            } else {
                Intent intent = BaseOrderEditFragment.getStartIntent(activity, order, null, null);
                roRwSwitchLogic().startActivityLater(intent);
            }
        } else {
            getSubscription().showOrderDialog(order);
        }
    }

    /**
     * Collects the distinct accounts of rows whose status still allows cancellation. Rows whose
     * account cannot be found are skipped, so the set can be empty even when cancellable rows
     * exist.
     */
    private Set<Account> getAllOrdersAccountList() {
        Set<Account> accounts = new HashSet<>();
        for (OrderRow row : m_adapter.rows()) {
            OrderRecord3 ord = row != null ? row.getOrderRecord() : null;
            if (ord != null && OrderStatus.cancellationAllowed(ord.getStatus())) {
                final Account a = account.AllocationDataHolder.findAccount(row.account());
                if (a != null) {
                    accounts.add(a);
                }
            }
        }
        return accounts;
    }

    /**
     * Returns the list's selected item, or null and logs when the list view is absent.
     */
    private Object getSelectedOrder() {
        final ListView list = (ListView) findViewById(R.id.live_orders_list);
        if (list != null) {
            return list.getSelectedItem();
        }
        logger().err("OrdersFragment.OrdersFragment can't find orders list");
        return null;
    }

    /**
     * The position is bounds-checked against the adapter rows, so a stale index simply yields no
     * cancel item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) info;
        super.onCreateContextMenu(menu, v, info);
        final int index = adapterMenuInfo.position;
        OrderRecord3 order = null;
        OrderRow row = null;
        List<OrderRow> orders = m_adapter.rows();
        int size = orders.size();
        if (size > index) {
            row = orders.get(index);
        }
        order = row != null ? row.getOrderRecord() : null;
        // Show the cancel item only for orders that can still be cancelled
        if (order != null && OrderStatus.cancellationAllowed(order.getStatus())) {
            MenuItem item = menu.add(0, 0, 0, ResourceStrings.getString(R.string.CANCEL_ORDER));
            final Intent intent = new Intent();
            intent.putExtra("atws.act.order.orderId", row.orderId());
            intent.putExtra("atws.act.order.account", row.account());
            item.setIntent(intent);
        }
    }

    /**
     * The item is matched by its title text, not its id, so the title must equal the CANCEL_ORDER
     * string used in onCreateContextMenu. The click is consumed even when the activity is gone.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (StringUtils.areEqual(item.getTitle(), ResourceStrings.getString(R.string.CANCEL_ORDER))) {
            Activity activity = getActivity();
            if (activity == null) {
                return true;
            }
            boolean showOcaWarning = false;
            Intent cancelOrderIntent = item.getIntent();
            if (cancelOrderIntent != null) {
                // The OCA check runs only with a valid order id and stored orders. It asks whether
                // the chosen order has an active OCO peer among all stored orders.
                long cancelOrderId = cancelOrderIntent.getLongExtra("atws.act.order.orderId", -1);
                if (cancelOrderId != -1) {
                    FilteredOrderList m = (FilteredOrderList) getOrCreateSubscription().tableModel.getPresenter();
                    Map<Long, OrderRecord3> list = m.getStorage().getOrders();
                    if (list != null && allowOcaWarningDialog()) {
                        showOcaWarning = OrderRowUtils.hasActiveOcoPeer(new ArrayList<>(list.values()), list.get(cancelOrderId));
                    }
                }
            }
            // The intent is stored before either confirmation opens, because cancelOrder reads it
            // back from the subscription.
            getOrCreateSubscription().setIntent(item.getIntent());
            if (showOcaWarning) {
                FragmentManager fragmentManager = getChildFragmentManager();
                Fragment existingDialogFragment = fragmentManager.findFragmentByTag(OCA_CANCEL_WARNING_DIALOG_FRAGMENT_TAG);
                // Skips showing the warning if one with this tag already exists, for example after
                // a quick double selection.
                if (existingDialogFragment == null) {
                    TwsDialogFragment dialogFragment = TwsDialogFragment.newInstance(ConfirmDialogParams.ocaCancelWarning(), null);
                    dialogFragment.show(fragmentManager, OCA_CANCEL_WARNING_DIALOG_FRAGMENT_TAG);
                }
            } else {
                // Goes through the activity's managed dialog with id 12, which onCreateDialog
                // builds.
                activity.showDialog(12);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Public and non-final, so a subclass can turn the OCA warning off. Here it always allows it.
     */
    public boolean allowOcaWarningDialog() {
        return true;
    }

    /**
     * Takes and clears the stored intent, so a repeated confirmation finds nothing to cancel. If
     * the order is no longer in the filtered list, a toast is shown. Otherwise the order id and
     * account go into an RO/RW upgrade request, which ends in dispatchRoRwUpgrade.
     */
    private void cancelOrder() {
        JaltaVioSubscription s = getSubscription();
        if (s == null) {
            return;
        }
        Intent intent = s.getIntent();
        s.setIntent(null);
        Long orderId = null;
        Bundle b = null;
        if (intent != null) {
            b = intent.getExtras();
            if (b != null) {
                orderId = b.getLong("atws.act.order.orderId");
            }
        }
        if (orderId != null) {
            FilteredOrderList filteredModel = (FilteredOrderList) s.getTableModel().getPresenter();
            if (filteredModel == null || filteredModel.indexOf(orderId) < 0) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.ORDER_NEEDS_TO_BE_CANCELLED_NOT_FOUND, Toast.LENGTH_SHORT).show();
                }
            } else {
                String alloc = b.getString("atws.act.order.account");
                Bundle bundle = new Bundle();
                bundle.putLong(ORDER_ID, orderId);
                bundle.putString(ACCOUNT_ALLOCATION_ID, alloc);
                roRwSwitchLogic().requestRoRwUpgrade(bundle);
            }
        }
    }

    /**
     * Adds a red, non-selectable action. When tapped, it does nothing without a presenter and
     * shows a toast when nothing is cancellable. A contract-scoped list with a model opens dialog
     * 31; any other list opens dialog 134.
     */
    public void addCancelAllOrdersConfigItem(List<PageConfigContext> configItems) {
        PageConfigContext context = new PageConfigContext(ResourceStrings.getString(R.string.CANCEL_ALL_ORDERS), PageConfigContext.PageConfigType.ACTION,
                () -> {
                    OrdersTableModel model = getOrCreateSubscription().getTableModel();
                    FilterableModel logic = (FilterableModel) model.getPresenter();
                    if (logic == null) {
                        return;
                    }
                    if (logic.hasCancellableOrders()) {
                        if (isSearchByConIdEx() && model.getModel() != null) {
                            roRwSwitchLogic().showDialogLater(31);
                        } else {
                            roRwSwitchLogic().showDialogLater(134);
                        }
                    } else {
                        Context ctx = getContext();
                        if (ctx != null) {
                            Toast.makeText(ctx, ResourceStrings.getString(R.string.NO_LIVE_ORDERS_TO_CANCEL), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, null, "CancelAllOrders", R.drawable.ic_cancel_red);
                context.setSelectable(false);
                context.setTextColorAttr(R.attr.fg_red_100);
        context.setIconColorAttr(R.attr.fg_red_100);
                configItems.add(context);
    }

    /**
     * Sends nothing without a current account. Otherwise the message carries the account code, -1L
     * as the order id and no model, and is handled by the subscription's cancel processor.
     */
    private void cancelAllOrderInt(Long explicitExpireTime) {
        Account acct = ConnectionController.getInstance().getCurrentAccount();
        if (acct != null) {
            OrderSubscriptionMessage msg = OrderSubscriptionMessage.create(acct.accountCode(), -1L, null, explicitExpireTime);
            ConnectionController.getInstance().sendOrderCancel(msg, getOrCreateSubscription().getCancelProcessor());
        }
    }


    /**
     * Unlike the variant above, this passes the adapter's orders model and no order id, and uses
     * the cancel-and-close processor.
     */
    private void cancelAllInt(Long explicitExpireTime) {
        Account acct = ConnectionController.getInstance().getCurrentAccount();
        if (acct != null) {
            OrderSubscriptionMessage msg = OrderSubscriptionMessage.create(acct.accountCode(), null, m_adapter.getOrdersModel().getModel(), explicitExpireTime);
            ConnectionController.getInstance().sendOrderCancel(msg, getOrCreateSubscription().getCancelAndCloseProcessor());
        }
    }

    /**
     * Only the order id and optional expire time are set. The account code is null, and the reply
     * goes to the cancel processor.
     */
    private void cancelOrderInt(Long orderId, Long explicitExpireTime) {
        OrderSubscriptionMessage msg = OrderSubscriptionMessage.create(null, orderId, null, explicitExpireTime);
        ConnectionController.getInstance().sendOrderCancel(msg, getOrCreateSubscription().getCancelProcessor());
    }

    /**
     * Returns true at the first account that supports manual cancel. An empty collection returns
     * false.
     */
    private boolean hasManualOrderCancelTimeAccount(Collection<Account> allOrdersAccountList) {
        for (Account as : allOrdersAccountList) {
            if (Account.supportsManualCancel(as)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public String loggerName() {
        return "OrdersFragment";
    }

    /**
     * A contract-scoped list offers only cancel-all and manage columns. Otherwise cancel-all is
     * left out when the arguments carry local search text. It is followed by columns, a separator,
     * and a pending-only checkbox that is checked when the current status filter is not show-all.
     */
    @Override
    public List<PageConfigContext> configItemsList() {
        final List<PageConfigContext> ret = new ArrayList<>();
        if (isSearchByConIdEx()) {
            addCancelAllOrdersConfigItem(ret);
            ret.add(new PageConfigContext(ResourceStrings.getString(R.string.MANAGE_COLUMNS), PageConfigContext.PageConfigType.ACTION, this::onColumnsConfigure, null, "Columns"));
            return ret;
        }

        if (!OrdersTradesUtils.hasLocalSearchText(getArguments())) {
            addCancelAllOrdersConfigItem(ret);
        }

        ret.add(new PageConfigContext(ResourceStrings.getString(R.string.MANAGE_COLUMNS), PageConfigContext.PageConfigType.ACTION, this::onColumnsConfigure, null, "Columns"));
        ret.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        boolean isShowAll = OrdersStatusFilter.showAll(((FilteredOrderList) getOrCreateSubscription().getTableModel().getPresenter()).getStatusFilter());
        ret.add(new PageConfigContext(
                ResourceStrings.getString(R.string.ONLY_SHOW_PENDING),
                PageConfigContext.PageConfigType.CHECK_BOX,
                this::onOrdersTypeToggle,
                !isShowAll,
                "OnlyShowPending"));

        return ret;
    }

    /**
     * True when the arguments carry a conidExchange. This drives the filter, the config items and
     * the choice of cancel-all dialog.
     */
    public boolean isSearchByConIdEx() {
        Bundle b = getArguments();
        return OrdersTradesUtils.hasConidExchange(b);
    }

    /**
     * Flips the persisted show-all setting, then reapplies the status filter and refilters at
     * once.
     */
    public void onOrdersTypeToggle() {
        AppConfig config = AppConfig.INSTANCE;
        config.setShowAllOrders(!config.isShowAllOrders());
        onShowAllSwitch(true);
    }

    /**
     * Whatever the base logic does not handle here is treated as an order cancel.
     */
    @Override
    public RoRwSwitchLogic2 createRoRwSwitchLogic() {
        return new RoRwSwitchLogic2(this) {
            @Override
            public String getLogTag() {
                return "OrdersFragment.RoRwSwitchLogic";
            }

            @Override
            public boolean dispatchRoRwUpgrade(Activity activity, Intent intent) {
                if (super.dispatchRoRwUpgrade(activity, intent)) {
                    return true;
                }
                // A missing order id reads as Long.MIN_VALUE. If the allocation's account supports
                // manual cancel, the time dialog is shown first. Otherwise the cancel is sent at
                // once. The method always reports the upgrade as handled.
                Long orderId = intent.getLongExtra(OrdersFragment.ORDER_ID, Long.MIN_VALUE);
                String alloc = intent.getStringExtra(OrdersFragment.ACCOUNT_ALLOCATION_ID);
                if (Account.supportsManualCancel(AllocationDataHolder.findAccount(alloc))) {
                    showManualCancelTimeDialog(orderId);
                } else {
                    cancelOrderInt(orderId, null);
                }
                return true;
            }
        };
    }

    /**
     * Dialog 31 confirms the contract-scoped cancel-all, which sends the adapter's model, with a
     * manual time dialog when any account needs one.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        if (id == 31) {
            return BaseUIUtil.createPolicyDialog(() -> {
                final Set<Account> accounts = getAllOrdersAccountList();
                if (!accounts.isEmpty() && hasManualOrderCancelTimeAccount(accounts)) {
                    showManualCancelAllTimeDialog();
                } else {
                    cancelAllInt(null);
                }
            }, activity);
        } else if (id == 134) {
            // Dialog 134 reuses m_cancelAllCallback for the account-wide cancel.
            return BaseUIUtil.createPolicyDialog(m_cancelAllCallback, activity);
        } else if (id == 12) {
            // Yes runs cancelOrder. No clears the stored intent so no cancel can fire later, and
            // removes managed dialog 12 so it is rebuilt on next use.
            return BaseUIUtil.createDialog(
                    activity,
                    ResourceStrings.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                    R.string.YES,
                    R.string.NO,
                    () -> cancelOrder(),
                    () -> {
                        JaltaVioSubscription s = getSubscription();
                        if (s != null) {
                            s.setIntent(null);
                        }
                        activity.removeDialog(12);
                    });
        }
        return super.onCreateDialog(id, args, activity);
    }
}
