/*
 * Keeps one expanded quote row supplied with live record fields, portfolio columns and a small
 * history chart for a single ConidExchange key. onSubscribe creates the Record and an ExpanderRow,
 * asks the time series manager for history through TimeSeriesProcessor on the app worker thread,
 * and registers the record and columns listeners. unsubscribeRow takes these down in reverse.
 * Chart data is painted inline or on a ChartBitmapThread, and each chart result is applied only
 * while the processor's conid still matches the row and the subscription is active. Updates reach
 * the bound receiver as new ExpanderRow copies, and the receiver is bound and unbound from
 * activity lifecycle callbacks.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import atws.activity.base.ActivityHost;
import atws.shared.app.AppWorkerThread;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartBitmapThread;
import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartPainter;
import atws.shared.chart.ChartRenderTarget;
import atws.shared.chart.ChartStudyUtil;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderStyle;
import atws.shared.chart.ChartView;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.ExpanderRow;
import atws.shared.ui.table.QuoteRowHolder;
import atws.shared.util.BaseUIUtil;

import contracts.QuotePersistentItem;

import app.contracts.ConidExchange;
import app.contracts.SecType;

import control.ColumnsSubscriber;
import control.ConnectionController;
import control.MktDataAvailability;
import control.OrderEntryBase;
import control.Record;
import control.RecordListener2;

import history.HistoryData;
import history.SourceWidget;
import history.TimeSeriesListener;
import history.TimeSeriesManager;

import java.util.List;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import model2.ColumnModelBase;

import app.navigation.NavigationHub;

import portfolio.PartitionFlags;

import app.quotes.QuoteRow;

import resources.ColorIds;
import resources.DimenRes;
import resources.StringIds;

import app.resources2.ResourceStrings;

import rowdata.ExpandedRowData;

import app.study.ChartSettings;
import app.study.SeriesKey;

import subscription.SubscriptionEntry;

import text.StringUtils;

import utils.Logger2;
import utils.StringList;

public class ExpandedRowSubscription extends SubscriptionDelegate implements StateHost {

    /**
     * Returned by getChartType, which TimeSeriesProcessor uses as the look and feel of the
     * rendered chart.
     */
    private static final ChartTraderStyle DEFAULT_STYLE = ChartTraderStyle.DEFAULT_STYLE;
    /**
     * Seed keys for portfolioSet; getPortfolioFilter adds portfolioTypeKey to that same set in
     * CymeRex mode.
     */
    private static final String[] portfolioKeys = {"cl", "fp", "mv", "t"};

    /**
     * Used by TimeSeriesProcessor.getHeight to reach the activity whose screen height sizes the
     * chart.
     */
    private final BaseSubscription parentSubscription;
    /**
     * Row model kept between updates; receivers are handed new ExpanderRow(expandedRow) copies
     * rather than this instance.
     */
    private ExpanderRow expandedRow;
    /**
     * Null while no receiver is bound; methods copy it into a local before the null check so the
     * check and the use see the same value.
     */
    private ExpandedRowReceiver receiver;
    private final TimeSeriesProcessor timeSeriesProcessor;
    /**
     * Last paint thread started by processSeries; it is assigned only when useBitmapThread is
     * true.
     */
    private ChartBitmapThread bitmapThread;

    private final ExpandedRowRecordHandler recordHandler = new ExpandedRowRecordHandler();
    private final ExpandedRowColumns columnsSubscriber;
    /**
     * When non-empty, record subscription updates go through updateAccountRecordSubscription for
     * this account instead of updateRecordSubscription.
     */
    private String account;
    /**
     * Created by onSubscribe; unsubscribeRow and refreshSubscription dereference it, so they rely
     * on onSubscribe having run for a valid key first.
     */
    private Record record;
    /**
     * The same instance is returned by every getPortfolioFilter call in CymeRex mode, so additions
     * made there accumulate in it.
     */
    private final PartitionFlags portfolioSet = new PartitionFlags(portfolioKeys);
    /**
     * Set by markResetPending and consumed in unsubscribePortfolio, which then empties the cached
     * columns so the next getColumns rebuilds them from the table layout.
     */
    private boolean resetPending;
    /**
     * Fields requested for every expanded row; buildColumns starts from a copy of this and adds
     * fields by security type.
     */
    private static final IntFlags baseColumns = new IntFlags(
            MarketDataField.SYMBOL_INT,
            MarketDataField.ASK_SIZE_INT,
            MarketDataField.LAST_TIMESTAMP,
            MarketDataField.CLOSE_INT,
            MarketDataField.OPEN_INT,
            MarketDataField.MARK,
            MarketDataField.OPTION_VOLATILITY_BID_FIELD,
            MarketDataField.HIGH_INT,
            MarketDataField.LOW_INT,
            MarketDataField.BID_DOUBLE, MarketDataField.ASK_DOUBLE, MarketDataField.LAST_DOUBLE,
            MarketDataField.PREV_BID_DOUBLE, MarketDataField.PREV_ASK_DOUBLE, MarketDataField.PREV_LAST_DOUBLE,
            MarketDataField.CLOSE_BID_PRICE, MarketDataField.CLOSE_ASK_PRICE);

    /**
     * baseColumns plus EXTENDED_COLUMN, chosen by buildColumns when the subscription manager
     * reports extended fields enabled.
     */
    private static final IntFlags extendedColumns = new IntFlags(baseColumns).add(MarketDataField.EXTENDED_COLUMN);

    /**
     * While false, as initialized, processSeries hands paint data straight to onBitmapReady on the
     * calling thread instead of starting a ChartBitmapThread.
     */
    private static boolean useBitmapThread = false;

    /**
     * columnsSubscriber comes from the overridable createColumnsSubscriber, which Java runs here
     * before any subclass field initializers.
     */
    public ExpandedRowSubscription(BaseSubscription parentSubscription) {
        this.parentSubscription = parentSubscription;
        timeSeriesProcessor = new TimeSeriesProcessor();
        columnsSubscriber = createColumnsSubscriber();
    }

    /**
     * Same setup as the single-argument constructor, plus an account that routes record
     * subscription updates to the account-specific call.
     */
    public ExpandedRowSubscription(BaseSubscription subscription, String account) {
        this(subscription);
        this.account = account;
    }


    /**
     * Factory for the handler that is registered as the record's columns listener in
     * subscribePortfolio.
     */
    public ExpandedRowColumns createColumnsSubscriber() {
        return new ExpandedRowColumns();
    }

    /**
     * Wires one receiver into the record handler, the columns handler and this object; any
     * argument that is not an ExpandedRowReceiver is logged and ignored.
     */
    protected final void bindReceiver(Object arg) {
        if (arg instanceof ExpandedRowReceiver) {
            ExpandedRowReceiver receiver = (ExpandedRowReceiver) arg;
            recordHandler.setReceiver(receiver);
            columnsSubscriber.setReceiver(receiver);
            this.receiver = receiver;

            // When a subscription already exists, the current row is pushed at once so a newly
            // bound screen does not wait for the next record update.
            if (isSubscribed() ) {
                forceRowUpdate((ConidExchange)getSubscriptionKey());
            }
        } else {
            Logger2.error("Unable to bind to non " + ExpandedRowReceiver.class.getSimpleName() + " object: " + arg);
        }
    }

    /**
     * Clears the receiver everywhere; the argument is only type-checked, not compared with the
     * bound receiver, so any ExpandedRowReceiver clears it.
     */
    protected final void unbindReceiver(Object arg) {
        if (arg instanceof ExpandedRowReceiver) {
            receiver = null;
            recordHandler.setReceiver(null);
            columnsSubscriber.setReceiver(null);
        } else {
            Logger2.error("Unable to unbind from non " + ExpandedRowReceiver.class.getSimpleName() + " activity: " + arg);
        }
    }

    @Override
    public void onResume() {
        QuoteRow.trace("ExpandedRSubscr.parentSubsc:" + getSubscriptionKey());
        super.onResume();
    }

    /**
     * Creation binds the activity as receiver, as onResult does; onStart and onPreResult unbind
     * it.
     */
    @Override
    public void onCreate(Activity activity) {
        bindReceiver(activity);
    }

    @Override
    public void onResult(atws.activity.base.ResultHost activity) {
        bindReceiver(activity);
    }

    @Override
    public void onStart(Activity activity) {
        unbindReceiver(activity);
    }

    @Override
    public void onPreResult(atws.activity.base.ResultHost activity) {
        unbindReceiver(activity);
    }

    /**
     * Null or invalid keys are ignored. The record handler's conid is cleared first, then
     * listeners are removed, then the worker thread detaches the chart listener.
     */
    public void unsubscribeRow( ConidExchange conidEx) {
        if (conidEx != null && conidEx.isValid()) {
            recordHandler.setConid(null);
            unsubscribePortfolio(conidEx);

            if (ConnectionController.isExtLogEnabled()) {
                Logger2.log("Expander Unsubscribed conid" + record.getConid(), true);
            }

            QuoteRow.trace("Expand Unsubscr" + record.getConid());
            // removeListener runs before setConid(null) because TimeSeriesProcessor equality and
            // hash depend on conid; after clearing it, late chart callbacks also fail the conid
            // check.
            AppWorkerThread.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    getControlInstance().getTimeSeriesManager().removeListener(timeSeriesProcessor);
                    timeSeriesProcessor.setConid(null);
                }
            });
        }
    }

    @Override
    public void onUnsubscribe(Object subscriptionKey) {
        unsubscribeRow((ConidExchange)subscriptionKey);
    }

    /**
     * Reads receiver and row into locals, then pushes a copy only when isSameRow confirms the key
     * still matches both the row and the current subscription.
     */
    public void forceRowUpdate(ConidExchange subscriptionkey) {
        ExpandedRowReceiver receiver = this.receiver;
        ExpanderRow expandedRow = this.expandedRow;
        if (isSameRow(subscriptionkey, receiver, expandedRow)) {
            receiver.onExpandedRowDataUpdate(new ExpanderRow(expandedRow));
            if (ConnectionController.isExtLogEnabled()) {
                Logger2.log("Row force update called :" + subscriptionkey, true);
            }
        }
    }

    /**
     * True only when a receiver and a row exist, the row's key equals the subscription key, and
     * the given key equals it too; all comparisons use StringUtils.equal.
     */
    private boolean isSameRow(ConidExchange subscriptionkey, ExpandedRowReceiver receiver, ExpanderRow expandedRow) {
        return  receiver != null &&
                expandedRow != null &&
                StringUtils.equal(expandedRow.getConidExchange(), getSubscriptionKey()) &&
                StringUtils.equal(getSubscriptionKey(), subscriptionkey);
    }

    /**
     * Builds the field set for the record listener. Example: for a FUTURES record it copies base
     * or extended columns, then adds previous open interest, settlement price and previous last;
     * with no record yet it adds no type-specific fields.
     */
    public IntFlags buildColumns() {
        IntFlags res;
        if (ConnectionController.getInstance().getSubscriptionManager().extendedFieldsEnabled()) {
            res  = new IntFlags(extendedColumns);
        } else {
            res = new IntFlags(baseColumns);
        }
        OrderEntryBase order = this.record;
        if (order != null) {
            // Any security type not matched by the branches below gets CHANGE_INT and
            // CHANGE_PERCENT_INT.
            SecType type = SecType.fromCode(order.getSecType());
            if (type == SecType.FUTURES) {
                res.add(MarketDataField.PREV_OPEN_INTEREST_Future);
                res.add(MarketDataField.SETTLEMENT_PRICE);
                res.add(MarketDataField.PREV_LAST_DOUBLE);
            } else if (type == SecType.OPTIONS || type == SecType.FUTURES_OPTIONS) {
                res.add(MarketDataField.CHANGE_OPT_INT);
                res.add(MarketDataField.CHANGE_OPT_PERCENT_INT);
            } else  if (type == SecType.WARRANT || type == SecType.INDIVIDUAL_OPTION) {
                res.add(MarketDataField.BANK_FIRM_ASK);
            } else if (type == SecType.COMMODITY || type == SecType.FOREX) {
                res.add(MarketDataField.SETTLEMENT_PRICE);
                res.add(MarketDataField.PREV_LAST_DOUBLE);
            } else if (type == SecType.BOND || type == SecType.BILL) {
                res.add(MarketDataField.YIELD_ASK);
            } else {
                res.add(MarketDataField.CHANGE_INT);
                res.add(MarketDataField.CHANGE_PERCENT_INT);
            }
        }
        // Added regardless of whether a record exists.
        if (ConnectionController.getInstance().getSubscriptionManager().alternateExchangeEnabled()) {
            res.add(MarketDataField.ALTERNATE_EXCHANGE_ASK);
        }
        return res;
    }


    /**
     * Defers the columns reset to the next unsubscribePortfolio rather than clearing columns
     * immediately.
     */
    public void markResetPending() {
        resetPending = true;
    }

    /**
     * Removes and re-adds both listeners so the controller recalculates the record and columns
     * subscriptions; does nothing while unsubscribed.
     */
    public void refreshSubscription() {
        if (isSubscribed()) {
            ConidExchange conidEx = (ConidExchange)getSubscriptionKey();
            unsubscribePortfolio(conidEx);
            subscribePortfolio(conidEx);
        }
    }

    /**
     * Delegates to the column model and casts its result to ExpandedRowData.
     */
    @Override
    public ExpandedRowData createState(ColumnModelBase model) {
        return (ExpandedRowData) model.createExpandedRowData();
    }

    /**
     * Rebuilds a subscription key from its tag string.
     */
    @Override
    public ConidExchange findStateByTag(String tag) {
        return new ConidExchange(tag);
    }

    /**
     * The pending state is a ConidExchange key; it is cleared by pushing the current row for that
     * key.
     */
    @Override
    public void clearPendingState(Object state) {
        forceRowUpdate((ConidExchange) state);
    }


    /**
     * The record's security type is what requestChart receives as periodText, used both to pick
     * intervals and to decide auto-subscribe.
     */
    private void processRecord(Record record) {
        requestChart(record.getConidEx(), record.getChartSettings(), record.getSecType());
    }

    /**
     * Chooses a period, shows a loading placeholder, then requests history. When getIntervals
     * returns as many entries as getIntervalCount, resolvePeriodChange picks the period, otherwise
     * findSelectedPeriod does; an empty result falls back to the AppConfig default.
     */
    private void requestChart(final ConidExchange conidEx, ChartSettings periodSettings, final String periodText) {
        StringList intervals = periodSettings.getIntervals(periodText);
        String period;
        if (intervals.size() == periodSettings.getIntervalCount()) {
            period = ChartStudyUtil.resolvePeriodChange(intervals);
        } else {
            period = ChartStudyUtil.findSelectedPeriod(intervals);
        }
        if (StringUtils.isEmpty(period)) {
            period = AppConfig.INSTANCE.getChartPeriodDefault();
        }

        ExpanderRow expander = this.expandedRow;
        LogTarget receiver = this.receiver;
        if (expander != null) {
            // The loading text replaces any previous chart so the row does not show stale data for
            // the new request.
            expander.setChartPaint(new ChartPaintData(ResourceStrings.getString(StringIds.LOADING)));
            if (receiver != null) {
                receiver.onExpandedRowDataUpdate(new ExpanderRow(expander));
            }
        }
        if (ConnectionController.isExtLogEnabled()) {
            Logger2.log("Expander requesting chart " + conidEx + " " + period, true);
        }
        // issue request
        final String finalPeriod = period;
        // The processor's conid is set before requestHistory so callbacks for this request pass
        // its conid check.
        AppWorkerThread.getInstance().execute(new Runnable() {
                       @Override
                       public void run() {
                           timeSeriesProcessor.setConid(conidEx);
                           ConnectionController.getInstance().getTimeSeriesManager().requestHistory(
                                   conidEx, finalPeriod, ChartStudyUtil.isAutoSubscribe(periodText), SourceWidget.EXPANDED_ROW, timeSeriesProcessor
                           );
                        }
                   });

    }

    /**
     * Receiver contract used here: onExpandedRowDataUpdate from LogTarget plus market data
     * availability hooks used by onRecord.
     */
    public static interface ExpandedRowReceiver extends LogTarget {

        /**
         * Whether the receiver wants market data availability updates
         */
        boolean needMarketDataAvailabilityUpdates();

        /**
         * Show MD availability notification dialog
         */
        void showDataAvailabilityDialog(String displayName, SubscriptionEntry subsKey);
    }

    /**
     * Listens for history results and serves as the chart render target. conid is volatile because
     * the worker thread writes it while chart callbacks read it.
     */
    public class TimeSeriesProcessor implements TimeSeriesListener, ChartRenderTarget {

        /**
         * Width is fixed from a dimension resource at construction; height is computed on each
         * call from the screen height.
         */
        private final int chartWidth = ResourceStrings.getDimension(DimenRes.EXPANDED_ROW_CHART_WIDTH);
        private final int chartHeightPercent = ResourceStrings.getInteger(ColorIds.EXPANDED_ROW_CHART_HEIGHT_PERCENT);
        private volatile ConidExchange conid;


        /**
         * Applies a finished paint only when a row exists, conid equals the row's key and the
         * subscription is active; the paint is stored on the row and a copy is pushed if a
         * receiver is bound.
         */
        @Override
        public void onBitmapReady(SeriesKey parser, ChartPaintData paintData) {
            Bitmap bitmap = paintData.getBitmap();
            LogTarget receiver = getReceiver();
            ExpanderRow expander = getExpandedRow();
            if (expander == null) return;

            if (StringUtils.equal(conid, expander.getConidExchange()) && isSubscribed()) {
                if (ConnectionController.isExtLogEnabled()) {
                    Logger2.log("Expander Bitmap ready " + conid + " " + parser.getDisplayName() + " " + bitmap, true);
                }
                expander.setChartPaint(paintData);
                if (receiver != null) {
                    if (ConnectionController.isExtLogEnabled()) {
                        Logger2.log("Expander Bitmap pushed to receiver " + conid + " " + parser.getDisplayName() + " " + bitmap, true);
                    }

                    receiver.onExpandedRowDataUpdate(new ExpanderRow(expander));
                }
            } else {
                Logger2.warning("Chart paint result ignored!");
            }
        }


        /**
         * Same gate as onBitmapReady; accepted data is painted by processSeries, anything else is
         * logged and dropped.
         */
        @Override
        public void onChartData(SeriesKey parser, HistoryData data) {
            ExpanderRow expander = getExpandedRow();
            if (expander == null) return;

            if (StringUtils.equal(conid, expander.getConidExchange()) && isSubscribed()) {
                processSeries(data);
            } else {
                Logger2.error("Chart data ignored not subscribed or wrong conid");
            }
        }

        /**
         * At most one paint per conid runs at once: data is dropped while a live thread paints the
         * same conid, and a live thread painting another conid is stopped before painting.
         */
        private void processSeries(HistoryData data) {
            // skip the data while a running thread paints the same conid
            ChartBitmapThread bitmapThread = getBitmapThread();
            if (bitmapThread != null && bitmapThread.isAlive() && StringUtils.equal(bitmapThread.getChartRequest(), conid)) {
                if (ConnectionController.isExtLogEnabled()) {
                    Logger2.log("Expander ignoring series data thread is busy with same bitmap:" + conid, true);
                }
                return;
            }
            if (bitmapThread != null && bitmapThread.isAlive() && !StringUtils.equal(bitmapThread.getChartRequest(), conid)) {
                stopThread(bitmapThread);
            }

            // With bars, a read-only autoscaled full chart is prepared; with zero bars the row
            // shows the waiting text through showError.
            if (data.getBarCount() > 0) {
                SeriesKey parser = data.getSeriesKey();
                ChartPainter painter = new ChartPainter(
                        data,
                        false,
                        parser.getChartType(),
                        true,
                        null, null);
                painter.setAutoScale(true);
                ChartPaintData paintData = new ChartPaintData.FullChartPaintData(
                        painter,
                        false,
                        false,
                        false,
                        ChartView.Mode.readonly);
                if (useBitmapThread) {
                    bitmapThread = new ChartBitmapThread(this, data,
                            (ConidExchange) getSubscriptionKey(),
                            paintData,
                            QuoteRowHolder.getDefaultTextSize());
                    bitmapThread.start();
                    setBitmapThread(bitmapThread);
                    if (ConnectionController.isExtLogEnabled()) {
                        Logger2.log("Bitmap thread started:" + conid + " " + data.getSeriesInfo(), true);
                    }
                } else {
                    // Inline painting marks the chart visible only for a SNAPSHOT status; any
                    // other status gets an invisible chart.
                    paintData.setVisible(data.getRequestStatus() == TimeSeriesManager.RequestStatus.SNAPSHOT);
                    onBitmapReady(parser, paintData);
                }
            } else {
                showError(ChartAdapter.WAITING_TEXT, data.getSeriesKey());
            }
        }

        /**
         * Cancels first, then interrupts; an exception from interrupt is logged and not rethrown.
         */
        private void stopThread(ChartBitmapThread thread) {
            thread.cancel();
            try {
                thread.interrupt();
            } catch (Exception e) {
                Logger2.logException(e);
            }
        }

        /**
         * Replaces the row's chart with a text-only paint holding the failure text, under the same
         * conid and subscription gate as the other callbacks.
         */
        @Override
        public void onChartFailed(SeriesKey parser, SeriesKey prevPeriod, String text) {
            if (ConnectionController.isExtLogEnabled()) {
                Logger2.log("Expander chart fail " + text, true);
            }

            LogTarget receiver = getReceiver();
            ExpanderRow expander = getExpandedRow();
            if (expander == null) return;

            if (StringUtils.equal(conid, expander.getConidExchange()) && isSubscribed()) {
                expander.setChartPaint(new ChartPaintData(text));
                if (receiver != null) {
                    receiver.onExpandedRowDataUpdate(new ExpanderRow(expander));
                } else if (ConnectionController.isExtLogEnabled()) {
                    Logger2.warning("Chart fail ignored due to null receiver!");
                }
            } else {
                Logger2.error("Chart failure ignored not subscribed or wrong conid");
            }
        }

        /**
         * Routed through onChartFailed with no previous period, so errors and failures look the
         * same in the row.
         */
        @Override
        public void showError(String errorText, SeriesKey parser) {
            onChartFailed(parser, null, errorText);
        }

        @Override
        public int getWidth() {
            return chartWidth;
        }

        /**
         * Integer arithmetic multiplies before dividing: a 1920-pixel screen at 25 percent gives
         * 1920 * 25 / 100 = 480.
         */
        @Override
        public int getHeight() {
            return BaseUIUtil.getScreenHeight(getParentSubscription().activity()) * chartHeightPercent / 100;
        }

        @Override
        public ChartTraderStyle getLookAndFeel() {
            return getChartType();
        }

        @Override
        public void onTraderLineTouch(ChartTraderLine ctl, MotionEvent me) {
            // do nothing, no trader line is drawn
        }

        /**
         * True once the subscription ended or the given key no longer equals the subscription key.
         */
        @Override
        public boolean isCancelled(ConidExchange _conid) {
            return !isSubscribed() || !StringUtils.equal(_conid, getSubscriptionKey());
        }

        /**
         * Two processors are equal when their conids are equal, so equality changes whenever
         * setConid is called.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;
            TimeSeriesProcessor that = (TimeSeriesProcessor) other;
            return StringUtils.equal(conid, that.conid);
        }

        /**
         * Consistent with equals; a null conid hashes to 0.
         */
        @Override
        public int hashCode() {
            return conid == null ? 0 : conid.hashCode();
        }

        @Override
        public String toString() {
            return "ExpandedRowSubscription.TimeSeriesProcessor[conidEx=" + conid + "]";
        }

        public void setConid(ConidExchange conidEx) {
            this.conid = conidEx;
        }
    }

    /**
     * Listener registration triggers a subscription update only when addListener returns true.
     * Columns are registered only for keys that need columns, using the account call when account
     * is set.
     */
    private void subscribePortfolio(ConidExchange conidEx) {
        ConnectionController controller = ConnectionController.getInstance();
        // re-interested record for portfolio values
        if (record.addListener(recordHandler, true)) {
            if (StringUtils.isNotEmpty(account)) {
                controller.updateAccountRecordSubscription(record, account);
            } else {
                controller.updateRecordSubscription(record);
            }
        }

        // Columns are subscribed only when the key needs them and the listener was newly added.
        if (conidEx.needsColumns() && record.addColumnsListener(columnsSubscriber, true)) {
            controller.updateColumnsSubscription(record);
        }
    }

    /**
     * Mirrors subscribePortfolio; a pending columns reset is honoured only for keys that need
     * columns, otherwise resetPending stays set.
     */
    private void unsubscribePortfolio(ConidExchange conidEx) {
        ConnectionController controller = ConnectionController.getInstance();
        // re-interested record for portfolio values
        if (record.removeListener(recordHandler, true)) {
            if (StringUtils.isNotEmpty(account)) {
                controller.updateAccountRecordSubscription(record, account);
            } else {
                controller.updateRecordSubscription(record);
            }
        }

        if (conidEx.needsColumns()) {
            if (record.removeColumnsListener(columnsSubscriber, true)) {
                controller.updateColumnsSubscription(record);
            }
            if (resetPending) {
                resetPending = false;
                columnsSubscriber.resetColumns();
            }
        }
    }

    /**
     * Traces the key, then hands it and the row data to the base subscription.
     */
    public void subscribeExpandedRow(ConidExchange subscriptionKey, ExpandedRowData data) {
        QuoteRow.trace(String.format("ExpandedRSubscr.subscr key=%s", subscriptionKey));
        super.subscribe(subscriptionKey, data);
    }

    /**
     * Both arguments are cast, so a key or data of another type throws ClassCastException.
     */
    @Override
    public void subscribe(Object subscriptionKey, Object data) {
        subscribeExpandedRow((ConidExchange) subscriptionKey, (ExpandedRowData) data);
    }

    /**
     * Null or invalid keys do nothing. A new Record is created on each call, while the ExpanderRow
     * is reused for the same key so its last chart stays until a new one arrives.
     */
    @Override
    public void onSubscribe() {
        ConidExchange conidEx = (ConidExchange) getSubscriptionKey();
        if (conidEx != null && conidEx.isValid()) {
            ExpandedRowData data = (ExpandedRowData) getData();
            record = lookupControl().createRecord(conidEx);
            if (expandedRow == null || !StringUtils.equal(expandedRow.getConidExchange(), conidEx)) {
                expandedRow = new ExpanderRow(record, conidEx);
            }

            // issue chart history request
            if (data != null && StringUtils.isNotEmpty(data.getSecType())) {
                ChartSettings settings = data.getChartSettings();
                if (settings != null) {
                    recordHandler.setConid(conidEx);
                    requestChart(conidEx, settings, data.getSecType());
                }
            }

            subscribePortfolio(conidEx);

            if (ConnectionController.isExtLogEnabled()) {
                Logger2.log("Expander subscribed conid " + record.getConid(), true);
            }
            QuoteRow.trace("Expand subscr " + record.getConid());
        }
    }


    /**
     * Pushes record updates for the row to the receiver and may offer a market data availability
     * dialog. conid tracks the key last seen on records, lastSubscription the key for which a
     * quote was last handled.
     */
    public class ExpandedRowRecordHandler implements RecordListener2 {

        private ConidExchange conid;
        private ExpandedRowReceiver receiver;
        private ConidExchange lastSubscription;

        public void setConid(ConidExchange conid) {
            this.conid = conid;
        }

        public void setReceiver(ExpandedRowReceiver receiver) {
            this.receiver = receiver;
        }

        /**
         * When the record's key differs from the stored one, a new chart is requested for it and
         * the new key is stored, so each key change triggers one chart request.
         */
        protected void checkConidChange(Record record, ConidExchange oldConid) {
            if (!StringUtils.equal(oldConid, record.getConidEx())) {
                processRecordUpdate(record);
                conid = record.getConidEx();
            }
        }

        /**
         * Matches when the record's key satisfies isSameRow together with the bound receiver and
         * row.
         */
        protected boolean isRecordForRow(Record record, ExpandedRowReceiver receiver, ExpanderRow expander) {
            return isRowReady(record.getConidEx(), receiver, expander);
        }

        /**
         * In CymeRex mode adds portfolioTypeKey to the shared portfolioSet and returns it;
         * otherwise no portfolio partitions are requested.
         */
        @Override
        public PartitionFlags getPortfolioFilter() {
            if (ConnectionController.getInstance().getSubscriptionManager().isCymeRex()) {
                PartitionFlags set = getPortfolioSet();
                set.add(portfolioTypeKey());
                return set;
            }
            return PartitionFlags.EMPTY;
        }

        @Override
        public IntFlags getColumns() {
            return buildColumns();
        }

        /**
         * Records that do not match the row are ignored; matching ones push a row copy, then run
         * the availability dialog logic and the conid change check.
         */
        @Override
        public void onRecord(Record r) {
            ExpandedRowReceiver receiver = this.receiver;
            ExpanderRow expander = getExpandedRow();
            ConidExchange oldConid = this.conid;
            if (ConnectionController.isExtLogEnabled()) {
                Logger2.log("Expander rec update " + r.getConid(), true);
            }

            if (isRecordForRow(r, receiver, expander)) {
                receiver.onExpandedRowDataUpdate(new ExpanderRow(expander));

                ExpandedRowData cachedData = (ExpandedRowData) getData();

                String stkTicker = r.getTicker();
                String exch = r.getSecType();
                String avail = r.marketDataAvailability();
                // When the record carries no availability, the cached row data's value is used.
                if (StringUtils.isEmpty(avail) && cachedData != null) {
                    avail = cachedData.getMktDataAvailability();
                }
                // exch holds the security type and is used as such in SubscriptionEntry and store
                // lookups; both it and the ticker must be non-empty.
                boolean stockQuote = StringUtils.isNotEmpty(stkTicker) && StringUtils.isNotEmpty(exch);

                boolean needMd = receiver.needMarketDataAvailabilityUpdates();
                // Example: with needMd true, lastSubscription different from the current key and
                // delayed availability, the dialog logic runs; once a quote sets lastSubscription
                // to that key, it does not run again for it.
                boolean mdAvailChanged = needMd
                        && !StringUtils.equal(lastSubscription, getSubscriptionKey())
                        && MktDataAvailability.isDelayedOrFrozen(avail);

                if (mdAvailChanged && NavigationHub.getLoginIntents().shouldShowDataAvailabilityDialog() && stockQuote) {
                    // The dialog is shown only when the persistent store holds no availability
                    // entry for this security type and ticker; a related ticker is checked the
                    // same way.
                    if (NavigationHub.getPersistentStore().getDataAvailability(exch, stkTicker) == null) {
                        receiver.showDataAvailabilityDialog(QuotePersistentItem.labelFor(r), new SubscriptionEntry(stkTicker, exch));
                    }
                    String bondConid = cachedData != null ? cachedData.getRelatedTicker() : null;
                    if (StringUtils.isNotEmpty(bondConid) && NavigationHub.getPersistentStore().getDataAvailability(exch, bondConid) == null) {
                        receiver.showDataAvailabilityDialog(QuotePersistentItem.labelFor(r), new SubscriptionEntry(bondConid, exch));
                    }
                }

                if (stockQuote) {
                    lastSubscription = (ConidExchange) getSubscriptionKey();
                }

                // Runs after the update is pushed, using the conid captured before this record
                // arrived.
                checkConidChange(r, oldConid);
            }
        }

    }


    /**
     * Columns listener that reuses the receiver plumbing but matches records by component conid
     * and builds its columns once. Its checkConidChange override does nothing, so column records
     * never trigger chart requests.
     */
    public class ExpandedRowColumns extends ExpandedRowRecordHandler implements ColumnsSubscriber {

        public IntFlags columns = new IntFlags();

        @Override
        public void resetColumns() {
            columns = new IntFlags();
        }

        /**
         * Matches a record whose conid equals any component conid of the subscribed key. Example:
         * components 100 and 200 match a record with conid 200, provided the row's key equals the
         * subscribed key.
         */
        @Override
        public boolean isRecordForRow(Record record, ExpandedRowReceiver receiver, ExpanderRow expander) {
            if (receiver != null && expander != null) {
                ConidExchange expanderConidEx = expander.getConidExchange();
                ConidExchange subscribedConidEx = (ConidExchange) getSubscriptionKey();
                if (StringUtils.equal(expanderConidEx, subscribedConidEx)) {
                    ConidExchange conidEx = record.getConidEx();
                    List<ConidExchange.Component> subscribedConids = subscribedConidEx.getComponents();
                    for (ConidExchange.Component entry : subscribedConids) {
                        if (entry.getConidEx().getConid() == conidEx.getConid()) {
                            return true;
                         }
                    }
                }
            }
            return false;
        }

        /**
         * Builds the set only while it is empty: layout fields plus PORTFOLIO_COLUMN, SYMBOL_INT
         * and optionally ALTERNATE_EXCHANGE_ASK. Later calls return the cached set until
         * resetColumns.
         */
        @Override
        public IntFlags getColumns() {
            if (Logger2.isEmpty(columns.getValues())) {
                List portfolioColumns;
                if (ConnectionController.getInstance().getSubscriptionManager().isCymeRex()) {
                    portfolioColumns = TableLayoutRegistry.getCymeRexLayout().getFields();
                } else {
                    portfolioColumns = TableLayoutRegistry.getPortfolioLayout().getFields();
                }
                // do not update columns more than one time
                columns.addAll(portfolioColumns);
                columns.add(MarketDataField.PORTFOLIO_COLUMN);
                columns.add(MarketDataField.SYMBOL_INT);
                if (getControlInstance().getSubscriptionManager().alternateExchangeEnabled()) {
                    columns.add(MarketDataField.ALTERNATE_EXCHANGE_ASK);
                }
            }
            return columns;
        }

        // do nothing here - don't update conidEx
        @Override
        protected void checkConidChange(Record record, ConidExchange oldConid) {
        }
    };


    /**
     * Record changes reach the chart through this path: processRecord then requestChart.
     */
    private void processRecordUpdate(Record record) {
        processRecord(record);
    }

    private void setBitmapThread(ChartBitmapThread bitmapThread) {
        this.bitmapThread = bitmapThread;
    }

    private PartitionFlags getPortfolioSet() {
        return portfolioSet;
    }

    private static ConnectionController getControlInstance() {
        return lookupControl();
    }

    private static ConnectionController lookupControl() {
        return ConnectionController.getInstance();
    }

    protected BaseSubscription getParentSubscription() {
        return parentSubscription;
    }

    private ChartBitmapThread getBitmapThread() {
        return bitmapThread;
    }

    private ExpanderRow getExpandedRow() {
        return expandedRow;
    }

    private ExpandedRowReceiver getReceiver() {
        return receiver;
    }

    /**
     * "dpl" when the login allows PnL, otherwise "fupl"; getPortfolioFilter adds this key.
     */
    public static String portfolioTypeKey() {
        return NavigationHub.getLoginIntents().isPnlAllowed() ? "dpl" : "fupl";
    }

    /**
     * Protected hook over isSameRow used by the record handler's default row match.
     */
    protected boolean isRowReady(ConidExchange conid, ExpandedRowReceiver receiver,  ExpanderRow expander) {
        return isSameRow(conid, receiver, expander);
    }

    public static ChartTraderStyle getChartType() {
        return DEFAULT_STYLE;
    }

    /**
     * Name used by the base subscription for logging.
     */
    @Override
    public String getLogName() {
        return "ExpandedRowSubscription";
    }
}
