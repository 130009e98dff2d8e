/*
 * Inflates a mode-specific layout whose chart holder gets a ChartView inside a ScrollableHostView
 * and a ChartTitleView footer, with an optional ChartToolbar, and acts as the ChartRenderTarget
 * that renderers report to. setSize works out the drawing area from the container size, then
 * subscribes again through the ChartSubscription host. onBitmapReady posts each result to the
 * handler, which paints the bitmap or shows error text in the footer and the toolbar tabs. destroy
 * marks the adapter disposed, which isCancelled reports to renderers. The static members keep the
 * upgrade banner and tooltip flags in AppConfig.
 */
package atws.shared.chart;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import app.study.ChartType;
import app.study.SeriesKey;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.app.Analytics;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.ScrollableHostView;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.ConnectionController;
import control.FeatureListener;
import control.Record;

import app.resources2.ResourceStrings;

import app.contracts.ConidExchange;

import resources.DrawableIds;
import resources.StringIds;
import resources.ViewIds;

import java.util.List;

import text.StringUtils;

import utils.Logger;

/**
 * Base class which represents UI part of screen with a chart.
 * <p/>
 * This is NOT a view, it is data display engine, displaying data into the passed parent View.
 */
public class ChartAdapter implements ChartRenderTarget {

    /**
     * Handler() binds to the looper of the thread that constructs the adapter. Construct it on the
     * UI thread so the posts in onBitmapReady run there.
     */
    public final Handler handler = new Handler();
    /**
     * Both strings are read once, when the class loads; showError and ChartBitmapThread fall back
     * to PROGRESS_TEXT when there is no specific message.
     */
    public static final String PROGRESS_TEXT = ResourceStrings.getString(StringIds.chart_progress);

    public static final String WAITING_TEXT = ResourceStrings.getString(StringIds.chart_waiting);
    /**
     * Currently active chart subscription.
     * We use it to get order rows to be displayed on chart.
     */
    public ChartSubscription activityHost;
    public final ChartTraderStyle lookAndFeel;
    public final ViewGroup rootLayout;
    public final ChartToolbar toolbar;
    public final ChartView chartView;
    public final ChartTitleView footerView;
    /**
     * Set only by destroy; isCancelled returns it, which lets renderers drop work for a destroyed
     * adapter.
     */
    public boolean disposed;
    /**
     * While this view is not GONE, setSize takes its current height out of the chart height.
     */
    public final View messageView;
    public final Logger logger;

    public View getRootLayout() {
        return rootLayout;
    }

    public ChartSubscription getActivityHost() {
        return activityHost;
    }

    public ChartView getChartView() {
        return chartView;
    }

    /**
     * Empty hooks for subclasses; refresh, which is handed to the toolbar, calls onStart.
     */
    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * @param host chart subscription which provides the chart data
     */
    public ChartAdapter(final Activity activity, ViewGroup parentView, boolean darkTheme, final ChartSubscription host, final ChartView.Mode mode, Record record) {
        // The host is kept until destroy sets it to null, so the callbacks that call panBackward
        // and selectBarSize check for null, and so does onBitmapReady.
        activityHost = host;

        int layout = mode.getChartLayout();
        // Inflating against parentView without attaching gives rootLayout layout params of the
        // parent's type, which setSize edits later; adding the view is left to the caller, as
        // BaseChartPage.init does.
        rootLayout = (ViewGroup) LayoutInflater.from(activity).inflate(layout, parentView, false);
        lookAndFeel = ChartTraderStyle.createThemeStyle(activity);

        ScrollableHostView scrollView = new ScrollableHostView(activity);

        chartView = new ChartView(activity, darkTheme);
        chartView.mode(mode);
        chartView.setLookAndFeel(lookAndFeel);

        scrollView.addView(chartView);

        // The holder gets the scrolling chart view first and the footer second, and it is made
        // visible whatever the layout declares.
        ViewGroup lis = (ViewGroup) rootLayout.findViewById(ViewIds.chart_holder);
        lis.setVisibility(View.VISIBLE);
        lis.addView(scrollView);

        footerView = new ChartTitleView(activity);
        footerView.setTheme(lookAndFeel);
        lis.addView(footerView);

        // The toolbar, the chart view's labels and the footer all share this one callback object,
        // so bar-size picks and settings requests go the same way from each of them.
        final ChartToolbarCallbacks callback = new ChartToolbarCallbacks() {
            @Override
            public ChartType getSubscriptionParams() {
                return activityHostOf(ChartAdapter.this).subscribeWithBarSize();
            }

            @Override
            public void onToolbarRefresh() {
                if (activityHostOf(ChartAdapter.this) != null) {
                    activityHostOf(ChartAdapter.this).panBackward();
                }
            }

            @Override
            public void showSettingsDialog() {
                activity.showDialog(40);
            }

            @Override
            public void onToolbarAction(String param) {
                // "GEAR" is the string ChartLegendPainter.hitTest returns for a touch on its gear
                // icon; any other value goes to the host as a bar size, and is dropped once the
                // host is gone.
                if (param.equals("GEAR")) {
                    showSettingsDialog();
                } else if (activityHostOf(ChartAdapter.this) != null) {
                    activityHostOf(ChartAdapter.this).selectBarSize(param);
                }
            }
        };

        // Without toolbar support the action pane is hidden and getToolbarHeight returns 0, so
        // setSize gives that height to the chart.
        if (mode.supportToolbar()) {
            ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();
            toolbar = new ChartToolbar(container, rootLayout, callback, mode, () -> refresh(), record, darkTheme);
        } else {
            toolbar = null;
            View actionPane = rootLayout.findViewById(ViewIds.chart_action_pane);
            actionPane.setVisibility(View.GONE);
        }
        chartView.labelListener(callback);
        footerView.setListener(callback);
        messageView = rootLayout.findViewById(ViewIds.chart_message);

        logger = new Logger("ChartAdapter");
    }

    /**
     * The anonymous callback and Runnable classes below read the adapter's fields through these
     * static accessors.
     */
    public static ChartView chartViewOf(ChartAdapter adapter) {
        return adapter.chartView;
    }

    public static ChartTitleView footerOf(ChartAdapter adapter) {
        return adapter.footerView;
    }

    public void restoreState(Bundle inState) {
        chartView.restoreState(inState);
    }

    public void saveState(Bundle outState) {
        chartView.saveState(outState);
    }

    /**
     * The request is not examined: after destroy every request counts as cancelled, and before
     * destroy none does.
     */
    @Override
    public boolean isCancelled(ConidExchange request) {
        return disposed;
    }

    @Override
    public ChartTraderStyle getLookAndFeel() {
        return lookAndFeel;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        footerView.setOnClickListener(listener);
        chartView.setOnClickListener(listener);
    }

    public static ChartToolbar toolbarOf(ChartAdapter adapter) {
        return adapter.toolbar;
    }

    public static int chartHeightOf(ChartAdapter adapter) {
        return adapter.chartHeight;
    }

    public static int chartWidthOf(ChartAdapter adapter) {
        return adapter.chartWidth;
    }

    /**
     * Needs a non-null activityHost; onBitmapReady checks the host before it calls this.
     */
    private List loadRows(SeriesKey key) {
        return activityHost.getOrderRows(key);
    }

    public static List loadRowsOf(ChartAdapter adapter, SeriesKey key) {
        return adapter.loadRows(key);
    }

    public static ChartSubscription activityHostOf(ChartAdapter adapter) {
        return adapter.activityHost;
    }

    /**
     * When notified with impact search enabled and the ad not yet checked, the listener shows the
     * banner only in the UPGRADE state and marks the check as done, so later notifications leave
     * the flags alone.
     */
    public static final FeatureListener UPGRADE_LISTENER = new FeatureListener() {
        @Override
        public boolean isPersistent() {
            return false;
        }

        @Override
        public void onFeaturesChanged(AllowedFeatures allowedFeatures, boolean notify) {
            if (notify && AllowedFeatures.isImpactSearchEnabled() && !AppConfig.instance.isTvChartAdChecked()) {
                boolean ifFreeState = BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.UPGRADE;
                AppConfig.instance.setShowTvChartBanner(ifFreeState);
                AppConfig.instance.setTvChartAdChecked(true);
            }
        }
    };

    /**
     * Both methods pass the same static listener instance, so a removal matches the earlier
     * addition.
     */
    public static void registerUpgradeListener() {
        ConnectionController.instance().allowedFeatures().addListener(UPGRADE_LISTENER);
    }

    public static void unregisterUpgradeListener() {
        ConnectionController.instance().allowedFeatures().removeListener(UPGRADE_LISTENER);
    }

    /**
     * Does nothing unless impact search is enabled. Then the banner flag shows the upgrade
     * message; otherwise the message is hidden and, if the tooltip flag is set, the tooltip
     * container is offered to onNoDataShown.
     */
    public void refreshView(boolean showInactiveRows) {
        if (AllowedFeatures.isImpactSearchEnabled()) {
            if (AppConfig.instance.isShowTvChartBanner()) {
                showUpgradeMessage(showInactiveRows);
            } else {
                View upgrade = rootLayout.findViewById(ViewIds.chart_message);
                upgrade.setVisibility(View.GONE);
                if (AppConfig.instance.isShowTvChartTooltip()) {
                    showMessageIfPresent();
                }
            }
        }
    }

    /**
     * Moves the stored flags one step, from banner to tooltip (as showToolTip says) to nothing.
     * Example: with the banner on, a call with true turns the banner off and the tooltip on, and
     * the next call turns the tooltip off.
     */
    public static void applyUpgradeState(boolean showToolTip) {
        if (AllowedFeatures.isImpactSearchEnabled()) {
            if (AppConfig.instance.isShowTvChartBanner()) {
                AppConfig.instance.setShowTvChartBanner(false);
                AppConfig.instance.setShowTvChartTooltip(showToolTip);
            } else if (AppConfig.instance.isShowTvChartTooltip()) {
                AppConfig.instance.setShowTvChartTooltip(false);
            }
        }
    }

    /**
     * Hides the message at once and moves the flags on with the tooltip turned on, so the next
     * refreshView shows the tooltip instead of the banner.
     */
    public static void hideAndRefresh(View symbolSearch, View view2) {
        symbolSearch.setVisibility(View.GONE);
        applyUpgradeState(true);
    }

    /**
     * Empty hook; showMessageIfPresent calls it only when the layout has a chart_tooltip view.
     */
    public void onNoDataShown(View containerView) {
    }

    public final void showMessageIfPresent() {
        View containerView = rootLayout.findViewById(ViewIds.chart_tooltip);
        if (containerView != null) {
            onNoDataShown(containerView);
        }
    }

    public final void showUpgradeMessage(boolean showInactiveRows) {
        final View symbolSearch = rootLayout.findViewById(ViewIds.chart_message);
        symbolSearch.setVisibility(View.VISIBLE);

        TextView upgradeText = (TextView) rootLayout.findViewById(ViewIds.chart_message_text);
        int textSize = (int) upgradeText.getTextSize();
        String message = ResourceStrings.getString(StringIds.chart_upgrade_message);
        // The span below covers the three characters of {0}. For a message "A {0} B", search is 2
        // and the icon replaces indices 2 to 5.
        int search = message.indexOf("{0}");

        if (showInactiveRows) {
            // Example: "A {0} B" becomes "A  B" when the placeholder is removed, then "A B" when
            // the doubled space is collapsed.
            message = message.replace("{0}", "").replace("  ", " ");
            upgradeText.setText(message);
        } else {
            // replace the "{0}" placeholder with the icon
            Drawable drawable = AppCompatResources.getDrawable(rootLayout.getContext(), DrawableIds.upgrade_icon);
            // The icon is a square as large as the text size in pixels, tinted with the current
            // text color so it matches the words around it.
            drawable.setBounds(0, 0, textSize, textSize);
            DrawableCompat.setTint(drawable, upgradeText.getCurrentTextColor());
            Spannable spannable = new SpannableString(message);
            spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), search, search + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            upgradeText.setText(spannable);
        }

        View close = rootLayout.findViewById(ViewIds.chart_message_close);
        close.setOnClickListener(view -> hideAndRefresh(symbolSearch, view));
    }

    // ----- Record changes

    public void updateRecord(final Record record) {
        if (toolbar != null) {
            toolbar.updateTitle(record);
        }

        if (activityHost != null) {
            activityHost.renderCurrentData();
        }
    }

    // -- UI parameters

    public int chartHeight;
    public int chartWidth;

    /**
     * The last container size setSize accepted; a size equal to it is filtered out before any work
     * is done.
     */
    public int requestedWidth;
    public int requestedHeight;

    public void setSize(int viewWidth, int viewHeight) {
        // A 0x0 size, as seen before layout, is dropped without changing the stored size, so the
        // next real size still counts as a change.
        if (viewWidth == 0 && viewHeight == 0) {
            return;
        }

        // filter out layout events which do not change the size
        if (viewWidth == requestedWidth && viewHeight == requestedHeight) {
            return;
        }

        // After destroy, the size is neither stored nor applied.
        if (isCancelled(null)) {
            return;
        }

        requestedHeight = viewHeight;
        requestedWidth = viewWidth;
        ViewGroup.LayoutParams wrapper = rootLayout.getLayoutParams();
        wrapper.height = viewHeight;
        rootLayout.setLayoutParams(wrapper);

        int toolbarHeight = getToolbarHeight();
        // This is only logged and the computation goes on, so chartHeight can come out zero or
        // negative, which ChartBitmapThread treats as nothing to draw.
        if (viewHeight < toolbarHeight) {
            getLogger().err(("Chart height is set smaller then its toolbar's height."));
        }
        int messageHeight = 0;
        if (messageView != null && messageView.getVisibility() != View.GONE) {
            messageHeight = messageView.getHeight();
        }

        chartWidth = viewWidth;
        // Example: a 1080x1600 container with bottom padding 20, a 120-pixel toolbar and a visible
        // 100-pixel message gives a 1080x1360 chart area.
        chartHeight = requestedHeight - rootLayout.getPaddingBottom() - toolbarHeight - messageHeight;

        ViewGroup.LayoutParams params = chartView.getLayoutParams();
        params.width = chartWidth;
        params.height = chartHeight;
        chartView.setLayoutParams(params);

        // subscribe to chart again to get data with updated params
        if (activityHost != null) {
            activityHost.subscribeToChart();
        }
    }

    /**
     * The null-key and zero-width checks run on the calling thread, often a ChartBitmapThread. A
     * zero chartWidth means setSize has not yet accepted a size, so the result is dropped.
     */
    public void onBitmapReady(final SeriesKey key, final ChartPaintData paintData) {
        if (key == null) {
            getLogger().err("onBitmapReady ignored - TimeSeriesKey is null", new Exception("trace"));
            Analytics.logEvent(Analytics.Event.EXCEPTION, new Exception("trace"), "mp18391: onBitmapReady ignored - TimeSeriesKey is null");
            return;
        }

        if (chartWidth == 0) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                String errorText = paintData.getErrorText();
                boolean loading = paintData.isLoading();
                boolean canPaint = paintData.hasBitmap();

                if (utils.Logger2.isDebugEnabled()) {
                    getLogger().log("onBitmapReady().run() errorText=" + errorText + "; canPaint=" + canPaint + "; " + key);
                }

                boolean showChart = canPaint;
                // setErrorMessage is always called first. The chart stays visible only when the
                // chart view accepts the error text and the key is a pan; otherwise the text goes
                // to the footer and the toolbar tabs, but only while the host is subscribed and
                // has data.
                if (!canPaint) {
                    if (!chartViewOf(ChartAdapter.this).setErrorMessage(errorText) || !key.getPan().isPan()) {
                        // check if we are still subscribed to the chart.
                        if (activityHostOf(ChartAdapter.this) != null && activityHostOf(ChartAdapter.this).isSubscribed() && activityHostOf(ChartAdapter.this).getData() != null) {
                            List<String> rows = loadRowsOf(ChartAdapter.this, key);
                            String tabName = key.getTitle();
                            footerOf(ChartAdapter.this).setText(errorText, chartWidthOf(ChartAdapter.this), chartHeightOf(ChartAdapter.this), rows, tabName);
                            if (toolbarOf(ChartAdapter.this) != null) {
                                toolbarOf(ChartAdapter.this).updateTabs(errorText, loading, rows, key.getTimeframe() != null, tabName, key.getChartType());
                            }
                        } else {
                            // Without a subscribed host that has data, the footer keeps its
                            // previous text but is still made visible below.
                            getLogger().err("NO chartSubscription when processing error. errorText=" + errorText);
                        }
                    } else {
                        showChart = true;
                    }
                } else {
                    // The chart view gets the bitmap even when the host or its data is missing;
                    // only the tab update needs them.
                    if (activityHostOf(ChartAdapter.this) == null) {
                        getLogger().err("NO chartSubscription when chart is done (could be painted).");
                    } else if (activityHostOf(ChartAdapter.this).getData() == null) {
                        getLogger().err("NO chartSubscription's params when chart is done (could be painted).");
                    } else {
                        if (toolbarOf(ChartAdapter.this) != null) {
                            List<String> rows = loadRowsOf(ChartAdapter.this, key);
                            toolbarOf(ChartAdapter.this).updateTabs(null, loading, rows, key.getTimeframe() != null, key.getTitle(), key.getChartType());
                        }
                    }
                    chartViewOf(ChartAdapter.this).setChartPaintData(paintData);
                }
                // Exactly one of the chart view and the footer ends up visible.
                BaseUIUtil.setVisibleOrGone(chartViewOf(ChartAdapter.this), showChart);
                BaseUIUtil.setVisibleOrGone(footerOf(ChartAdapter.this), !showChart);
            }
        });
    }

    // -- ChartRenderTarget implementation

    @Override
    public int getHeight() {
        return chartHeight;
    }

    @Override
    public int getWidth() {
        return chartWidth;
    }

    /**
     * An empty or null message becomes PROGRESS_TEXT. Nothing is shown until setSize has set a
     * width, and any exception from the delivery is logged, not thrown.
     */
    public void showError(String message, final SeriesKey seriesKey) {
        try {
            if (!StringUtils.isNotEmpty(message)) {
                message = PROGRESS_TEXT;
            }

            if (chartWidth > 0) {
                onBitmapReady(seriesKey, new ChartPaintData(message));
            }

        } catch (Exception e) {
            getLogger().err("Failed to show progress!", e);
        }
    }

    @Override
    public void onTraderLineTouch(ChartTraderLine line, MotionEvent event) {
    }

    // Hides the chart, destroys the chart view and drops the subscription host
    public void destroy() {
        // Runnables that onBitmapReady has already posted still run after this; they find
        // activityHost null and log a missing chartSubscription where they need one.
        rootLayout.setVisibility(View.GONE);
        disposed = true;
        chartView.destroy();
        activityHost = null;
    }

    public Logger getLogger() {
        return logger;
    }

    public int getToolbarHeight() {
        return toolbar != null ? toolbar.getContentHeight() : 0;
    }

    public final void refresh() {
        onStart();
    }
}
