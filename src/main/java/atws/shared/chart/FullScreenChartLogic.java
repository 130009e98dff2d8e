/*
 * Drives a full-screen chart page. initialize stores the hosting activity callbacks, resolves
 * theme colours, builds the header holder and, when no subscription exists yet, installs an
 * OrderTypeSupplier for the default or extended market data columns. createChart builds a
 * ChartAdapter whose callbacks toggle the chart trader on start, tell the host when data is ready
 * and route trader line touches to order editing; a click on the chart finishes the activity.
 * Record updates flow through updateRecord into the header. initialize has to run before
 * updateRecord, createDialog or the chart callbacks, since they read host and header.
 */
package atws.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.MktDataAvailability;
import control.Record;
import control.Side;

import java.util.TimeZone;

import app.resources2.ResourceStrings;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import app.contracts.SymbolInfo;

import orders.OrderRecord3;

import resources.AttrIds;
import resources.ColorRes;
import resources.StringIds;
import resources.ViewIds;

import app.study.SeriesKey;

import records.OrderTypeSupplier;

import text.StringUtils;

import utils.Logger2;

public abstract class FullScreenChartLogic extends BaseChartPage {

    /**
     * Market data fields always requested for the page's subscription.
     */
    public static final IntFlags defaultColumns = new IntFlags(MarketDataField.FIELD_0, MarketDataField.FIELD_1, MarketDataField.FIELD_2, MarketDataField.FIELD_470);

    /**
     * Extra fields appended only when impact search is allowed and the TradingView chart is
     * configured.
     */
    public static final IntFlags extendedColumns = new IntFlags(MarketDataField.FIELD_467, MarketDataField.FIELD_468, MarketDataField.FIELD_466, MarketDataField.FIELD_28, MarketDataField.FIELD_29);

    public ChartActivityCallbacks host;
    public ChartSubscriptionHost subscription;
    public ChartHeaderHolder header;

    /**
     * Resolved from theme attributes in initialize; bindRecord picks the alt variants when market
     * data is missing or delayed.
     */
    public int lossColor;
    public int lossAltColor;
    public int neutralColor;
    public int gainColor;
    public int gainAltColor;

    /**
     * Only a ChartSettingsDialog reloads its settings before showing; the id is not consulted.
     */
    public static void prepareDialog(int id, Dialog dialog) {
        if (dialog instanceof ChartSettingsDialog) {
            ((ChartSettingsDialog) dialog).loadSettings();
        }
    }

    public void initialize(final ChartActivityCallbacks host, final View bottomBar) {
        this.host = host;
        final Activity activity = host.getActivity();
        // init returns the SymbolInfo that the header needs for its symbol and exchange text.
        SymbolInfo symbolInfo = init(activity, bottomBar);
        lossColor = BaseUIUtil.resolveColor(activity, AttrIds.loss_color);
        lossAltColor = BaseUIUtil.resolveColor(activity, AttrIds.loss_alt_color);
        neutralColor = BaseUIUtil.resolveColor(activity, AttrIds.neutral_color);
        gainColor = BaseUIUtil.resolveColor(activity, AttrIds.gain_color);
        gainAltColor = BaseUIUtil.resolveColor(activity, AttrIds.gain_alt_color);
        header = new ChartHeaderHolder(activity, symbolInfo);
        subscription = host.getISubscription();
        // An existing subscription is kept, so only the first initialize installs the supplier.
        if (subscription.getSubscription3() == null) {
            IntFlags columns = defaultColumns;
            if (AllowedFeatures.isImpactSearchEnabled() && AppConfig.instance.isTradingViewChart()) {
                columns = columns.addFlags(extendedColumns);
            }
            OrderTypeSupplier s = new OrderTypeSupplier(this.host, columns);
            subscription.setSubscription(s);
        }
        // The header becomes the chart view's listener for visibility and crosshair price updates,
        // but only when a chart already exists.
        if (getChart() != null)
            getChart().getChartView().balloonListener(header);
    }

    @Override
    public void updateRecord(Record rec) {
        // The superclass handles the record first, then the header shows it.
        super.updateRecord(rec);
        header.bindRecord(rec);
    }

    public Dialog createDialog(int id, Bundle bundle) {
        Activity activity = host.getActivity();
        // Id 40 yields a settings dialog only when a chart exists, otherwise null. Id 86 yields
        // the study subscription dialog, and any other id yields null.
        if (id == 40) {
            if (getChart() != null) {
                return new ChartSettingsDialog(activity, getChart(), getRecord(), subscription.getChartActivity(), host.darkTheme());
            }
        } else if (id == 86) {
            return ChartStudyUtil.showStudySubscriptionDialog(bundle, activity);
        }
        return null;
    }

    public void saveState() {
        if (getChart() != null) {
            // Both save and restore use the activity host's saved-state bundle; with no chart they
            // do nothing.
            Bundle b = getActivityHost().getSavedState();
            getChart().saveState(b);
        }
    }

    public void restoreState() {
        ChartAdapter adapter = getChart();
        if (adapter != null) {
            Bundle b = getActivityHost().getSavedState();
            adapter.restoreState(b);
        }
    }

    @Override
    public ChartAdapter createChart(ViewGroup parent) {
        final ChartSubscription activityHost = getActivityHost();
        ChartView.Mode mode = activityHost.getChartController().getMode();
        ChartAdapter c = new ChartAdapter(host.getActivity(), parent, true, activityHost, mode, getRecord()) {
            @Override
            public void onStart() {
                ChartSubscription cs = getActivityHost();
                if (cs != null) {
                    // Toggles the chart trader on each start, so the result depends on the
                    // controller's current state.
                    cs.getChartController().toggleChartTrader();
                }
            }

            @Override
            public void onBitmapReady(SeriesKey series, ChartPaintData bitmapData) {
                super.onBitmapReady(series, bitmapData);
                boolean hasBitmap = bitmapData.hasBitmap();
                String errorText = bitmapData.getErrorText();
                // The host is told only on real data or a final error. No bitmap with the error
                // "loading..." stays silent, "No data" notifies, and a null error without a bitmap
                // stays silent.
                if (hasBitmap || (errorText != null && !errorText.contains("loading")))
                    host.baseNotifyOnData();
            }

            @Override
            public void onTraderLineTouch(ChartTraderLine chartLine, MotionEvent event) {
                ChartView chartView = getChartView();
                ChartLineSelector.showChartLineMenu(new ChartLineSelector.OrderEditCallback() {
                    @Override
                    public void onOrderEdit(Double priceToEdit, OrderRecord3 orderRecord, Long orderId, Side newOrderSide) {
                        if (ChartTraderModel.isDebug())
                            Logger2.log("FullScreenChartActLogic.openOrderEditActivity: price=" + priceToEdit + "; orderId=" + orderId
                                    + "; orderRecord=" + orderRecord + "; newOrderSide=" + newOrderSide);
                        // The order id is only logged; the host gets the price, record and side.
                        host.openOrderEditActivity(priceToEdit, orderRecord, newOrderSide);
                    }

                    @Override
                    public Context context() {
                        return host.getActivity();
                    }
                }, chartLine, event, chartView);
            }
        };
        c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the chart closes the full-screen activity.
                closeActivity();
            }
        });
        return c;
    }

    @Override
    public ChartSubscription getActivityHost() {
        // Looked up through the host on each call rather than cached.
        return host.getISubscription().getActivityHost();
    }

    public void closeActivity() {
        host.getActivity().finish();
    }

    public final void runOnUiThread(Runnable r) {
        host.getActivity().runOnUiThread(r);
    }

    /**
     * Holds the chart header views found in the activity window and fills them from records. As
     * the chart view's listener it also shows the crosshair price and time and switches between
     * the header and its placeholder.
     */
    public class ChartHeaderHolder implements ChartView.ChartViewListener {
        public final View mainView, placeholderView;
        public final View headerLayout;
        public final TextView availabilityView;
        public final TextView priceView;
        public final TextView timeView;
        public final TextView timeZoneView;
        public final TextView symbolView;
        public final TextView exchangeView;
        public final TextView lastPriceView;
        public final TextView changePercentView;
        public final TextView changeView;
        public final SymbolInfo symbolInfo;
        public final int textColor;
        public final int backgroundColor;

        public ChartHeaderHolder(Activity activity, SymbolInfo symbolInfo) {
            this.symbolInfo = symbolInfo;
            Window window = activity.getWindow();

            mainView = window.findViewById(ViewIds.chart_header);
            placeholderView = window.findViewById(ViewIds.chart_header_placeholder);
            lastPriceView = (TextView) window.findViewById(ViewIds.last_price);
            BaseUIUtil.setContentDescriptionRes(lastPriceView, StringIds.last_price, "LAST_PRICE");
            // The layout's initial text colour becomes the default that bindRecord passes when
            // colouring by order type.
            textColor = lastPriceView.getCurrentTextColor();
            backgroundColor = ResourceStrings.getColor(ColorRes.last_price_background);

            changeView = (TextView) window.findViewById(ViewIds.change_price);
            BaseUIUtil.setContentDescriptionRes(changeView, StringIds.change_price, "CHANGE_PRICE");
            changePercentView = (TextView) window.findViewById(ViewIds.change_percent);
            BaseUIUtil.setContentDescriptionRes(changePercentView, StringIds.change_percent, "CHANGE_PERCENT");
            availabilityView = (TextView) window.findViewById(ViewIds.md_availability);
            BaseUIUtil.setContentDescriptionRes(availabilityView, StringIds.md_availability, "MD_AVAILABILITY");

            headerLayout = window.findViewById(ViewIds.window_header_layout);
            BaseUIUtil.setContentDescriptionByMode(headerLayout, null, "WINDOW_HEADER_LAYOUT");

            priceView = (TextView) window.findViewById(ViewIds.price);
            BaseUIUtil.setContentDescriptionRes(priceView, StringIds.price, "PRICE");
            timeView = (TextView) window.findViewById(ViewIds.time);
            BaseUIUtil.setContentDescriptionRes(timeView, StringIds.time, "TIME");
            TextView timeZoneText = (TextView) window.findViewById(ViewIds.time_zone_label);
            BaseUIUtil.setContentDescriptionRes(timeZoneText, StringIds.time_zone, "TIME_ZONE");
            timeZoneView = (TextView) window.findViewById(ViewIds.time_zone);

            symbolView = (TextView) window.findViewById(ViewIds.symbol);
            exchangeView = (TextView) window.findViewById(ViewIds.exchange);

            // Starts hidden with the placeholder shown and all values empty; symbol and exchange
            // come from symbolInfo right away.
            updateFromRecord(null);
            setHeaderVisible(false);
            lastPriceView.setText("");
            changeView.setText("");
            changePercentView.setText("");
            availabilityView.setText("");
            priceView.setText("");
            timeView.setText("");
            // Device default time zone short name, without daylight-saving naming.
            timeZoneText.setText(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        }

        public void bindRecord(final Record record) {
            // Record updates may arrive off the UI thread, so view changes are posted. The record
            // is dereferenced, so it must be non-null.
            FullScreenChartLogic.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String change, change2, orderStatus;
                    int changeColor;

                    int orderType = BaseUIUtil.getOrderTypeFromRecord(record, record.getSecondaryTag(), false);
                    lastPriceView.setBackgroundColor(BaseUIUtil.getColorForOrder(orderType, backgroundColor, true, lastPriceView.getContext()));
                    lastPriceView.setTextColor(BaseUIUtil.getOrderColor(orderType, textColor, true, lastPriceView.getContext()));
                    int displayHint = record.getDisplayHint();
                    lastPriceView.setText(BaseUIUtil.truncateWithSmallSuffix(BaseUIUtil.getColoredLabel(displayHint, record.getLastPrice()), displayHint));

                    change = record.getChange();
                    boolean missingOrDelayedData = MktDataAvailability.isNonDisplayable(record.marketDataAvailability());
                    // Non-numeric change gives the neutral colour. Otherwise negative gives loss
                    // and the rest give gain, with the alt variant when data is missing or
                    // delayed. For example, "-0.50" on delayed data gives lossAltColor and "1.25"
                    // on live data gives gainColor.
                    changeColor = BaseUIUtil.isNotNumeric(change) ? neutralColor
                            : (BaseUIUtil.isNegative(change) ?
                            (missingOrDelayedData ? lossAltColor : lossColor)
                            : (missingOrDelayedData ? gainAltColor : gainColor));
                    BaseUIUtil.setTextAndColor(BaseUIUtil.truncateWithSmallSuffix(change, displayHint), changeView, changeColor);
                    // The change view is hidden entirely when there is no change text.
                    BaseUIUtil.setVisibleOrGone(changeView, StringUtils.isNotEmpty(change));

                    change2 = record.changePercent();
                    change2 = StringUtils.emptyIfNull(change2);
                    if (StringUtils.isNotEmpty(change2))
                        change2 = "(" + BaseUIUtil.wrapBidi(change2) + ")";

                    BaseUIUtil.setTextAndColor(change2, changePercentView, changeColor);
                    BaseUIUtil.setVisibleOrGone(changePercentView, StringUtils.isNotEmpty(change2));
                    orderStatus = BaseUIUtil.getOrderStatusTextForRecord(record, true);
                    availabilityView.setText(orderStatus);

                    updateFromRecord(record);

                    // Text widths changed, so the header is laid out again.
                    headerLayout.requestLayout();
                }
            });
        }

        @Override
        public void setVisibleState(boolean v) {
            setHeaderVisible(v);
            headerLayout.requestLayout();
        }

        @Override
        public void setPriceData(BarGraphPainter.CrossHairData price) {
            priceView.setText(price.priceText());
            timeView.setText(price.timeText());
        }

        public final void setHeaderVisible(boolean isVisible) {
            // Header and placeholder always take opposite visibility, so one of them holds the
            // space.
            BaseUIUtil.setVisibleOrGone(mainView, isVisible);
            BaseUIUtil.setVisibleOrGone(placeholderView, !isVisible);
        }

        public final void updateFromRecord(Record r) {
            String tz = null;
            // With a null record the time zone view is left as is, and tz stays null so the
            // exchange is always shown.
            if (r != null) {
                tz = r.getTimeZone();
                BaseUIUtil.setStatusLabel(timeZoneView, tz);
            }
            String symbolString = symbolInfo.getSymbol();
            symbolView.setText(BaseUIUtil.wrapBidi(symbolString));
            BaseUIUtil.setContentDescriptionByMode(symbolView, symbolString, "SYMBOL");
            String exchangeString = symbolInfo.getExchange();
            // The exchange is hidden when it matches the time zone text, so the same string is not
            // shown twice.
            if (StringUtils.isNotEmpty(exchangeString) && StringUtils.areEqual(exchangeString, tz))
                exchangeString = null;
            exchangeView.setText(exchangeString);
            BaseUIUtil.setContentDescriptionByMode(exchangeView, exchangeString, "EXCHANGE");
        }
    }

}
