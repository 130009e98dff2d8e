package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.contract.select.ContractSelectedParcelable;
import app.jaltavio.table.OrderRow;
import app.jaltavio.table.OrdersTableBase;
import app.contracts.SecType;
import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import app.navigation.NavigationHub;
import app.recent.RecentVisitedHelper;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.orders.OrderStatus;
import atws.shared.recurringinvestment.RecurringInvestment;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.ui.table.ModelTableAdapter;
import atws.shared.util.BaseUIUtil;
import atws.ui.table.TableListFragment;
import contracts.QuotePersistentItem;
import control.MktDataAvailability;
import control.Record;

import records.RecordUpdatable;
import options.CompactOrdersAdapter;
import orders.OrderFields;
import orders.OrderPresets;
import orders.OrderRecord3;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderTypeToken;
import text.Logger;
import text.StringUtils;

/**
 * Base of the order entry screens (regular and impact). It reads the order's start data from the
 * arguments (the extras of the intent that getStartIntent builds), holds the contract record and
 * the data holder of the order's fields, keeps the list of the order's child orders, and asks
 * before leaving a screen with unsaved changes.
 */
public abstract class BaseOrderEditFragment<S extends AbstractOrderEditor, H extends BaseOrderEntryDataHolder>
        extends TableListFragment<S> implements ContactOrdersListener, RecordUpdatable {

    public static final String CONTRACT = "atws.contractdetails.data";
    public static final String ORDER_ID = "atws.act.order.orderId";
    public static final String SIDE = "atws.act.contractdetails.orderSide";
    public static final String SIZE = "atws.act.contractdetails.orderSize";
    public static final String CLOSE = "atws.act.contractdetails.orderClose";
    public static final String CLOSE_SIDE = "atws.act.contractdetails.orderCloseSide";
    public static final String ORIGIN = "atws.act.contractdetails.orderOrigin";
    public static final String ACCOUNT = "atws.act.order.account";
    public static final String ORDER_DATA = "atws.act.order.orderData";
    public static final String DOMINANT_PRICE = "atws.act.order.dominant_price";
    public static final String INITIAL_DOMINANT_PRICE = "atws.act.order.initial_dominant_price";
    public static final String OCA_GROUP_ID = "atws.act.order.oca_group_id";
    public static final String OCA_CHILD_ORDER_ID = "atws.act.order.oca_child_order_id";
    public static final String OVERNIGHT = "atws.act.order.overnight_trading_enable_or_disable";
    public static final String EDIT_STATE = "atws.act.order.edit_state";
    public static final String SAME_RECORD = "atws.activity.orders.sameRecord";
    public static final String PARTITION_ID = "atws.act.order.partitionId";
    public static final String COMBO_CONIDEX = "atws.act.order.comboConidEx";
    public static final String ORDER_TYPE = "atws.act.order.orderType";

    public static final int DIALOG_EXIT = 201;
    public static final int DIALOG_OCA_REMOVE = 203;
    public static final int DIALOG_CONDITIONS_REMOVE = 207;
    public static final int DIALOG_ACCOUNT_NOT_SELECTED = 208;

    protected final Logger m_logger = logger();
    protected Intent m_intentData;
    protected ContractSelectedParcelable m_contract;
    protected Record m_record;
    protected char m_side;
    protected Boolean m_closePosition;
    protected Boolean m_closeSide;
    protected double m_predefinedSize;
    protected String m_comboConidex;
    protected OrderTypeToken m_initialOrderType;
    protected Double m_initialDominantPrice;
    protected Long m_localOrderId;
    protected String m_partitionId;
    protected OrderDataParcelable m_ocaSavedOrderData;
    protected View m_placeHolder;
    protected BaseOrderEntryDataHolder m_dataHolder;
    protected final FullSearch m_fullSearch = new FullSearch();

    private Long m_orderId;
    private Intent m_restartIntent;
    private CompactOrdersAdapter m_ordersAdapter;
    private View m_ordersLabel;
    private Runnable m_exitDialogAction;
    private Runnable m_pendingNavigation;
    private Record m_snapshotRecord;
    private boolean m_recordListening;
    private final EUCostsDownloadManagerMediator m_downloadMediator = new EUCostsDownloadManagerMediator();

    /** The intent that opens an existing order for editing. */
    public static Intent getStartIntent(Context context, OrderRecord3 order, Boolean sameRecord, Double price) {
        Intent intent = new Intent(context, NavigationHub.getLaunchIntents().orderEditActivity());
        intent.putExtra(ORDER_ID, order.getOrderId());
        if (order.getSide() != null) {
            intent.putExtra(SIDE, order.getSide().charValue());
        }
        intent.putExtra(ACCOUNT, order.getOrCacheAccount());
        if (order.getConidExchange() != null) {
            intent.putExtra(CONTRACT, new ContractSelectedParcelable(new QuotePersistentItem(order.getConidExchange())));
        }
        if (sameRecord != null) {
            intent.putExtra(SAME_RECORD, sameRecord.booleanValue());
        }
        if (price != null) {
            intent.putExtra(DOMINANT_PRICE, price.doubleValue());
        }
        return intent;
    }

    /** The intent that opens a new order for the contract on the given side. */
    public static Intent getStartIntent(Context context, Boolean sameRecord, Double price, ContractSelectedParcelable contract, char side,
                                        Double size, String origin, String account) {
        Intent intent = new Intent(context, NavigationHub.getLaunchIntents().orderEditActivity());
        intent.putExtra(CONTRACT, contract);
        intent.putExtra(SIDE, side);
        if (sameRecord != null) {
            intent.putExtra(SAME_RECORD, sameRecord.booleanValue());
        }
        if (price != null) {
            intent.putExtra(INITIAL_DOMINANT_PRICE, price.doubleValue());
        }
        if (size != null) {
            intent.putExtra(SIZE, size.doubleValue());
        }
        if (origin != null) {
            intent.putExtra(ORIGIN, origin);
        }
        if (account != null) {
            intent.putExtra(ACCOUNT, account);
        }
        return intent;
    }

    /** An order is done when it is filled or cancelled. */
    public static boolean isOrderDone(OrderFields order) {
        return order != null && OrderStatus.Companion.doneOrCancelled(order.getStatus());
    }

    public abstract OrderEntryState orderEditState();

    public abstract void initOrderEditState(Bundle savedInstanceState);

    public abstract void processOrderRules(OrderRulesResponse rules, char side);

    public abstract void processIbalgoParameters();

    public abstract void processIbalgoConfig();

    public abstract void onOrderSubmitted(Long orderId, String message);

    public abstract void onOrderDone(String orderStatus);

    public abstract void transmitOrder();

    public abstract void checkButtons();

    public abstract void resetSliders();

    public abstract void childNavigation(boolean start);

    public abstract AlertDialog createOvernightTradingSwitchDialog(Bundle args);

    public abstract void addOvernightTradingAdIfNeeded(View rootView, OrderRulesResponse rules);

    public abstract void hideOvernightTradingAd();

    public abstract void updateRecurringInvestmentAds(Record record);

    public abstract FragmentActivity activity();

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        Bundle args = getArguments();
        FragmentActivity activity = getActivity();
        m_intentData = args != null ? new Intent().putExtras(args) : activity != null ? activity.getIntent() : null;
        m_restartIntent = activity != null && activity.getIntent() != null ? new Intent(activity.getIntent()) : null;
        if (m_intentData != null) {
            m_contract = m_intentData.getParcelableExtra(CONTRACT);
            m_side = m_intentData.getCharExtra(SIDE, '\0');
            long orderId = m_intentData.getLongExtra(ORDER_ID, Long.MIN_VALUE);
            m_orderId = orderId == Long.MIN_VALUE ? null : orderId;
            m_closePosition = m_intentData.hasExtra(CLOSE) ? m_intentData.getBooleanExtra(CLOSE, false) : null;
            m_closeSide = m_intentData.hasExtra(CLOSE_SIDE) ? m_intentData.getBooleanExtra(CLOSE_SIDE, false) : null;
            m_predefinedSize = m_intentData.getDoubleExtra(SIZE, 0);
            m_comboConidex = m_intentData.getStringExtra(COMBO_CONIDEX);
            String orderType = m_intentData.getStringExtra(ORDER_TYPE);
            m_initialOrderType = orderType != null ? OrderTypeToken.findByCode(orderType) : null;
            m_initialDominantPrice = m_intentData.hasExtra(INITIAL_DOMINANT_PRICE) ? m_intentData.getDoubleExtra(INITIAL_DOMINANT_PRICE, 0) : null;
            long localId = m_intentData.getLongExtra(OCA_CHILD_ORDER_ID, Long.MIN_VALUE);
            m_localOrderId = localId == Long.MIN_VALUE ? null : localId;
            m_partitionId = m_intentData.getStringExtra(PARTITION_ID);
            m_ocaSavedOrderData = m_intentData.getParcelableExtra(ORDER_DATA);
        }
        initOrderEditState(savedInstanceState);
        m_record = m_contract != null ? findRecord(m_contract) : null;
    }

    /** The record of the contract; the regular screen takes the parcelable's own. */
    public Record findRecord(ContractSelectedParcelable contract) {
        return contract.toRecord();
    }

    /** Finds the common views; the screens call it right after inflating their layout. */
    public void onBaseCreateViewGuarded(View rootView, Bundle savedInstanceState) {
        m_placeHolder = rootView.findViewById(R.id.place_holder);
        m_ordersLabel = rootView.findViewById(R.id.orders_label);
    }

    public void onBaseSaveInstanceGuarded(Bundle outState) {
        if (m_orderId != null) {
            outState.putLong(ORDER_ID, m_orderId);
        }
    }

    /** The saved state of the screen, or the current one when nothing was saved. */
    public OrderEntryState restoreOrderEditState(Bundle savedInstanceState) {
        OrderEntryState saved = savedInstanceState != null ? savedInstanceState.getParcelable(EDIT_STATE) : null;
        return saved != null ? saved : orderEditState();
    }

    /** Keeps the dirty flags of the order's fields in the saved order data. */
    public void saveOrderDataDirtyFlags() {
        H holder = dataHolder();
        if (holder != null) {
            m_ocaSavedOrderData = holder.toParcelable(OrderDataParcelable.ParcelableContext.SAVE_STATE);
            restartIntent().putExtra(ORDER_DATA, m_ocaSavedOrderData);
        }
    }

    public OrderDataParcelable getOrderData(OrderDataParcelable.ParcelableContext context) {
        H holder = dataHolder();
        return holder != null ? holder.toParcelable(context) : null;
    }

    @SuppressWarnings("unchecked")
    public H dataHolder() {
        return (H) m_dataHolder;
    }

    /** Takes the holder of the order's fields and sets it up for a new or an edited order. */
    public void setAndInitDataHolder(H dataHolder) {
        m_dataHolder = dataHolder;
        if (isEditMode()) {
            initWithOrderEditMode();
        } else {
            initWithNewOrderMode();
            if (m_side == 'B' || m_side == 'S') {
                initWithOrderSide(m_side);
            }
        }
    }

    public void initWithNewOrderMode() {
        m_logger.log(".initWithNewOrderMode " + getNameForLog(), true);
    }

    public void initWithOrderSide(char side) {
        m_side = side;
        H holder = dataHolder();
        if (holder != null) {
            holder.setSide(side);
        }
    }

    public void initWithOrderEditMode() {
        m_logger.log(".initWithOrderEditMode " + getNameForLog() + " orderId=" + m_orderId, true);
    }

    /** Hook: the screens apply order data saved before a restart. */
    public void updateFromSavedState(OrderDataParcelable orderData) {
    }

    /** Hook: the screens apply their defaults once the rules of the given type arrived. */
    /**
     * Lays the screen's default data over the rules just applied: the fields of the subscription's order, which the
     * rules' processing builds for a new order from the presets (OrderSubscriptionLogic2.processOrderRules).
     */
    public void updateFromDefaultData(OrderRulesType type) {
        S subscription = getSubscription();
        H holder = dataHolder();
        if (subscription != null && holder != null && subscription.getOrder() != null) {
            holder.setOrder(subscription.getOrder());
        }
    }

    public String getNameForLog() {
        return getClass().getSimpleName();
    }

    /** The market data fields that the order entry shows for the contract. */
    public IntFlags createFlagHolders() {
        return new IntFlags(MarketDataField.LAST_PRICE, MarketDataField.BID_PRICE, MarketDataField.ASK_PRICE,
                MarketDataField.CHANGE, MarketDataField.CHANGE_PERCENT);
    }

    public Record record() {
        return m_record;
    }

    public char side() {
        return m_side;
    }

    public Long orderId() {
        return m_orderId;
    }

    public void orderId(Long orderId) {
        m_orderId = orderId;
    }

    public boolean isEditMode() {
        return m_orderId != null;
    }

    public boolean isOrderEditModeWithRecord() {
        return isEditMode() && m_record != null;
    }

    public boolean isClosePosition() {
        return m_closePosition != null && m_closePosition;
    }

    public boolean isCloseSide() {
        return m_closeSide != null && m_closeSide;
    }

    public String orderOrigin() {
        return m_intentData != null ? m_intentData.getStringExtra(ORIGIN) : null;
    }

    public QuotePersistentItem contractDetails() {
        return m_contract != null ? m_contract.getQuoteItem() : null;
    }

    public boolean isBag() {
        return m_record != null && "BAG".equals(m_record.secType());
    }

    public boolean isDataDelayed() {
        return m_record != null && MktDataAvailability.isDelayedOrFrozen(m_record.marketDataAvailability());
    }

    /** Market data that comes as virtual snapshots only (no stream for this user). */
    public boolean isIncompleteWithVdr() {
        return m_record != null && MktDataAvailability.isVirtual(m_record.marketDataAvailability());
    }

    /** A child of an OCA group opened from its parent's screen: it is saved there, not sent. */
    public boolean isOCASecondaryOrder() {
        return m_intentData != null && m_intentData.hasExtra(OCA_GROUP_ID);
    }

    public boolean isOCASecondaryOrderEdit() {
        return isOCASecondaryOrder() && m_localOrderId != null;
    }

    public boolean isOvernight() {
        return m_intentData != null && m_intentData.getBooleanExtra(OVERNIGHT, false);
    }

    public boolean allowOvernightTradingSwitch() {
        return !isEditMode() && !isOCASecondaryOrder();
    }

    /** Reopens the screen with the other trading session; the change goes on the restart intent. */
    public void switchOvernightTrading(boolean overnight) {
        restartIntent().putExtra(OVERNIGHT, overnight);
        restartActivityWithRestartIntent();
    }

    public void switchToOvernightTrading() {
        switchOvernightTrading(true);
    }

    public void hideAndSuppressOvernightTradingAd() {
        hideOvernightTradingAd();
    }

    public Intent restartIntent() {
        if (m_restartIntent == null) {
            m_restartIntent = new Intent();
        }
        return m_restartIntent;
    }

    public void restartActivityWithRestartIntent() {
        Activity activity = getActivityIfSafe();
        if (activity != null) {
            Intent intent = new Intent(restartIntent());
            activity.finish();
            activity.startActivity(intent);
        }
    }

    /** Data updates of the record go to updateFromRecordImpl while listening. */
    public void setRecordListener(boolean listen) {
        m_recordListening = listen;
        if (listen && m_record != null) {
            updateFromRecordImpl(m_record);
        }
    }

    /**
     * The record's data updates, taken while listening, on the UI thread: the order supplier hands them on from the
     * connection's thread, where the rows' views can't be touched.
     */
    @Override
    public void updateFromRecord(Record record) {
        BaseUIUtil.runOnUiThread(() -> {
            if (m_recordListening) {
                updateFromRecordImpl(record);
            }
        });
    }

    public void updateFromRecordImpl(Record record) {
        m_record = record;
        updateRecurringInvestmentAds(record);
    }

    /** A snapshot of the record is kept once the data comes as snapshots. */
    public void setSnapshotListenerIfNeeded() {
        if (m_snapshotRecord == null && m_record != null && isSnapshotRecordEligible()) {
            m_snapshotRecord = m_record;
        }
    }

    public boolean isSnapshotRecordEligible() {
        return isIncompleteWithVdr();
    }

    public Record getSnapshotRecord() {
        return m_snapshotRecord;
    }

    public Record getRecordOrSnapshot() {
        return m_snapshotRecord != null ? m_snapshotRecord : m_record;
    }

    /** Takes the snapshots of the record (the preview's data) while listening. */
    public RecordUpdatable snapshotListenable() {
        return record -> {
            if (m_recordListening && record != null) {
                m_snapshotRecord = record;
            }
        };
    }

    /** The contract goes to the recently visited contracts. */
    public void updateRecentlyVisited(Record record) {
        Context context = getContext();
        if (context != null && record != null && m_contract != null && m_contract.getContract() != null) {
            RecentVisitedHelper.recordVisit(context, m_contract.getContract(), SecType.fromCode(record.secType()));
        }
    }

    /** Recurring investment is offered on a new order when the contract and the account allow it. */
    public boolean showRecurringInvestmentAds(Record record) {
        return record != null && !isEditMode() && record.isRecurringEligible()
                && RecurringInvestmentManager.getInstance().isCurrentAccountEligible();
    }

    /** Opens the contract's active recurring investment, or a new one for the selected account. */
    public void openRecurringInvestments() {
        FragmentActivity activity = getActivityIfSafe();
        if (activity == null || m_record == null) {
            return;
        }
        int conid = Integer.parseInt(m_record.conid());
        RecurringInvestment investment = RecurringInvestmentManager.getInstance().getNearestActiveInvestment(conid);
        if (investment != null) {
            RecurringInvestmentManager.sendRecurringInvestmentRequest(activity, investment.getRecurringInvestmentId(), investment.getAccountId());
        } else {
            RecurringInvestmentManager.sendConIdRequestForSelectedAccount(activity, conid);
        }
    }

    public void showPresetsErrorMessageIfNeeded(OrderPresets presets) {
        if (presets != null && StringUtils.isNotEmpty(presets.getError())) {
            Toast.makeText(getActivity(), presets.getError(), Toast.LENGTH_LONG).show();
        }
    }

    public void showAccountNotSelectedDialog() {
        showDialog(DIALOG_ACCOUNT_NOT_SELECTED);
    }

    public void showOcaRemoveDialog() {
        showDialog(DIALOG_OCA_REMOVE);
    }

    public void showOrderConditionsRemoveDialog() {
        showDialog(DIALOG_CONDITIONS_REMOVE);
    }

    public void requestSecondaryRules(OrderRulesType type, boolean force) {
        S subscription = getSubscription();
        H holder = dataHolder();
        if (subscription != null && subscription.logic != null && holder != null) {
            subscription.logic.requestSecondaryRules(type, holder.buildRequestJson(type, false));
        }
    }

    public void requestOrderPreviewWithIbkrEuCostReport() {
        S subscription = getSubscription();
        if (subscription != null) {
            subscription.requestOrderPreviewWithIbkrEuCostReport();
        }
    }

    public EUCostsDownloadManagerMediator downloadManagerMediator() {
        return m_downloadMediator;
    }

    /** When the order is done the screen shows it as such. */
    public void checkOrderIsDone() {
        S subscription = getSubscription();
        if (subscription != null && isOrderDone(subscription.getOrder())) {
            onOrderDone(String.valueOf(subscription.getOrder().getStatus()));
        }
    }

    /** Takes the fields of the edited order as the screen's order again; a done order shows as such. */
    public void updateMainOrderFromOrderData() {
        S subscription = getSubscription();
        H holder = dataHolder();
        if (subscription != null && holder != null && subscription.getOrder() != null) {
            holder.setOrder(subscription.getOrder());
            checkOrderIsDone();
        }
    }

    /** The action to run when the user confirms leaving the screen; null: leave without asking. */
    public void updateExitDialogAction(Runnable action) {
        m_exitDialogAction = action;
    }

    /** Leaves the screen (the back key): finishes the activity, after asking when changes would be lost. */
    public void navigateAway() {
        navigateAway(() -> {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        });
    }

    /** Leaves the screen through the given navigation, after asking when changes would be lost. */
    public void navigateAway(Runnable navigation) {
        if (m_exitDialogAction == null) {
            navigation.run();
        } else {
            m_pendingNavigation = navigation;
            showDialog(DIALOG_EXIT);
        }
    }

    /** Runs the navigation that waited for the exit dialog. */
    public void onExitConfirmed() {
        Runnable navigation = m_pendingNavigation;
        m_pendingNavigation = null;
        if (m_exitDialogAction != null) {
            m_exitDialogAction.run();
        }
        if (navigation != null) {
            navigation.run();
        }
    }

    public DialogInterface.OnDismissListener dialogDismissListener() {
        return dialog -> m_pendingNavigation = null;
    }

    public Dialog onCreateDialog(int id, Bundle bundle, Activity activity) {
        H holder = dataHolder();
        switch (id) {
            case DIALOG_EXIT:
                return new AlertDialog.Builder(activity).setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_GO_BACK)
                        .setPositiveButton(R.string.YES, (d, w) -> onExitConfirmed()).setNegativeButton(R.string.NO, null)
                        .setOnDismissListener(dialogDismissListener()).create();
            case DIALOG_OCA_REMOVE:
                return new AlertDialog.Builder(activity).setMessage(R.string.DISCARD_OCA_ORDER)
                        .setPositiveButton(R.string.YES, (d, w) -> holder.getSectionController().clearStagedOrders())
                        .setNegativeButton(R.string.NO, null).create();
            case DIALOG_CONDITIONS_REMOVE:
                return new AlertDialog.Builder(activity).setTitle(R.string.DISCARD_ORDER_CONDITION)
                        .setMessage(R.string.DISCARDED_CONDITIONS_WILL_BE_LOST)
                        .setPositiveButton(R.string.YES, (d, w) -> holder.getConditionsController().clear())
                        .setNegativeButton(R.string.NO, null).create();
            case DIALOG_ACCOUNT_NOT_SELECTED:
                return new AlertDialog.Builder(activity).setMessage(R.string.CLOSE_POSITIONS_PLEASE_SELECT_ACCOUNT_WARNING)
                        .setPositiveButton(R.string.OK, null).create();
            default:
                return null;
        }
    }

    /** Raises the bottom panel above the button when the screen is too short to show both. */
    public void setupToIncreaseOeHeight(View panel, View button) {
        if (panel != null && button != null) {
            panel.setMinimumHeight(button.getHeight() + bottomPanelExtraPadding());
        }
    }

    public int bottomPanelExtraPadding() {
        return 0;
    }

    @Override
    public ModelTableAdapter adapter() {
        return m_ordersAdapter;
    }

    public void initOrders() {
        if (m_ordersLabel == null) {
            m_ordersLabel = findViewById(R.id.orders_label);
        }
    }

    public boolean hasChildOrders() {
        return m_ordersAdapter != null && m_ordersAdapter.getCount() > 0;
    }

    /** Only the first call creates the adapter and binds it; later calls keep it. */
    public void initOrdersList(OrdersTableBase ot) {
        if (m_ordersAdapter == null) {
            m_ordersAdapter = new CompactOrdersAdapter(getActivity(), ot, this);
            ot.attachAdapter(m_ordersAdapter);
            ListView list = getList();
            if (list != null) {
                list.setAdapter(m_ordersAdapter);
                list.setOnItemClickListener(m_ordersListItemClick);
            }
            m_ordersAdapter.notifyDataSetChanged();
            bindTable();
        }
    }

    @Override
    public void updateContactOrders() {
        updateOrdersTableHeight();
    }

    public void updateOrdersTableHeight() {
        BaseUIUtil.updateTableHeight(m_ordersAdapter, getList(), true);
        BaseUIUtil.setVisibleOrGone(m_ordersLabel, hasChildOrders());
    }

    private final AdapterView.OnItemClickListener m_ordersListItemClick = (parent, view, position, id) -> {
        OrderRow row = (OrderRow) m_ordersAdapter.getItem(position);
        OrderRecord3 order = row.getOrderRecord();
        if (OrderEntryUtils.canCancelOrder(order.orderStatus())) {
            openOrderEditActivity(order, null);
        }
    };

    public void openOrderEditActivity(OrderRecord3 order, Double price) {
        roRwSwitchLogic().startActivity(getStartIntent(getActivity(), order, Boolean.TRUE, price));
    }

    /** The new order search that leaves this screen; the query is set before it runs. */
    public class FullSearch implements Runnable {
        private String m_query;

        public void query(String query) {
            m_query = query;
        }

        @Override
        public void run() {
            Activity activity = getActivityIfSafe();
            if (activity != null) {
                char side = m_side == 'S' ? 'S' : 'B';
                activity.startActivity(atws.shared.util.SearchLauncher.newOrderEditIntent(activity, side, m_query, true));
            }
        }
    }

    /**
     * Tells the order's cost report download (the EU costs document) which label to show and what
     * to run when it is tapped, for the editors that show it.
     */
    public static class EUCostsDownloadManagerMediator {
        private CharSequence m_text;
        private int m_textColor;
        private View.OnClickListener m_listener;

        public CharSequence getText() {
            return m_text;
        }

        public void setText(CharSequence text) {
            m_text = text;
        }

        public void setTextColor(int color) {
            m_textColor = color;
        }

        public int getTextColor() {
            return m_textColor;
        }

        public void setOnClickListener(View.OnClickListener listener) {
            m_listener = listener;
        }

        public void onClick(View view) {
            if (m_listener != null) {
                m_listener.onClick(view);
            }
        }
    }
}
