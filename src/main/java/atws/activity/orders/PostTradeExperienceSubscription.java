/*
 * Backs the post-trade screen shown for a contract after an order. It keeps three data feeds:
 * market data listeners for the underlying record and for each leg, a filtered orders table model
 * that feeds the chart, and, when an OCA group id was passed in, an order list request whose
 * results become PostTradeRow entries. Those rows and their originator labels are published as a
 * PostTradeState through summaryData, and refreshData carries a separate RefreshTrigger prompt.
 * The constructor builds everything and loads the underlying record. onResume subscribes each feed
 * and onPause undoes the same steps, while onPreResult and onResult bind the hosting fragment to
 * the order submitter and the chart subscription.
 */
package atws.activity.orders;

import android.os.Bundle;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import app.alerts2.AlertUtils;
import app.contract.select.ContractSelectedParcelable;
import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import app.orders.FilterableModel;
import app.orders.list.OrderData;
import app.orders.list.OrderListManager;
import app.orders.list.OrderListRequestParams;
import app.jaltavio.table.OrdersTableModel;
import app.resources2.ResourceStrings;
import app.tagging.FieldTags;

import atws.activity.base.ActivityHost;
import atws.activity.orders.posttrade.OrderSummaryData;
import atws.activity.orders.posttrade.PostTradeRow;
import atws.activity.orders.posttrade.PostTradeState;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.SubscriptionDelegate;
import atws.shared.activity.orders.BaseOrderActivity;
import atws.shared.activity.orders.OrderEntryHost;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.chart.ChartStudyUtil;
import atws.shared.chart.ChartTraderModel;
import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;
import control.ListenableSource;
import control.MktDataChangesSet;
import control.Record;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kotlin.Pair;

import messages.BaseRequest;

import app.contracts.SecType;

import orders.OrderFields;
import orders.OrderRulesResponse;
import orders.OrdersStatusFilter;

import utils.ObjectFilter;

public class PostTradeExperienceSubscription extends BaseOrderActivity implements OrderListManager.OrderListListener {
   /**
    * Fields asked for on the underlying record; updates are forwarded to the fragment by
    * underlyingListener.
    */
   public static final IntFlags UNDERLYING_FIELDS =
            new IntFlags(MarketDataField.SYMBOL, MarketDataField.COMPANY_NAME, MarketDataField.LAST_PRICE, MarketDataField.MARK_PRICE);

   /**
    * Legs only need their last price.
    */
   public static final IntFlags LEG_FIELDS =
            new IntFlags(MarketDataField.LAST_PRICE);

    /**
     * Returned by getSourceFlags as the field set for the main record.
     */
    public static final IntFlags ALL_FIELDS =
            new IntFlags(MarketDataField.SYMBOL, MarketDataField.COMPANY_NAME, MarketDataField.CONTRACT_DESCRIPTION,
                    MarketDataField.BID_PRICE, MarketDataField.ASK_PRICE, MarketDataField.LAST_PRICE, MarketDataField.CHANGE,
                    MarketDataField.CHANGE_PERCENT, MarketDataField.BID_SIZE, MarketDataField.ASK_SIZE, MarketDataField.VOLUME,
                    MarketDataField.HIGH_PRICE, MarketDataField.MARKET_DATA_STATE, MarketDataField.LOW_PRICE,
                    MarketDataField.UNDERLYING_SYMBOL, MarketDataField.CLOSE_PRICE, MarketDataField.OPEN_PRICE);

    /**
     * Columns requested by the orders table model.
     */
    public static final IntFlags ORDER_FIELDS =
            new IntFlags(MarketDataField.SYMBOL, MarketDataField.COMPANY_NAME, MarketDataField.BID_PRICE,
                    MarketDataField.ASK_PRICE, MarketDataField.LAST_PRICE, MarketDataField.CHANGE,
                    MarketDataField.CHANGE_PERCENT, MarketDataField.MARKET_DATA_STATE);


    /**
     * Keeps only requests for the current contract; the rule is in the anonymous class built in
     * the constructor.
     */
    public final ObjectFilter orderFilter;
    public final String ocaGroupId;
    public final String account;

    public final OrderListManager orderStatusRequester;
    /**
     * Keyed by order id. Being linked maps, they keep the order in which updateOrderRows inserts,
     * which is the sorted order on a full rebuild.
     */
    public final Map orderRows;
    public final Map orderLabels;

    /**
     * Holds a PostTradeState from the constructor on; getSummary fails if the value ever becomes
     * null.
     */
    public final MutableLiveData summaryData;
    /**
     * Null means no refresh prompt is shown, and a RefreshTrigger instance means one is.
     */
    public MutableLiveData refreshData;

    /**
     * Set by cancelRefresh; once true, showRefreshTrigger never posts another prompt.
     */
    public boolean detailsDismissed = false;
    public boolean showChart;

    public AlertUtils.MtaAlertController mtaAlertController;

    public final ListenableSource underlyingListener;
    public final ListenableSource legListener;

    public OrderEntryHost orderFragment;

    public final AtomicBoolean loadingFlag;

    public final OrdersTableModel ordersTableModel;

    public final SecType securityType;
    public Record underlyingRecord;

    /**
     * Scheduled by setShowChart; kept in a field so a pending run can be removed before it is
     * scheduled again.
     */
    public Runnable refreshTask = this::showRefreshTrigger;

    /**
     * Posts a trigger only when the show-more-details setting is on, no trigger is pending and the
     * prompt was not dismissed.
     */
    private void showRefreshTrigger() {
        if (AppConfig.INSTANCE.isPostTradeShowMoreDetails() && refreshData.getValue() == null && !detailsDismissed) {
            refreshData.setValue(new RefreshTrigger());
        }
    }

    /**
     * Orders feed the chart only when the chart supports the record and the screen is not tracking
     * an OCA group.
     */
    public boolean shouldRequestOrders() {
        return ChartTraderModel.supportsChart(getRecord()) && !getSummary().hasOcaGroup();
    }



    public PostTradeExperienceSubscription(BaseSubscription.SubscriptionKey key, Bundle extras) {
        super(key, extras);

        orderStatusRequester = new OrderListManager("post_trade", this);
        orderRows = new java.util.LinkedHashMap();
        orderLabels = new java.util.LinkedHashMap();

        // Both listeners hand each update to post and forward it only if the current fragment is a
        // PostTradeExperienceFragment whose activity is still available, so updates arriving after
        // the screen is gone are dropped.
        underlyingListener = new ListenableSource() {
            @Override
            public void onRecordUpdated(final Record record, final MktDataChangesSet cs) {
                post(() -> onUnderlyingUpdated(record, cs));
            }

            private void onUnderlyingUpdated(Record record, MktDataChangesSet changeSet) {
                final ActivityHost fragment = getFragment();
                if (fragment instanceof PostTradeExperienceFragment && fragment.getActivityIfSafe() != null) {
                    ((PostTradeExperienceFragment) fragment).updateFromUnderlyingRecord(record, changeSet);
                }
            }

            @Override
            public IntFlags getRecordSource() {
                return UNDERLYING_FIELDS;
            }
        };

        legListener = new ListenableSource() {
            @Override
            public void onRecordUpdated(final Record record, final MktDataChangesSet changeSet) {
                post(() -> onLegUpdated(record, changeSet));
            }

            private void onLegUpdated(Record record, MktDataChangesSet changeSet) {
                final ActivityHost fragment = getFragment();
                if (fragment instanceof PostTradeExperienceFragment && fragment.getActivityIfSafe() != null) {
                    ((PostTradeExperienceFragment) fragment).updateFromLegRecord(record, changeSet);
                }
            }

            @Override
            public IntFlags getRecordSource() {
                return LEG_FIELDS;
            }
        };

        // A request passes when its contract id equals the current conid. Otherwise its real
        // contract id is compared with the current conid as a string. A request with no real id
        // falls back to the id cached for its contract id, and an id is cached only after it
        // matched. Example: current conid 42, a request with contract id 7 and real id "42" passes
        // and caches "7" to "42", so a later request with contract id 7 and no real id also
        // passes.
        orderFilter = new ObjectFilter() {
            private Map cache = new Hashtable();

            @Override
            public boolean accept(Object object) {
                return matchesRequest((BaseRequest)object);
            }

            public boolean matchesRequest(BaseRequest request) {
                Long conId = FieldTags.CONTRACT_ID.getLong(request);
                if (StringUtils.equalLongs(conId, getCurrentId(PostTradeExperienceSubscription.this))) {
                    return true;
                } else {
                    String conIdString = Long.toString(getCurrentConId(PostTradeExperienceSubscription.this));
                    String realConId = FieldTags.REAL_CONTRACT_ID.getString(request);
                    String key = conId != null ? Long.toString(conId) : null;
                    // Hashtable rejects null keys
                    if (realConId == null) {
                        realConId = key != null ? (String)cache.get(key) : null;
                    } else if (key != null && StringUtils.equalStrings(realConId, conIdString)) {
                        cache.put(key, realConId);
                    }

                    return StringUtils.equalStrings(realConId, conIdString);
                }
            }
        };
        loadingFlag = new AtomicBoolean(false);
        // The model refreshes on the current contract's conid and exchange, with the ORDER_FIELDS
        // columns.
        ordersTableModel = new OrdersTableModel(getRecord().getConidExchange(), new ArrayList(ORDER_FIELDS.getValues())) {

            @Override
            public long getRefreshId() {
                // Adds fixed flag bits to the base refresh id.
                return super.getRefreshId() | 25165824L;
            }

            @Override
            public String getFilterKey() {
                return "pt";
            }

            @Override
            public String selectNext() {
                // Text shown when the model has no orders.
                return ResourceStrings.getString(R.string.NO_ORDERS);
            }

            @Override
            public String getModelName() {
                return "PostTradeExperienceSubscription.ContractJaltaVioTableModel";
            }
        };
        // Turns on the contract filter above for orders of every status.
        FilterableModel tableModelPresenter = (FilterableModel) ordersTableModel.getPresenter();
        tableModelPresenter.setObjectFilter(orderFilter);
        tableModelPresenter.setStatusFilter(OrdersStatusFilter.ALL);
        tableModelPresenter.setFilterEnabled(true);

        // The contract extras are required; without them construction fails with
        // IllegalArgumentException.
        final ContractSelectedParcelable contractSelected = (ContractSelectedParcelable) extras.getParcelable("atws.contractdetails.data");
        if (contractSelected == null) {
            throw new IllegalArgumentException("CONTRACT_DETAILS_EXTRAS is mandatory but was not found");
        }

        // The contract's own type code wins; the underlying secType extra is used only when that
        // code is empty.
        securityType = SecType.fromCode(StringUtils.isEmpty(contractSelected.getCode()) ? extras.getString("atws.activity.underlying.secType") : contractSelected.getCode());

        ocaGroupId = extras.getString("atws.act.order.oca_group_id");
        account = extras.getString("atws.act.order.account");

        // Must be set before getSummary and shouldRequestOrders are called below. The OCA flag is
        // simply whether an OCA group id extra was passed, and both lists start empty.
        summaryData = new MutableLiveData(new PostTradeState(ocaGroupId != null, Collections.emptyList(), Collections.emptyList()));
        refreshData = new MutableLiveData(null);

        // The chart is shown from the start only without an OCA group and with the
        // show-more-details setting on.
        showChart = !getSummary().hasOcaGroup() &&
                AppConfig.INSTANCE.isPostTradeShowMoreDetails();

        ChartSubscription subscription = getChartSubscription();
        // The chart subscription may be null, in which case no orders model is attached.
        if (shouldRequestOrders() && subscription != null) {
            subscription.setOrdersModel(ordersTableModel);
        }

        // The underlying record is created and first subscribed here; onResume re-adds its listener.
        loadUnderlyingRecord(getRecord());
    }

    /**
     * Both helpers check isRefreshing first, so repeated resumes or pauses do not subscribe or
     * unsubscribe twice.
     */
    private void startTableModel() {
        if (!ordersTableModel.isRefreshing()) {
            ordersTableModel.subscribe();
        }
    }

    private void stopTableModel() {
        if (ordersTableModel.isRefreshing()) {
            ordersTableModel.unsubscribe();
        }
    }

    @Override
    public OrderFields getOrderFields() {
        // Order fields come from the submitter, built with the current rules response.
        return getSubmitter().createOrderData(getRulesResponse());
    }

    @Override
    public void onOrderRulesReceived(OrderRulesResponse orderRulesResponse) {
        // orderFragment is null between onPreResult or onPause and the next onResult, so rules
        // received then do not update the form.
        if (orderFragment != null) {
            orderFragment.updateMainOrderFromOrderData();
        }
    }

    @Override
    public void onError(String errorMsg) {
        logger().err(errorMsg);
    }

    public void observeSummary(LifecycleOwner owner, Observer observer) {
        summaryData.observe(owner, observer);
    }

    public void observeRefresh(LifecycleOwner owner, Observer observer) {
        refreshData.observe(owner, observer);
    }

    public PostTradeExperienceChartSubscription getChartSubscription() {
        return (PostTradeExperienceChartSubscription)super.getState();
    }

    public PostTradeState getSummary() {
        return (PostTradeState) Objects.requireNonNull(summaryData.getValue());
    }

    @Override
    public PostTradeExperienceChartSubscription createState() {
        return new PostTradeExperienceChartSubscription(this);
    }

    /**
     * Clears any shown prompt and blocks future triggers for this subscription.
     */
    public void cancelRefresh() {
        refreshData.setValue(null);
        detailsDismissed = true;
    }

    // Entries initiated by the current id come first, the rest ascend by initiator id
    public final int compareEntries(Map.Entry first, Map.Entry second) {
        // Entries initiated by the current contract sort first, and the rest ascend by initiator
        // id. Example: with current conid 42 and initiators 10, 42 and 99, the order is 42, 10,
        // 99.
        long firstInitiatorId = ((OrderData) first.getValue()).getInitiatorId();
        long secondInitiatorId = ((OrderData) second.getValue()).getInitiatorId();
        long currentId = this.conidExchange.getConid();

        boolean firstCurrent = firstInitiatorId == currentId;
        boolean secondCurrent = secondInitiatorId == currentId;
        if (firstCurrent != secondCurrent) {
            return firstCurrent ? -1 : 1;
        }
        return Long.compare(firstInitiatorId, secondInitiatorId);
    }

    /**
     * Builds one row from an order: label/value pairs for each OrderSummaryData entry with a
     * non-empty value, the originator name or an empty string, and the formatted exchange. A label
     * is stored only when the originator name is not null.
     */
    public final void addOrderRow(Map.Entry entry) {
        long orderId = (Long) entry.getKey();
        OrderData value = (OrderData) entry.getValue();

        List results = new ArrayList();

        for (OrderSummaryData type : OrderSummaryData.getEntries()) {
            String displayValue = type.getValueFromOrderRecord(value);
            if (StringUtils.isNotEmpty(displayValue)) {
                results.add(new Pair(type.getLabel(), displayValue));
            }
        }
        String originatorName = value.getOriginatorName();
        orderRows.put(orderId, new PostTradeRow(Long.toString(orderId), originatorName != null ? originatorName : "", BaseUIUtil.formatExchange(value.getExchange(), Boolean.TRUE.equals(value.getRoutingFlag())), results));
        if (value.getOriginatorName() != null) {
            orderLabels.put(orderId, value.getOriginatorName());
        }
    }

    /**
     * A null request id or a change in order count rebuilds every row in sorted order. Otherwise
     * only the row for that request id is rebuilt, keeping its existing order id text; it must
     * already exist in both orders and orderRows, or requireNonNull throws. Example: three known
     * rows and an update for id 5 with three orders replaces only row 5. Either way a new
     * PostTradeState with copied lists is published, keeping the OCA flag.
     */
    public final void updateOrderRows(Long requestId, Map<Long, OrderData> orders) {
        if (requestId == null || orders.size() != orderRows.size()) {
            orderRows.clear();
            orderLabels.clear();

            orders
                    .entrySet()
                    .stream()
                    .sorted(this::compareEntries)
                    .forEach(this::addOrderRow);
        } else {
            OrderData orderData = (OrderData)orders.get(requestId);
            Objects.requireNonNull(orderData);
            PostTradeRow postTradeRow = (PostTradeRow)orderRows.get(requestId);
            Objects.requireNonNull(postTradeRow);

            List results = new ArrayList();

            for (OrderSummaryData type : OrderSummaryData.values()) {
                String displayValue = type.getValueFromOrderRecord(orderData);
                if (StringUtils.isNotEmpty(displayValue)) {
                    results.add(new Pair(type.getLabel(), displayValue));
                }
            }

            String originatorName = orderData.getOriginatorName();
            orderRows.put(requestId, new PostTradeRow(postTradeRow.getOrderId(), originatorName != null ? originatorName : "", BaseUIUtil.formatExchange(orderData.getExchange(), Boolean.TRUE.equals(orderData.getRoutingFlag())), results));
            if (orderData.getOriginatorName() != null) {
                orderLabels.put(requestId, orderData.getOriginatorName());
            }
        }

        PostTradeState summary = getSummary();
        summaryData.setValue(new PostTradeState(summary.hasOcaGroup(), new ArrayList(orderRows.values()), new ArrayList<>(orderLabels.values())));
    }

    @Override
    public void onOrdersUpdated(Map orders, Long requestId, List openOrders) {
        // The maps and summaryData are changed only inside the task posted to BaseTwsPlatform, not
        // in the listener callback.
        BaseTwsPlatform.post(() -> updateOrderRows(requestId, orders));
    }

    @Override
    public void onOrderStatusFailed(final String reason) {
        post(() -> notifyOrderStatusFailed(reason));
    }

    /**
     * The progress indicator is dismissed and the failure shown only when the fragment is a
     * PostTradeExperienceFragment with an available activity.
     */
    public final void notifyOrderStatusFailed(String reason) {
        final ActivityHost fragment = getFragment();
        if (fragment instanceof PostTradeExperienceFragment && fragment.getActivityIfSafe() != null) {
            dismissProgress();
            ((PostTradeExperienceFragment) fragment).onOrderStatusRequestFailed(reason);
        }
    }

    @Override
    public IntFlags getSourceFlags() {
        return ALL_FIELDS;
    }

    /**
     * The boolean results decide which legs go into the record list request sent by
     * attachLegRecords and detachLegRecords.
     */
    public final boolean attachLegRecord(Record record) {
        return record.addListener(legListener, true);
    }

    public final boolean detachLegRecord(Record record) {
        return record.removeListener(legListener, true);
    }

    /**
     * Both static helpers return the same conid from conidExchange.
     */
    public static long getCurrentId(PostTradeExperienceSubscription subscription) {
        return subscription.conidExchange.getConid();
    }

    public static long getCurrentConId(PostTradeExperienceSubscription subscription) {
        return subscription.conidExchange.getConid();
    }

    @Override
    public String loggerName() {
        return "PostTradeExperienceSubscription";
    }

    public SecType getSecurityType() {
        return securityType;
    }

    public static IntFlags getUnderlyingFields() {
        return UNDERLYING_FIELDS;
    }

    public static IntFlags getLegFields() {
        return LEG_FIELDS;
    }

    /**
     * The alert controller is created on first use and reused; start runs on every call.
     */
    public void startDataLoader() {
        if (mtaAlertController == null) {
            mtaAlertController = new AlertUtils.MtaAlertController(this);
        }
        mtaAlertController.start();
    }

    public boolean isShowChart() {
        return showChart;
    }

    /**
     * The preference is saved only when there is no OCA group, but showChart changes either way.
     * Any pending refreshTask is removed before it is posted again with a 600 delay, so several
     * quick toggles lead to one showRefreshTrigger run.
     */
    public void setShowChart(boolean showAll) {
        if (!getSummary().hasOcaGroup()) {
            AppConfig.INSTANCE.setPostTradeShowMoreDetails(showAll);
        }
        showChart = showAll;
        BaseTwsPlatform.removeCallbacks(refreshTask);
        BaseTwsPlatform.postDelayed(refreshTask, 600L);
    }

    public AtomicBoolean getLoadingFlag() {
        return loadingFlag;
    }

    /**
     * The chart subscription is released before orderFragment is cleared and before the base class
     * runs; a missing chart subscription is only logged.
     */
    @Override
    public void onPreResult(ActivityHost fragment) {
        final ChartSubscription subscription = getChartSubscription();
        if (subscription != null) {

            subscription.onPreResult(fragment);
        } else {
            logger().err(".postUnbind can't unbind fragment into chart subscription. Subscription was not found");
        }
        orderFragment = null;
        super.onPreResult(fragment);
    }

    /**
     * The base class runs first so getFragment returns the new host, which is cast to
     * OrderEntryHost and attached as the submitter's listener before the chart subscription binds
     * it.
     */
    @Override
    public void onResult(ActivityHost fragment) {
        super.onResult(fragment);
        orderFragment = (OrderEntryHost) getFragment();
        getSubmitter().attachListener(orderFragment);

        final ChartSubscription subscription = getChartSubscription();
        if (subscription != null) {
            subscription.onResult(fragment);
        } else {
            logger().err(".preBind can't bind fragment into chart subscription. Subscription was not found");
        }
    }

    /**
     * Resumes feeds in order: table model, leg listeners, underlying listener, chart series, then
     * the OCA order list. The underlying record update is sent only when its listener was newly
     * added.
     */
    @Override
    public void onResume() {
        super.onResume();

        startTableModel();
        attachLegRecords();
        if (underlyingRecord != null && underlyingRecord.addListener(underlyingListener, true)) {
            ConnectionController.getInstance().sendRecordUpdate(underlyingRecord);
        }

        if (shouldRequestOrders()) {
            SubscriptionDelegate subscription = getChartSubscription();
            if (subscription != null) {
                Record record = getRecord();
                subscription.subscribe(getSubscriptionKey(), record);
            }
        }

        if ((getSummary()).hasOcaGroup()) {
            orderStatusRequester.subscribe(OrderListRequestParams.createAlternate(ocaGroupId, account));
        }

    }

    /**
     * Reverses onResume: clears orderFragment, unsubscribes the chart, stops the table model,
     * detaches legs and the underlying, runs the base pause, and finally drops the OCA order list
     * request.
     */
    @Override
    public void onPause() {
        orderFragment = null;
        SubscriptionDelegate chartSubscription = getChartSubscription();
        if (chartSubscription != null) {
            chartSubscription.unsubscribe(getSubscriptionKey(), true);
        }

        stopTableModel();
        detachLegRecords();
        detachUnderlyingRecord();

        super.onPause();

        if (getSummary().hasOcaGroup()) {
            orderStatusRequester.unsubscribe();
        }
    }

    /**
     * Only legs whose listener was newly added are sent, all in one list request; nothing is sent
     * when none were added.
     */
    public final void attachLegRecords() {
        final List<Record> legs = getRecord().getLegsList();
        if (!legs.isEmpty()) {
            List subscribed = (List) legs.stream().filter(this::attachLegRecord).collect(Collectors.toList());
            if (!subscribed.isEmpty()) {
                ConnectionController.getInstance().sendRecordList(subscribed);
            }
        }
    }

    /**
     * Mirrors attachLegRecords, sending only legs whose listener was actually removed.
     */
    public final void detachLegRecords() {
        final List<Record> legs = getRecord().getLegsList();
        if (!legs.isEmpty()) {
            List unsubscribed = (List) legs.stream().filter(this::detachLegRecord).collect(Collectors.toList());
            if (!unsubscribed.isEmpty()) {
                ConnectionController.getInstance().sendRecordList(unsubscribed);
            }
        }
    }

    /**
     * Creates and subscribes the underlying record at most once, and only when the given record
     * has a non-empty underlying conid.
     */
    public void loadUnderlyingRecord(Record record) {
        String underlyingConId = record.underlyingConidEx();
        if (underlyingRecord == null && StringUtils.isNotEmpty(underlyingConId)) {
            underlyingRecord = ConnectionController.getInstance().createRecordForConid(underlyingConId);
            if (underlyingRecord.addListener(underlyingListener, true)) {
                ConnectionController.getInstance().sendRecordUpdate(underlyingRecord);
            }
        }
    }

    public Record getUnderlyingRecord() {
        return underlyingRecord;
    }

    /**
     * Sends a record update only when the listener was actually removed; a null underlying record
     * is skipped.
     */
    public final void detachUnderlyingRecord() {
        if (underlyingRecord != null && underlyingRecord.removeListener(underlyingListener, true)) {
            ConnectionController.getInstance().sendRecordUpdate(underlyingRecord);
        }
    }

    /**
     * Marker value placed in refreshData to ask the screen to show its refresh prompt.
     */
    public static class RefreshTrigger {}

}
