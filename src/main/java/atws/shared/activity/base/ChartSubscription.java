/*
 * Connects a chart display to a contract subscription. It builds a SeriesKey from the record's
 * chart settings and the stored AppConfig preferences, subscribes to history through the
 * TimeSeriesManager on AppWorkerThread, and turns the HistoryData it receives into ChartPaintData
 * for the current ChartRenderTarget held in chartPaintCallback. The inner TimeSeriesDataProcessor
 * receives data and failures and ignores any result whose key no longer matches its current key;
 * otherwise it syncs live orders and renders. Hosts attach a paint target through onCreate,
 * addPaintHost, setParentFragment or onResult, and unbindChart clears it; with no target, width
 * and height read 0 and no paint result is delivered. ChartLoadingStates delays work until the
 * study configuration is loaded and shows an hourglass if the load is slow.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import account.Account;

import app.jaltavio.table.OrdersTableModel;
import app.study.ChartSettings;
import app.study.ChartType;
import app.study.SeriesKey;
import app.study.StudyRegistry;

import atws.activity.base.ActivityHost;
import atws.shared.app.AppWorkerThread;
import atws.shared.chart.ChartBitmapThread;
import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartPainter;
import atws.shared.chart.ChartRenderTarget;
import atws.shared.chart.ChartSettingsSaver;
import atws.shared.chart.ChartStudyUtil;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartTraderStyle;
import atws.shared.chart.ChartView;
import atws.shared.persistent.AppConfig;

import atws.shared.util.ConnectionListener;

import control.AllowedFeatures;
import control.ConnectionController;
import control.PriceRule;
import control.Record;
import control.Side;

import history.HistoryData;
import history.SourceWidget;
import history.TimeSeriesListener;
import history.TimeSeriesManager;
import history.TimeSeriesPan;

import app.resources2.ResourceStrings;

import model2.ArrayListBase;

import app.contracts.ConidExchange;

import resources.DimenRes;
import resources.StringIds;

import text.StringUtils;

import utils.DelimitedVector;
import utils.Logger2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also a ChartRenderTarget itself, so renderChart can pass `this` to a ChartBitmapThread and its
 * paint results come back through onBitmapReady, showError and the size getters, which forward to
 * the current paint target.
 */
public class ChartSubscription extends SubscriptionDelegate implements ChartRenderTarget {

    /**
     * Resolved once when the class loads. Used as the progress text whenever data arrives or is
     * rendered with no bars.
     */
    public static final String loadingMessage = ResourceStrings.getString(StringIds.chart_loading);
    public static boolean debugFlag = false;

    /**
     * When false, renderChart hands paint data straight to onBitmapReady on the calling thread's
     * worker queue. When true, it starts a ChartBitmapThread for each render instead.
     */
    public static boolean useBitmapThread = false;
    public final StatefulActivityBase parentActivity;
    public final boolean fullScreen;
    public final ChartTraderModel chartController;
    /**
     * Text shown in place of a chart, such as the requesting-data, loading or error text. Null
     * means nothing is pending; notifyDelegate sends the current value to the paint target.
     */
    public String progressMessage;

    // fields for chart behaviour
    public HistoryData chartData;
    public OrdersTableModel ordersModel;
    /**
     * Volatile because onOrdersChanged replaces the snapshot while worker tasks read it.
     * syncWithOrdersModel reads it once into a local so the null check and the use see the same
     * list.
     */
    public volatile DelimitedVector ordersCopy;
    /**
     * Set only when onSubscribe started the orders refresh itself. onConidReady cancels the
     * refresh only in that case, so a refresh someone else started keeps running.
     */
    public boolean ordersPaused;

    /**
     * Width and height compared against the paint target's size in requestChartData. unbindChart
     * sets both to 0, so the next same-key request after a rebind sees a size change and renders
     * again when the target has a non-zero size.
     */
    public int chartWidth;
    public int chartHeight;
    /**
     * Starts from the app resources and is replaced in bindActivity with the bound activity's
     * dimension. Feeds ChartPainter.computeMaxBars and each ChartBitmapThread.
     */
    public int chartPixelSize = (int) ResourceStrings.getDimension(DimenRes.chart_pixel_size);

    /**
     * Kept so cancelOrdersSubscription can remove the same listener instance that setOrdersModel
     * registered.
     */
    public Runnable ordersRunnable;
    /**
     * Current paint target. Null means unbound: paint results and messages are dropped, width and
     * height read 0, and isCancelled returns true.
     */
    public ChartRenderTarget chartPaintCallback;
    public ChartBitmapThread bitmapThread;
    /**
     * The single time-series listener. Its key is the current key, and every asynchronous result
     * is checked against it before it can touch chartData or progressMessage.
     */
    public final TimeSeriesDataProcessor dataProcessor = new TimeSeriesDataProcessor();
    /**
     * Created once so the addListener call in bindActivity and the removeListener call in
     * unbindChart use the same instance.
     */
    public final ChartTraderModel.ChartTraderListener lineListener;
    public ChartLoadingStates loadingStates;
    public Bundle savedState = new Bundle();

    /**
     * Implemented by a fragment that paints the chart. removePaintHost compares the callback it
     * returns by identity.
     */
    public interface ChartPaintHost {
        ChartRenderTarget getChartPaintCallback();
    }

    /**
     * An activity that supplies the paint target in onCreate. It decides through subscribeInBind
     * whether bindActivity should start the chart subscription right away.
     */
    public interface ChartHostActivity {
        ChartRenderTarget getChartPaintCallback();

        boolean subscribeInBind();

        void updateChartSize();
    }

    public ChartSubscription(StatefulActivityBase activity, boolean full, final ChartView.Mode mode) {
        this(activity, full, new ChartTraderModel(mode));
    }

    public ChartSubscription(StatefulActivityBase activity, boolean full, final ChartView.Mode mode, final boolean doAutoAddLine) {
        this(activity, full, new ChartTraderModel(mode, doAutoAddLine));
    }

    /**
     * chartController must be assigned before initChartPaintMode runs, because that method reads
     * its mode and posts an order sync to the worker.
     */
    public ChartSubscription(StatefulActivityBase activity, boolean full, ChartTraderModel paintController) {
        super();
        this.parentActivity = activity;
        this.fullScreen = full;
        this.lineListener = (line, event) -> onChartLineEvent(line, event);
        this.chartController = paintController;
        initChartPaintMode();
    }

    /**
     * Returns null when the time period is null or when either the subscription manager or
     * AppConfig has chart studies turned off. The null value is passed on as-is into the SeriesKey
     * built by buildTimeSeriesKey.
     */
    public static List getAllowedBarSizes(String timePeriod) {
        List v = null;
        if (timePeriod != null && getSession().getSubscriptionManager().isStudyConfigEnabled() && AppConfig.instance.isChartStudies()) {
            v = StudyRegistry.getStudyList(timePeriod);
        }
        return v;
    }

    public static ConnectionController getSession() {
        return ConnectionController.getInstance();
    }

    /**
     * Converts a bar-size label to minutes, for example "2h" gives 2 * 60 = 120, "1d" gives 1440
     * and "3w" gives 30240. An unknown suffix or an empty number part returns null. A non-numeric
     * number part is logged and returns null. Matching is case-sensitive; a null s returns null.
     */
    public static Integer parseBarSizeMinutes(String s) {
        String s_time = null;
        Integer k = null;
        if (s == null) {
            // no bar size (none stored yet, AppConfig.getChartBarSize): no minutes
        } else if (s.endsWith("min")) {
            // indexOf finds the first occurrence, so the number part ends at the first copy of the
            // suffix text. The same applies to the branches below.
            s_time = s.substring(0, s.indexOf("min"));
            k = 1;
        } else if (s.endsWith("h")) {
            s_time = s.substring(0, s.indexOf("h"));
            k = 60;
        } else if (s.endsWith("d")) {
            s_time = s.substring(0, s.indexOf("d"));
            k = 1440;
        } else if (s.endsWith("w")) {
            s_time = s.substring(0, s.indexOf("w"));
            k = 10080;
        } else if (s.endsWith("m")) {
            s_time = s.substring(0, s.indexOf("m"));
            k = 43200;
        } else if (s.endsWith("y")) {
            s_time = s.substring(0, s.indexOf("y"));
            k = 525600;
        }

        // Skips both an unknown suffix (s_time is still null) and a label that is only the suffix,
        // such as "h", whose number part is "".
        if (StringUtils.isNotEmpty(s_time)) {
            try {
                // The product is not range-checked: with the "y" suffix any count above 4085
                // exceeds the int range and wraps.
                return Integer.parseInt(s_time) * k;
            } catch (NumberFormatException nfe) {
                Logger2.error("Can't parse string to number. String: " + s_time);
            }
        }
        return null;
    }

    /**
     * finds nearest value from list of allowed bar sizes
     */
    public static String findNearestBarSize(String sizeFrom, List allowedSizes) {
        // One allowed size is returned without parsing either string, even when sizeFrom is null.
        // The empty check comes second, so an empty list throws.
        if (allowedSizes.size() == 1) {
            return (String) allowedSizes.get(0);
        }

        if (allowedSizes.isEmpty()) {
            throw new IllegalArgumentException("No allowed sizes for bar chart");
        }

        // A null or unparseable sizeFrom counts as 0 minutes, so the smallest allowed size wins.
        Integer barMin = parseBarSizeMinutes(sizeFrom);
        if (barMin == null) {
            barMin = 0;
        }

        // Keyed by minutes. Allowed labels are lower-cased before parsing, but the original label
        // is returned. Two labels with the same minutes keep the later one; labels that do not
        // parse are left out.
        Map barMinsToBarSize = new HashMap();
        for (Iterator iterator = allowedSizes.iterator(); iterator.hasNext(); ) {
            String bar = (String) iterator.next();
            Integer nextBarMin = parseBarSizeMinutes(bar.toLowerCase());
            if (nextBarMin != null) {
                barMinsToBarSize.put(nextBarMin, bar);
            }
        }

        // Example: sizeFrom "3h" is 180 minutes, and allowed "1h", "4h", "1d" give 60, 240 and
        // 1440. The distances are 120, 60 and 1260, so "4h" is returned. Because the comparison is
        // strict, a tie keeps whichever key the map yields first.
        int currentDistance = Integer.MAX_VALUE;
        Integer nearestMins = null;
        Set mins = barMinsToBarSize.keySet();
        for (Iterator iterator = mins.iterator(); iterator.hasNext(); ) {
            Integer nextMin = (Integer) iterator.next();
            int newDistance = Math.abs(barMin - nextMin);
            if (newDistance < currentDistance) {
                nearestMins = nextMin;
                currentDistance = newDistance;
            }
        }
        // If no allowed label parsed, nearestMins stays null and the lookup returns null.
        return (String) barMinsToBarSize.get(nearestMins);
    }

    /**
     * Copies the registry's study and study-group configs into AppConfig and sets the study flag
     * before running the command, so the command sees persisted study settings.
     */
    public static void runAfterPersistentSetup(Runnable command) {
        AppConfig.instance.setChartStudyConfig(StudyRegistry.studyConfig);
        AppConfig.instance.setChartStudyGroupConfig(StudyRegistry.studyGroupConfig);
        ChartSettingsSaver.ensureStudyFlag();
        command.run();
    }

    /**
     * Ignored unless sKey matches the processor's current key, so a message from an older request
     * cannot overwrite the current one.
     */
    public void updateProgressMessage(SeriesKey sKey, String s) {
        if (StringUtils.equal(sKey, dataProcessor.getKey())) {
            progressMessage = s;
            notifyDelegate();
        }
    }

    public void notifyChartReady(ChartPaintData data) {
        if (chartPaintCallback != null) {
            chartPaintCallback.onBitmapReady(dataProcessor.getKey(), data);
        }
    }

    public void notifyDelegate() {
        notifyDelegateFullScreen(false);
    }

    /**
     * Sends the given text under the given key, not progressMessage. Requires a record to be set.
     */
    public void sendDelegateMessage(SeriesKey seriesKey, final String visibleErrorMessage) {
        if (getData() != null) {
            sendDelegateResult(seriesKey, visibleErrorMessage, false);
        } else {
            getLogger().warning(".notifyDelegateMessage ignored null params");
        }
    }

    /**
     * Delivers a message-only ChartPaintData directly to the paint target on the calling thread,
     * with no key check.
     */
    public void sendDelegateResult(SeriesKey seriesKey, String visibleErrorMessage, boolean fullScreen) {
        if (chartPaintCallback != null) {
            chartPaintCallback.onBitmapReady(seriesKey, new ChartPaintData(visibleErrorMessage, fullScreen));
        }
    }

    /**
     * Sends the current progressMessage. A null sKey sends nothing and logs nothing.
     */
    public void notifyDelegateWithFlag(final SeriesKey sKey, boolean fullScreen) {
        if (getData() != null) {
            if (sKey != null) {
                sendDelegateResult(sKey, progressMessage, fullScreen);
            }
        } else {
            getLogger().warning(".notifyDelegateMessage ignored null params");
        }
    }

    public void notifyDelegateFullScreen(boolean fullScreen) {
        notifyDelegateWithFlag(getTimeSeriesKey(), fullScreen);
    }

    public OrdersTableModel getOrdersModel() {
        return ordersModel;
    }

    /**
     * Passing null for the bar size with panBackward true keeps the current timeframe and label
     * and asks for the earlier range.
     */
    public void panBackward() {
        updateTimeSeriesKey(null, true);
    }

    /**
     * The processor key is cleared first, so the worker in requestChartData sees a different key
     * and issues a fresh request instead of reusing the existing subscription.
     */
    public void resetChart() {
        dataProcessor.setKey(null, fullScreen);
        getSession().getTimeSeriesManager().reset();
        subscribeToChart();
    }

    /**
     * stops live orders updates
     */
    public void cancelOrdersSubscription() {
        if (ordersRunnable != null && ordersModel != null) {
            ordersModel.removeRefreshListener(ordersRunnable);
        }
    }

    /**
     * A new ChartLoadingStates is made only when none exists or the previous one has set
     * studyPending or canceled, which isBusy reads. While a wait is still in progress the call
     * returns without running onReady.
     */
    public void runAfterStudyConfig(Runnable onReady) {
        if (loadingStates == null || loadingStates.isBusy()) {
            loadingStates = new ChartLoadingStates();
            loadingStates.waitForStudies(() -> runAfterPersistentSetup(onReady));
        }
    }

    /**
     * Null or empty input is ignored. The value becomes both the default full-chart period and the
     * current chart period.
     */
    public void saveBarSize(String rawCharBarTimeValue) {
        if (StringUtils.isNotEmpty(rawCharBarTimeValue)) {
            AppConfig.instance.setDefaultFullChartPeriod(rawCharBarTimeValue);
            AppConfig.instance.setChartPeriod(rawCharBarTimeValue);
        }
    }

    /**
     * The stored period and bar size exclude each other: each write clears the other. When the key
     * has both, the bar size is written second and wins. The chart type is saved in every case.
     */
    public void saveSubscription(SeriesKey seriesKey) {
        String rawPeriod = seriesKey.getRawLabel();
        if (StringUtils.isNotEmpty(rawPeriod)) {
            AppConfig.instance.setChartPeriodChanger("SUBSCRIPTION_CHANGER");
            AppConfig.instance.setChartPeriod(rawPeriod);
            AppConfig.instance.setChartBarSize(null);
        }

        String resolvedBarSize = seriesKey.getTimeframe();
        if (StringUtils.isNotEmpty(resolvedBarSize)) {
            AppConfig.instance.setChartBarSize(resolvedBarSize);
            AppConfig.instance.setChartPeriod(null);
        }
        AppConfig.instance.setChartType(seriesKey.getChartType().getName());
    }

    /**
     * Removes the listener from the previous model first, so only the new model calls
     * onOrdersChanged. The model must be non-null.
     */
    public void setOrdersModel(OrdersTableModel model) {
        cancelOrdersSubscription();
        ordersModel = model;
        ordersRunnable = () -> onOrdersChanged();
        model.addRefreshListener(ordersRunnable);
    }

    /**
     * The flag is set right away, but the order sync that uses it is posted to the worker.
     */
    public void setShowJaltaVio(boolean showOrders) {
        chartController.setShowLiveOrder(showOrders);
        final AppWorkerThread worker = AppWorkerThread.getInstance();
        if (worker != null) {
            worker.execute(() -> syncOrdersOnly());
        } else {
            getLogger().warning(".setShowLiveOrder AWorker is null!");
        }
    }

    public Bundle getSavedState() {
        return savedState;
    }

    public void setSavedState(Bundle savedState) {
        this.savedState = savedState;
    }

    /**
     * The reference is cleared only while the thread is alive, after cancelling and interrupting
     * it.
     */
    public void stopBitmapThread() {
        if (bitmapThread != null && bitmapThread.isAlive()) {
            bitmapThread.cancel();
            bitmapThread.interrupt();
            bitmapThread = null;
        }
    }

    /**
     * Returns early with no current account. Expects a Record as data; the symbol and description
     * are read only for the debug log.
     */
    public void requestAlerts() {
        final Account currentAccount = getSession().getCurrentAccount();
        if (currentAccount == null) {
            return;
        }

        final String shortSymbol = ((Record) getData()).symbol();
        final String contractDescription1 = ((Record) getData()).getDescription1();
        if (ChartTraderModel.isDebug()) {
            getLogger().debug("requestAlerts  shortSymbol=" + shortSymbol + "; contractDescription1=" + contractDescription1 + " ...");
        }
        chartController.initAlertListener(currentAccount);
    }

    /**
     * Needs both a record and a key. In tradingView mode no history is requested, but autoAddLine
     * still runs.
     */
    public void subscribeToChart() {
        if (getData() == null) {
            getLogger().warning(getClass().getSimpleName() + ".subscribeToChart ignored - no Record");
            return;
        }
        final SeriesKey sKey = getTimeSeriesKey();
        if (sKey == null) {
            getLogger().warning(getClass().getSimpleName() + ".subscribeToChart ignored - no timeSeriesKey");
            return;
        }

        if (chartController.getMode() != ChartView.Mode.tradingView) {
            requestChartData(sKey, false);
        }
        chartController.autoAddLine();
    }

    public void requestChartData(final SeriesKey sKey, final boolean saveOnSubmit) {
        final ConidExchange source = sKey.getSource();
        // An invalid source stops the request before anything is saved or posted.
        if (source != null && source.isInvalid()) {
            return;
        }

        // Saving runs on the calling thread. The comparison and the subscription run later on the
        // worker.
        if (saveOnSubmit) {
            saveSubscription(sKey);
        }

        final AppWorkerThread worker = AppWorkerThread.getInstance();
        if (worker != null) {
            worker.execute(new Runnable() {
                // The bar count depends on the activity and chartPixelSize, so isSubscribed and
                // subscribe receive the same value for the same key.
                private int maxBars(SeriesKey requestKey) {
                    return ChartPainter.computeMaxBars(parentActivity.activity(), chartPixelSize, requestKey);
                }
                
                private void requestData() {
                    // Resetting firstLoad makes the next handleData refresh the trader lines once.
                    dataProcessor.resetFirstLoad();
                    final SeriesKey requestKey = sKey;
                    final TimeSeriesManager timeSeriesManager = getSession().getTimeSeriesManager();
                    timeSeriesManager.subscribe(requestKey, maxBars(requestKey), SourceWidget.QUOTE_DETAILS, dataProcessor);
                }

                @Override
                public void run() {
                    if (parentActivity.isDestroyed()) {
                        getLogger().warning(".subscribeToChart inWorker ignored - Parent subscription destroyed");
                        return;
                    }

                    // Both read 0 when no paint target is bound.
                    final int h = getHeight();
                    final int w = getWidth();
                    if (ConnectionController.isExtLogEnabled()) {
                        getLogger().log("Subscribe to chart:", true);
                    }

                    final SeriesKey dpKey = dataProcessor.getKey();
                    final TimeSeriesManager timeSeriesManager = getSession().getTimeSeriesManager();
                    final SeriesKey requestKey = sKey;
                    // Whether the manager already has this key and bar count. A same-key request
                    // only skips the network when this is true.
                    boolean manage = timeSeriesManager.isSubscribed(requestKey, maxBars(requestKey), SourceWidget.QUOTE_DETAILS);
                    // Pan requests always go to the manager. They leave the processor key,
                    // chartData and progressMessage unchanged.
                    if (sKey.getPan().isPan()) {
                        requestData();
                    } else {
                        // Same key and still subscribed: no new request. The chart is re-rendered
                        // only if its size or chart type changed and there is data or a message to
                        // show.
                        if (StringUtils.equal(sKey, dpKey) && manage) {
                            if (ConnectionController.isExtLogEnabled()) {
                                getLogger().log("Chart keys are equal:" + sKey.getKey(), true);
                            }

                            if (chartPaintCallback != null) {
                                if (chartData != null || progressMessage != null) {
                                    boolean sizeChanged = chartWidth != h || chartHeight != w;
                                    boolean typeChanged = sKey.getChartType() != dpKey.getChartType();
                                    if (typeChanged || sizeChanged) {
                                        // The key is unchanged, but setKey also records the
                                        // current fullScreen flag.
                                        dataProcessor.setKey(sKey, fullScreen);

                                        if (ConnectionController.isExtLogEnabled()) {
                                            if (chartWidth != h) {
                                                getLogger().log("Chart width changed form:" + chartWidth + " to:" + h, true);
                                            } else if (chartHeight != w) {
                                                getLogger().log("Chart height changed form:" + chartHeight + " to:" + w, true);
                                            } else {
                                                getLogger().log("Chart bitmap is empty", true);
                                            }
                                        }

                                        // Any running bitmap thread is stopped before the stored
                                        // size changes and a new render starts.
                                        stopBitmapThread();

                                        chartWidth = h;
                                        chartHeight = w;

                                        // Data with no bars, or a zero size, shows the loading
                                        // text instead of a chart.
                                        if (chartData != null) {
                                            if (chartData.getBarCount() > 0 && chartWidth > 0 && chartHeight > 0) {
                                                renderChart(chartData);
                                            } else {
                                                progressMessage = loadingMessage;
                                            }
                                        }

                                        if (progressMessage != null) {
                                            notifyDelegate();
                                        }
                                    }
                                }
                            } else if (ConnectionController.isExtLogEnabled()) {
                                getLogger().log("Delegate is null", true);
                            }
                        } else {
                            if (ConnectionController.isExtLogEnabled()) {
                                getLogger().log("New chart data requested for period:" + sKey.getKey(), true);
                            }

                            // The new key is set before anything else, so a late result for the
                            // old key fails the key check in handleData or handleFailure.
                            dataProcessor.setKey(sKey, fullScreen);
                            stopBitmapThread();
                            progressMessage = ResourceStrings.format(StringIds.chart_requesting_data, sKey.getDisplayName());
                            // Clearing chartData also makes getPriceRule return null, so order
                            // syncs are skipped until new data arrives.
                            chartData = null;
                            // Tells the paint target about the requesting-data text, marked full
                            // screen, before the request goes out.
                            notifyDelegateFullScreen(true);
                            requestData();
                        }
                    }
                }
            });

        } else {
            getLogger().err(".subscribeToChart ignored. worker is null");
        }
    }

    /**
     * Needs a price rule from the loaded data, an orders model and an orders snapshot. If any is
     * missing, it only logs a warning.
     */
    public void syncWithOrdersModel() {
        DelimitedVector ordersCopy_ = ordersCopy;
        PriceRule priceRule = getPriceRule();
        if (priceRule == null) {
            getLogger().warning(".syncWithOrdersModel() no priceRule - ignore");
        } else if (ordersModel == null) {
            getLogger().warning(".syncWithOrdersModel() no ordersModel ignore");
        } else if (ordersCopy_ == null) {
            getLogger().warning(".syncWithOrdersModel() no ordersCopy - ignore");
        } else {
            chartController.syncWithOrdersModel(ordersCopy_, priceRule, null, null);
        }
    }

    /**
     * Toggles between line and candle for the current key, requests the data and saves it as the
     * new preference. Returns the new type, or null when there is no key.
     */
    public ChartType subscribeWithBarSize() {
        final SeriesKey sKey = getTimeSeriesKey();
        if (sKey != null) {
            // toggle between line and candle chart
            ChartType oppositeChartType = sKey.getChartType() == ChartType.LINE ? ChartType.CANDLE : ChartType.LINE;

            final Record rec = (Record) getData();
            final String contractDescription1 = rec.getChartKey();

            final ChartSettings chartSettings = rec.getChartSettings();
            final String subscriptionKey = chartSettings.getSubscriptionKey(contractDescription1);
            final String period = sKey.getRawLabel();

            // the candle chart may not support the selected period; use the nearest supported bar size
            String characteristicsBarSize = period;
            // Only when switching to candle. Example: if candle allows "1h" and "1d" and the
            // period is "3h" (180 minutes), the distances are 120 and 1260, so "1h" is used. An
            // empty allowed list makes findNearestBarSize throw.
            if (oppositeChartType == ChartType.CANDLE && !chartSettings.supportsBarSize(contractDescription1, characteristicsBarSize)) {
                List allowedSizes = chartSettings.getBarSizes(contractDescription1); // allowed for Candle
                String nearestBarSize = findNearestBarSize(characteristicsBarSize, allowedSizes);
                if (!StringUtils.isEmpty(nearestBarSize)) {
                    getLogger().log("bar chart does not support selected line timePeriod=" + period + "; switching to nearest supported " + nearestBarSize, true);
                    characteristicsBarSize = nearestBarSize;
                }
            }

            // Volume keys are attached only if the mode wants volume for the new chart type.
            // Otherwise null is passed.
            final boolean wantVolume = chartController.getMode().wantVolume(oppositeChartType);
            SeriesKey next = sKey.withChartType(oppositeChartType, characteristicsBarSize, subscriptionKey, wantVolume ? chartSettings.getVolumeKeys(contractDescription1).toArray() : null);
            requestChartData(next, true);

            return oppositeChartType;
        }
        return null;
    }

    /**
     * Zeroing the size forces the next same-key request to re-render once a target is bound again.
     */
    public void unbindChart() {
        this.chartController.removeListener(lineListener);
        chartPaintCallback = null;
        chartHeight = chartWidth = 0;
    }

    public void resetBitmapCache() {
        chartController.unsubscribeAlerts();
    }

    @Override
    public void onBitmapReady(final SeriesKey sKey, final ChartPaintData result) {
        final AppWorkerThread worker = AppWorkerThread.getInstance();
        if (worker != null) {
            worker.execute(() -> onBitmapReadyAsync(sKey, result));
        } else {
            getLogger().warning(".onBitmapReady AWorker is null");
        }
    }

    public void renderCurrentData() {
        renderChart(chartData);
    }

    @Override
    public int getWidth() {
        return chartPaintCallback != null ? chartPaintCallback.getWidth() : 0;
    }

    public void selectBarSize(final String rawBarSize) {
        updateTimeSeriesKey(rawBarSize, false);
    }

    /**
     * A pan keeps both the timeframe and the label. Otherwise the new value replaces whichever one
     * the current key uses: for a key with timeframe "1h", selecting "1d" gives timeframe "1d" and
     * label null.
     */
    public void updateTimeSeriesKey(String rawBarSize, boolean panBackward) {
        SeriesKey sKey = getTimeSeriesKey();
        if (sKey != null) {
            TimeSeriesPan pan = TimeSeriesPan.NONE;
            String timeframe = null;
            String rawLabel = null;

            if (panBackward) {
                pan = TimeSeriesPan.BACKWARD;
                timeframe = sKey.getTimeframe();
                rawLabel = sKey.getRawLabel();
            } else {
                if (sKey.getTimeframe() != null) {
                    timeframe = rawBarSize;
                } else {
                    rawLabel = rawBarSize;
                }
            }

            // Both empty means the selected value was null or empty. The key is left unchanged.
            if (StringUtils.isEmpty(rawLabel) && StringUtils.isEmpty(timeframe)) {
                getLogger().err(".updateTimeSeriesKey TimeSeries & Bar Size selector failed to select proper value:" + rawBarSize);
                return;
            }
            // Only a label is saved here, and a null label is skipped. requestChartData then saves
            // the whole key.
            saveBarSize(rawLabel);
            sKey = sKey.withLabel(rawLabel, timeframe, pan);
            requestChartData(sKey, true);
        } else {
            getLogger().err(".updateTimeSeriesKey getTimeSeriesKey returns null");
        }
    }

    @Override
    public int getHeight() {
        return chartPaintCallback != null ? chartPaintCallback.getHeight() : 0;
    }

    /**
     * Live orders are shown only when chart trading is enabled, and then either when the user
     * turned them on or when the mode is one of the exit-strategy or post-trade modes.
     */
    public void initChartPaintMode() {
        final boolean traderAllowed = ConnectionController.getInstance().getSubscriptionManager().isChartTraderEnabled();
        final ChartView.Mode mode = chartController.getMode();
        boolean isExitParabolaChart = mode == ChartView.Mode.exitStrategy || mode == ChartView.Mode.exitStrategyNoParabola || mode == ChartView.Mode.postTradeExperience;
        setShowJaltaVio(traderAllowed && (AppConfig.instance.isShowJaltaVio() || isExitParabolaChart));
    }

    @Override
    public void showError(final String errorText, final SeriesKey seriesKey) {
        final AppWorkerThread worker = AppWorkerThread.getInstance();
        if (worker != null) {
            worker.execute(() -> updateProgressMessage(seriesKey, errorText));
        } else {
            getLogger().warning(".showProgress AWorker is null");
        }
    }

    /**
     * Called from onCreate, setParentFragment and onResult. A null activity is only logged. The
     * pixel size is refreshed before any subscription needs it.
     */
    public void bindActivity(Activity activity) {

        if (activity == null) {
            getLogger().err(".bindInt: activity is null");
        } else {
            chartPixelSize = (int) activity.getResources().getDimension(DimenRes.chart_pixel_size);
            chartController.addListener(lineListener);
            initChartPaintMode();
            if (activity instanceof ChartHostActivity) {
                ChartSubscription.ChartHostActivity hostActivity = (ChartSubscription.ChartHostActivity) activity;
                if (hostActivity.subscribeInBind()) {
                    subscribeToChart();
                }
            }
        }
    }

    public ChartTraderModel getChartController() {
        return chartController;
    }

    public void detachChart() {
        cancelOrdersSubscription();
    }

    @Override
    public ChartTraderStyle getLookAndFeel() {
        return chartPaintCallback != null ? chartPaintCallback.getLookAndFeel() : ChartTraderStyle.DEFAULT_STYLE;
    }

    /** The chart is of this contract: it subscribes to it (while resumed). */
    public void setRecord(ConidExchange conidEx, Record record) {
        subscribe(conidEx, record);
    }

    /**
     * No paint target counts as cancelled.
     */
    @Override
    public boolean isCancelled(ConidExchange conidEx) {
        return chartPaintCallback == null || chartPaintCallback.isCancelled(conidEx);
    }

    /**
     * Does nothing without a current key or data. prepareData runs before the bar count is read.
     */
    public void renderChart(HistoryData data) {
        final SeriesKey sKey = dataProcessor.getKey();
        if (sKey != null && data != null) {
            // Labels are drawn only when the key carries at least one option key.
            final boolean showLabels = sKey.getOptions() != null && sKey.getOptions().length > 0;
            ChartPaintData paintData;
            data.prepareData();
            final int barsCount = data.getBarCount();
            if (barsCount > 0) {
                Record rec = (Record) getData();
                final ChartPainter painter = new ChartPainter(data, showLabels, sKey.getChartType(), false, chartController, rec);
                paintData = new ChartPaintData.FullChartPaintData(painter, showLabels, fullScreen, true, chartController.getMode());
                // The chart is visible only once the data's request status is SNAPSHOT.
                paintData.setVisible((data.getRequestStatus() == TimeSeriesManager.RequestStatus.SNAPSHOT));
            } else {
                // No bars: a message-only paint carries the loading text, and progressMessage is
                // set to it as well.
                progressMessage = loadingMessage;
                paintData = new ChartPaintData(progressMessage);
            }

            if (useBitmapThread) {
                bitmapThread = new ChartBitmapThread(this, data, (ConidExchange) getSubscriptionKey(), paintData, chartPixelSize);
                bitmapThread.start();
                if (ConnectionController.isExtLogEnabled()) {
                    getLogger().log("Bitmap thread started:" + sKey.getSource() + " " + data.getDescription(), true);
                }
            } else {
                // Uses the data's own key, so onBitmapReadyAsync drops the result if the current
                // key has changed since.
                onBitmapReady(data.getSeriesKey(), paintData);
                if (ConnectionController.isExtLogEnabled()) {
                    getLogger().log("Will use realtime chart painting:" + sKey.getSource() + " " + data.getDescription(), true);
                }
            }
        }
    }

    @Override
    public void onTraderLineTouch(final ChartTraderLine line, MotionEvent event) {
    }

    /**
     * Stream cleanup runs on the worker. The cache reset and the order-refresh cancel run
     * immediately on the calling thread.
     */
    public void onConidReady(ConidExchange conidEx) {
        AppWorkerThread.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                stopBitmapThread();
                getSession().getTimeSeriesManager().unsubscribe(dataProcessor);
                dataProcessor.setKey(null, fullScreen);
                progressMessage = null;
                chartData = null;
            }
        });
        resetBitmapCache();
        // Cancels the orders refresh only if onSubscribe started it and it is still running.
        if (ordersPaused && ordersModel != null && ordersModel.isRefreshing()) {
            ordersModel.cancelRefresh();
            ordersPaused = false;
        }
    }

    @Override
    public void onCreate(Activity activity) {
        // Only a ChartHostActivity supplies a paint target and gets bound here.
        if (activity instanceof ChartSubscription.ChartHostActivity) {
            ChartSubscription.ChartHostActivity hostActivity = (ChartSubscription.ChartHostActivity) activity;
            chartPaintCallback = hostActivity.getChartPaintCallback();
            bindActivity(activity);
        }
    }

    public String getDefaultBarSize() {
        return AllowedFeatures.isImpactBuild() ? "1d" : "2h";
    }

    /** The host paints the chart from now on (a fragment whose chart view got its size). */
    public void addPaintHost(ChartPaintHost host) {
        chartPaintCallback = host.getChartPaintCallback();
    }

    /** The host stops painting; another host's painting stays. */
    public void removePaintHost(ChartPaintHost host) {
        // Identity comparison: a host that is not the current painter leaves the current one in
        // place.
        if (chartPaintCallback == host.getChartPaintCallback()) {
            chartPaintCallback = null;
        }
    }

    /** The fragment that shows the chart, once laid out: it paints the chart (a ChartPaintHost) and its activity binds it. */
    public void setParentFragment(androidx.fragment.app.Fragment fragment) {
        if (fragment instanceof ChartSubscription.ChartPaintHost) {
            chartPaintCallback = ((ChartSubscription.ChartPaintHost) fragment).getChartPaintCallback();
        }
        // A fragment that is not attached yields a null activity, which bindActivity only logs.
        bindActivity(fragment.getActivity());
    }

    @Override
    public void onResult(atws.activity.base.ResultHost f0) {
        // Only a ChartPaintHost becomes the paint target. A host that is not a Fragment binds with
        // a null activity.
        if (f0 instanceof ChartSubscription.ChartPaintHost) {
            final ChartSubscription.ChartPaintHost host = (ChartSubscription.ChartPaintHost) f0;
            chartPaintCallback = host.getChartPaintCallback();
            bindActivity(f0 instanceof androidx.fragment.app.Fragment ? ((androidx.fragment.app.Fragment) f0).getActivity() : null);
        }
    }

    @Override
    public void onSubscribe() {
        // The controller gets the record before data or alerts are requested.
        chartController.setRecord((Record) getData());
        // Starts the orders refresh only if it is not running yet, and records that with
        // ordersPaused.
        if (ordersModel != null && !ordersModel.isRefreshing()) {
            ordersModel.subscribe();
            ordersPaused = true;
        }

        subscribeToChart();
        requestAlerts();
    }

    @Override
    public void onUnsubscribe(Object subscriptionKey) {
        final ConidExchange conidEx = (ConidExchange) subscriptionKey;
        onConidReady(conidEx);
    }

    /**
     * Null until chart data has arrived, which holds back order syncs.
     */
    public PriceRule getPriceRule() {
        return chartData != null ? chartData.getContext().getPriceRule() : null;
    }

    public List getOrderRows(final SeriesKey sKey) {
        final Record rec = (Record) getData();
        return rec.getChartOrders(sKey);
    }

    public SeriesKey getTimeSeriesKey() {
        final Record rec = (Record) getData();
        // The key is the contract; while there is none, the record tells it.
        final ConidExchange conidEx = getSubscriptionKey() instanceof ConidExchange ? (ConidExchange) getSubscriptionKey() : rec != null ? rec.getConidEx() : null;
        // Both the contract and the record are needed. Otherwise the warning is logged and null is
        // returned.
        if (conidEx != null && rec != null) {
            return buildTimeSeriesKey(rec, conidEx);
        } else {
            getLogger().warning(getClass().getSimpleName() + " returning null TimeSeriesKey since record=" + rec + "; conidEx=" + conidEx);
            return null;
        }
    }

    @Override public String getLogName() {
        return "ChartSubscription";
    }

    /**
     * Chooses between two kinds of key. Time-series-only contracts without a usable stored bar
     * size are keyed by period. All others are keyed by bar size and never use LINE. Stored
     * preferences fill gaps, and any value that is not allowed is moved to the nearest allowed
     * one.
     */
    public SeriesKey buildTimeSeriesKey(final Record rec, final ConidExchange conidEx) {
        final String contractDescription1 = rec.getChartKey();
        final ChartSettings chartSettings = rec.getChartSettings();
        final ChartType defaultChartType = chartSettings.isTimeSeriesOnly(contractDescription1) ? ChartType.LINE : ChartType.BAR;

        ChartType chartType = null;
        // A stored type overrides the default. If the name yields no type, the default applies.
        String cachedChartType = AppConfig.instance.getChartType();
        if (cachedChartType != null) {
            chartType = ChartType.forName(cachedChartType);
        }

        if (chartType == null) {
            chartType = defaultChartType;
        }

        final ChartView.Mode mode = chartController.getMode();
        final boolean wantExtras = mode.wantExtras();
        final boolean wantVolume = mode.wantVolume(chartType);

        String period = AppConfig.instance.getChartPeriod(getDefaultBarSize());
        String barSize = AppConfig.instance.getChartBarSize();
        // The orth setting applies only if the contract's settings also allow it.
        boolean orth = AppConfig.instance.isChartOrth() && chartSettings.isOrthAllowed();
        boolean useIndicators = AppConfig.instance.isChartIndicators();
        boolean useAnnotations = AppConfig.instance.isChartAnnotations();

        final String subscriptionKey = chartSettings.getSubscriptionKey(contractDescription1);
        final List allowedBarSizes = chartSettings.supportsStudies(subscriptionKey) && wantExtras ? getAllowedBarSizes(contractDescription1) : null;
        final List resolvedBarSizes = chartSettings.getResolvedBarSizes(contractDescription1);
        final List lineBarSizes = chartSettings.getLineBarSizes(contractDescription1);
        boolean isTimeSeriesOnly = chartSettings.isTimeSeriesOnly(contractDescription1);

        // A time-series-only contract has a usable bar size only if it resolves more than one.
        final boolean hasProperBarSize = resolvedBarSizes.size() > 1 || !isTimeSeriesOnly;

        // The period-keyed branch is taken only for time-series-only contracts that have no usable
        // bar size or no stored bar size.
        if (isTimeSeriesOnly && (!hasProperBarSize || !StringUtils.isNotEmpty(barSize))) {
            // keyed by chart period, bar size is not used
            final List sizes = chartType != ChartType.LINE ? chartSettings.getBarSizes(contractDescription1) : lineBarSizes;
            if (StringUtils.isEmpty(period)) {
                // An empty period takes the last size in the list.
                period = (String) sizes.get(sizes.size() - 1);
            } else if (!sizes.contains(period)) {
                period = findNearestBarSize(period, sizes);
            }

            // Falls back to LINE when there is no usable bar size or when the chosen period does
            // not support bars.
            if (!hasProperBarSize || !chartSettings.supportsBarSize(contractDescription1, period)) {
                chartType = ChartType.LINE;
            }
            barSize = null;
        } else {
            // keyed by bar size, chart period is not used
            if (chartType == ChartType.LINE) {
                chartType = ChartType.BAR;
            }

            // An empty stored bar size counts as 0 minutes and resolves to the smallest resolved
            // size. A single resolved size is taken as-is.
            if (StringUtils.isEmpty(barSize) || !resolvedBarSizes.contains(barSize)) {
                barSize = findNearestBarSize(barSize, resolvedBarSizes);
            }
            period = null;
        }
        // Volume keys require both the indicators setting and a mode that wants volume. Extra keys
        // require annotations and a mode that wants extras.
        final String[] chartVolumeKeys = useIndicators && wantVolume ? chartSettings.getVolumeKeys(contractDescription1).toArray() : null;
        final String[] chartExtraKeys = useAnnotations && wantExtras ? chartSettings.getExtraKeys().toArray() : null;
        return new SeriesKey(conidEx, subscriptionKey, period, barSize, chartType, chartVolumeKeys, chartExtraKeys, allowedBarSizes, orth, ChartStudyUtil.isAutoSubscribe(contractDescription1), TimeSeriesPan.NONE);
    }

    /**
     * Re-renders on every line event. The touch is forwarded only for lines with a side or an
     * order.
     */
    public void onChartLineEvent(final ChartTraderLine line, MotionEvent event) {
        renderChart(chartData);
        if (line != null && chartPaintCallback != null && (line.getSide() != Side.none || line.getOrder() != null)) {
            chartPaintCallback.onTraderLineTouch(line, event);
        }
    }

    public void onBitmapReadyAsync(SeriesKey sKey, ChartPaintData result) {
        // Drops results for any key other than the current one. Its error text, which may be null,
        // replaces progressMessage before the result is delivered.
        if (StringUtils.equal(sKey, dataProcessor.getKey())) {
            progressMessage = result.getErrorText();
            notifyChartReady(result);
        }
    }

    public void syncAndRender() {
        syncWithOrdersModel();
        renderChart(chartData);
    }

    /**
     * The snapshot is taken on the calling thread. The sync and repaint are posted to the worker
     * only when chart data exists.
     */
    public void onOrdersChanged() {
        final HistoryData data = chartData;
        final ArrayListBase orders = ordersModel.getItems();
        if (ChartTraderModel.isDebug()) {
            getLogger().debug("orders changed (num=" + orders.size() + ") - chart repaint? m_data=" + data);
        }
        ordersCopy = new DelimitedVector(orders);
        if (data != null) {
            final AppWorkerThread worker = AppWorkerThread.getInstance();
            if (worker != null) {
                worker.execute(() -> syncAndRender());
            } else {
                getLogger().warning(".setOrdersModel AWorker is null");
            }
        }
    }

    @Override
    public void onPreResult(atws.activity.base.ResultHost f1) {
        // Unbinds before the superclass handles the result, so no paint reaches a host that is
        // going away.
        unbindChart();
        super.onPreResult(f1);
    }

    @Override
    public void onStart(Activity activity) {
        unbindChart();
    }

    public void syncOrdersOnly() {
        syncWithOrdersModel();
    }

    /**
     * Tracks one wait for the study configuration. studyPending is set when the hourglass's
     * refresh action fires; canceled is set when the wait ends or the connection drops.
     */
    public class ChartLoadingStates {

        public final Runnable clearRunnable;
        public TimerState timerState;
        public LoadingHourglassState hourglassState;

        public boolean studyPending;
        public boolean canceled;

        /**
         * Passed to the hourglass. Setting studyPending makes the later config callback skip
         * onReady.
         */
        public Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                studyPending = true;
            }
        };

        public ChartLoadingStates() {
            super();

            // Removes the hourglass and asks the activity to refresh its dialogs. It does nothing
            // if the hourglass never appeared.
            this.clearRunnable = new Runnable() {
                @Override
                public void run() {
                    if (hourglassState != null) {
                        hourglassState.deactivate();
                        hourglassState = null;
                        parentActivity.updateDialogs();
                    }
                }
            };
        }

        /**
         * The timer stops at once. The hourglass is removed on the worker.
         */
        public void clearStates() {
            if (timerState != null) {
                timerState.deactivate();
                timerState = null;
            }

            final AppWorkerThread worker = AppWorkerThread.getInstance();
            if (worker != null) {
                worker.execute(clearRunnable);
            } else {
                getLogger().warning(".clearStates AWorker is null");
            }
        }

        /**
         * True once the wait has ended in any way, which lets runAfterStudyConfig start a new one.
         */
        public boolean isBusy() {
            return studyPending || canceled;
        }

        public void waitForStudies(final Runnable onReady) {
            // Config already loaded: onReady runs on the calling thread and the wait is marked
            // over.
            if (StudyRegistry.isStudyConfigReady()) {
                onReady.run();
                canceled = true;
                return;
            }

            // A one-shot listener: it removes itself on the first connection change. It clears the
            // states only when that change is a disconnect.
            final ConnectionListener closeSubListener = new ConnectionListener() {
                @Override
                public void onConnectionChanged() {
                    ConnectionController.getInstance().removeListener(this);
                    final boolean connected = ConnectionController.getInstance().isConnected();
                    if (!connected) {
                        getLogger().err("Disconnected while waiting Studies config. cancel and dismiss");
                        clearStates();
                        canceled = true;
                    }
                }
            };

            ConnectionController.getInstance().addListener(closeSubListener);

            // The hourglass appears only if the config is still missing when the timer fires.
            timerState = new TimerState(parentActivity) {
                @Override
                public void onTimeout() {
                    hourglassState = new LoadingHourglassState(parentActivity, true, refreshRunnable);
                    hourglassState.showHourglass();
                }

                @Override
                public String toString() {
                    return "ChartSubscription.TimerState";
                }
            };
            timerState.startTimer();

            // Runs when the config arrives. It removes the connection listener, clears the timer
            // and hourglass, and runs onReady unless the refresh action has already fired.
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    ConnectionController.getInstance().removeListener(closeSubListener);
                    clearStates();

                    if (studyPending) {
                        getLogger().warning("got StudyConfig but request already canceled");
                    } else {
                        onReady.run();
                    }

                    canceled = true;
                }
            };
            StudyRegistry.requestStudyConfig(r);
        }
    }

    /**
     * Wraps the host's activity handler so the loading hourglass can be shown by activating it.
     */
    public class LoadingHourglassState extends atws.shared.activity.base.ActivityHost.ActivityHandler {

        public LoadingHourglassState(atws.shared.activity.base.ActivityHost host, boolean finalRefresh, Runnable resubscribeListener) {
            host.super(finalRefresh, resubscribeListener);
        }

        public void showHourglass() {
            activate();
        }

        @Override
        public String toString() {
            return "ChartSubscription.LoadingHourglassState";
        }

    }

    /**
     * A host subscription state that, once activated, calls onTimeout after a single delay unless
     * it is deactivated first.
     */
    public abstract class TimerState extends atws.shared.activity.base.ActivityHost.SubscriptionState {

        public Timer timer;

        public TimerState(atws.shared.activity.base.ActivityHost host) {
            host.super();
        }

        @Override
        public boolean deactivate() {
            // Cancelling and clearing the timer keeps a pending task from firing after
            // deactivation.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            return super.deactivate();
        }

        @Override
        public void onEnter() {
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // A timer cleared by deactivate before the task runs suppresses the timeout.
                    if (timer != null) {
                        onTimeout();
                    }
                }
            };
            timer = new Timer("TimerState");
            // fire the timeout after a short delay
            timer.schedule(task, 300);
        }

        @Override
        public void onShow() {
        }

        public abstract void onTimeout();

        @Override
        public void onExit() {
        }

        public void startTimer() {
            activate();
        }

    }

    /**
     * Receives history callbacks from the TimeSeriesManager and hops to the worker. It applies a
     * result only when its key equals the current key, writing to the outer class's chartData and
     * progressMessage.
     */
    public class TimeSeriesDataProcessor implements TimeSeriesListener {

        public TimeSeriesDataProcessor() {
        }

        /**
         * Volatile because setKey runs on several threads while the manager's callbacks read the
         * key.
         */
        public volatile SeriesKey key;
        public volatile boolean fullScreenFlag;
        /**
         * True until the first data after a new request refreshes the trader lines.
         */
        public boolean firstLoad = true;

        @Override
        public void fail(final SeriesKey sKey, final SeriesKey newBarSize, final String errorText) {
            final AppWorkerThread worker = AppWorkerThread.getInstance();
            if (worker != null) {
                worker.execute(() -> handleFailure(sKey, newBarSize, errorText));
            } else {
                getLogger().warning("TimeSeriesDataProcessor.fail AWorker is null");
            }
        }

        /**
         * A null newBarSize means a plain failure: chartData is cleared and the error is shown
         * under the current key. Otherwise the error is sent under the suggested key and the
         * current data is kept.
         */
        public void handleFailure(final SeriesKey sKey, final SeriesKey newBarSize, final String errorText) {
            if (StringUtils.equal(key, sKey)) {
                if (newBarSize == null) {
                    chartData = null;
                    progressMessage = errorText;
                    notifyDelegateWithFlag(key, false);
                } else {
                    sendDelegateMessage(newBarSize, errorText);
                }
            }
        }

        @Override
        public void onTimeSeriesDataReceived(final SeriesKey sKey, final HistoryData data) {
            final AppWorkerThread worker = AppWorkerThread.getInstance();
            if (worker != null) {
                worker.execute(() -> handleData(sKey, data));
            } else {
                getLogger().warning(".onTimeSeriesDataReceived AWorker is null");
            }
        }

        public SeriesKey getKey() {
            return key;
        }

        /**
         * Equality uses the key and the full-screen flag, the same fields hashCode uses.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TimeSeriesDataProcessor that = (TimeSeriesDataProcessor) o;

            return StringUtils.equal(key, that.key) && fullScreenFlag == that.fullScreenFlag;
        }

        public void setKey(SeriesKey sKey, boolean fullScreen) {
            this.key = sKey;
            this.fullScreenFlag = fullScreen;
        }

        /**
         * Stale keys are ignored. Orders are synced before rendering, so order lines use the new
         * data's price rule.
         */
        public void handleData(final SeriesKey sKey, final HistoryData data) {
            if (StringUtils.equal(key, sKey)) {
                chartData = data;
                if (chartData != null) {
                    if (ChartTraderModel.isDebug()) {
                        getLogger().debug("got chart data, " + (ordersCopy == null ? "ordersCopy==null" : ("orders num=" + ordersCopy.size())));
                    }

                    if (ordersModel != null) {
                        syncWithOrdersModel();
                    }

                    if (firstLoad) {
                        chartController.refreshLines();
                        firstLoad = false;
                    }
                }
                // Cleared even when the data is null. The no-bars case sets the loading text again
                // through showError.
                progressMessage = null;

                // Renders only while a paint target is bound. Zero bars show the loading text
                // instead.
                if (chartPaintCallback != null) {
                    stopBitmapThread();
                    final int barsNum = chartData != null ? chartData.getBarCount() : 0;
                    getLogger().debug("got " + barsNum + " chart bars");
                    if (barsNum > 0) {
                        renderChart(chartData);
                    } else {
                        showError(loadingMessage, sKey);
                    }
                }
            }
        }

        @Override
        public int hashCode() {
            // Example: a full-screen processor with a null key hashes to 31. The same key without
            // full screen hashes to key.hashCode() alone.
            int result = fullScreenFlag ? 31 : 0;
            result += key != null ? key.hashCode() : 0;
            return result;
        }

        public void resetFirstLoad() {
            firstLoad = true;
        }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("TimeSeriesDataProcessor[");
            sb.append("#" + System.identityHashCode(this) + " " + hashCode() + "; ");
            sb.append("fullScreen=" + fullScreenFlag);
            sb.append("; m_key=" + key + "]");
            return sb.toString();
        }
    }
}
