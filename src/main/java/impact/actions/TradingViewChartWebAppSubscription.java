/*
 * Connects a chart web app to the native chart and orders models. Each JSON action from the page
 * goes through preProcessCustomSentData to a process* handler. History requests become a SeriesKey
 * that chartModel loads. The ChartRenderTarget from createChartCallback then receives the result
 * in onBitmapReady and answers with md_history, md_update or an error. Order actions use the
 * orders model: subscribe_orders sends snapshots and a refresh listener resends them, while cancel
 * and modify pass through status checks, a confirmation and ManualCancelTimeHandler.
 * bindChartModel must run before any handler, since nearly every method reads chartModel and the
 * request ids, keys and flags kept in fields.
 */
package impact.actions;

import actions.ImpactActionsListener;

import android.content.DialogInterface;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.base.SubscriptionHost;
import atws.activity.contractdetails.TradingPermissionUtils;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.RestWebAppLoader;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.app.R;
import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.orders.ManualCancelTimeHandler;
import atws.shared.app.Analytics;
import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartPainter;
import atws.shared.chart.ChartRenderTarget;
import atws.shared.chart.ChartStudyUtil;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartTraderStyle;
import atws.shared.orders.OrderStatus;
import atws.shared.persistent.AppConfig;
import atws.shared.web.WebAppParams;

import app.bridge.ConnectionClient;

import atws.shared.chart.BarGraphPainter;

import control.ConnectionController;
import control.PriceRule;
import control.Record;

import history.ConvertRequest;
import history.TimeSeriesPan;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.jaltavio.table.OrderRow;
import app.jaltavio.table.OrdersTableModel;

import app.resources2.ResourceStrings;

import messages.FixMessage;

import model2.ArrayListBase;
import model2.ColumnModelBase;
import model2.ListViewModel;

import app.contracts.ConidExchange;
import app.contracts.ContractDetails;
import app.contracts.SecType;

import app.navigation.NavigationHub;

import orders.OrderListener;
import orders.OrderRecord3;
import orders.OrderSubscriptionMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import app.study.Tick2;
import app.study.ChartContext;
import app.study.ChartSettings;
import app.study.ChartType;
import app.study.SeriesKey;

import app.tagging.FieldTags;

import text.StringUtils;

import utils.FeaturesHelper;
import utils.Logger;
import utils.Logger2;
import utils.UrlParams;

import melneno.RestWebAppType;
import melneno.WebAppUrlHolder;
import melneno.WebDrivenCommand;
import melneno.WebDrivenManager;

/**
 * Each instance serves one chart page. Requests from the page and data from the chart model meet
 * in the fields below, so the order in which they arrive decides what is sent back.
 */
public class TradingViewChartWebAppSubscription extends RestWebAppSubscription {

    /**
     * Gives the first bar's time as year, month and day, a dash, then 24-hour time. The English
     * locale keeps the text the same on every device, because onBitmapReady compares these strings
     * against lastStartTime.
     */
    public static final DateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.ENGLISH);

    /**
     * nightly builds are used when settings are not locked
     */
    public static boolean nightlyBuild = !isSettingsLocked();

    public static final Logger logger = new Logger("TvChart: ");

    /**
     * The state that refreshView sets and onCancelStarted activates, so the host shows the order
     * view after a cancel.
     */
    public final ActivityHost.ActivityHandler orderViewState = new ActivityHost.ActivityHandler( true );
    /**
     * Shows text from a failed or rejected cancel through setMessageState.
     */
    public final ActivityHost.MessageAction messageState = new ActivityHost.MessageAction();
    /**
     * A single shared dialog handler. It remembers the order between showCancelConfirmation and
     * the user's answer.
     */
    public final CancelOrderConfirmation cancelOrderHandler = new CancelOrderConfirmation();
    /**
     * Stays 0 until the page sends get_md_update with a nonzero requestID. While it is 0,
     * sendMarketUpdate drops every update; once set, it is echoed as requestID in each md_update.
     */
    public int marketUpdateRequestId;
    /**
     * The last nonzero requestID from get_md_history. It is echoed in md_history replies and
     * md_history errors.
     */
    public int mdHistoryRequestId;
    /**
     * Null means the bar interval has not yet gone out as static_data since the last
     * get_md_update, which resets it.
     */
    public String sentInterval;
    /**
     * Null means the underlying symbol has not yet gone out as static_data since the last
     * get_md_update, which resets it.
     */
    public String sentSymbol;
    /**
     * The formatted time of the first bar in the last data passed on. If the next data starts at
     * the same time and no history is pending, only an update is sent. resubscribe clears it.
     */
    public String lastStartTime;
    /**
     * True only while super.resubscribe runs, so that loadWebApp forces a page reload in that
     * window.
     */
    public boolean inResubscribe;
    /**
     * Set by each get_md_history and cleared when a snapshot or an error is sent. While it is set,
     * the next accepted data is sent as md_history instead of md_update.
     */
    public boolean pendingSnapshot;
    /**
     * The key of the last history request that had no pan direction. reload requests it again, and
     * onBitmapReady accepts data for it.
     */
    public SeriesKey initialTimeSeriesKey;
    /**
     * The key of the latest history request, whatever its direction. Data for any key other than
     * this one or initialTimeSeriesKey is dropped.
     */
    public SeriesKey pendingTimeSeriesKey;
    /**
     * The resolution string from the last get_md_update. It is sent once as "itvl" in static_data.
     */
    public String resolution;
    /**
     * Static, so the missing-side analytics event goes out at most once per process, across every
     * chart instance.
     */
    public static boolean orderWithoutSideReported;
    /**
     * Stays -1 until subscribe_orders brings a nonzero requestID. The value is echoed in every
     * subscribe_orders snapshot.
     */
    public int subscribeRequestId = -1;
    /**
     * Set only when subscribe_orders arrives for a supported contract. Until then, refresh
     * callbacks and preBind send no snapshots.
     */
    public boolean ordersRequestedByWebApp;
    /**
     * Set by bindChartModel. Handlers read chart data, the price rule and the orders model through
     * it.
     */
    public ChartSubscription chartModel;
    /**
     * One Runnable instance is kept so that removeRefreshListener can detach the same object that
     * addRefreshListener attached.
     */
    public final Runnable ordersModelCallback = this::onOrdersModelCallback;

    /** ids of orders that were already done when the web app subscribed to orders */
    public final List doneOrderIds = new ArrayList();

    public TradingViewChartWebAppSubscription( BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams params ) {
        super( subscriptionKey, params );
    }


    /**
     * Settings count as locked when there is no AppConfig instance yet, or when it reports a
     * public network. Both nightlyBuild and the URL logic depend on this answer.
     */
    public static boolean isSettingsLocked() {
        return AppConfig.instance == null || AppConfig.instance.isPublicNetwork();
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.TRADING_VIEW_CHART;
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new TradingViewRestWebAppUrlLogic( this );
    }

    public void refreshView() {
        // Switches the host to the order view state, for example after a cancel that succeeded.
        setState( orderViewState );
    }

    /**
     * Builds the series key for a web app history request, bringing its period and bar size within
     * what the stream settings allow for this security type. The value from getSecurityTypeCode is used
     * as the security type code here. direction -1 pans backward; any other value means no pan.
     */
    public final SeriesKey createTimeSeriesKey( String timePeriod, String barSize, int direction, int totalBars, boolean outsideRth, int endIndex ) {
        // Every limit comes from the stream settings for the contract's security type code. For
        // that reason chartModel must already hold data.
        final Record data = (Record) chartModel.getData();
        final String secType = data.getSecurityTypeCode();
        ChartSettings streamInfo = data.getStreamInfo();
        ChartType chartType = ChartType.BAR;

        final List allowedBarSizes = streamInfo.getBarSizes( secType );
        final List allowedTimePeriods = streamInfo.getTimePeriods( secType );
        final boolean showChartBySeconds = streamInfo.isShowChartBySeconds( secType );
        // Example: with a single allowed bar size and seconds charts enabled, this is false. The
        // request then falls into period mode below, whatever bar size the page asked for.
        final boolean showTimePeriod = allowedBarSizes.size() > 1 || !showChartBySeconds;

        // Period mode needs seconds charts enabled, and either no bar-size choice or an empty bar
        // size from the page. In every other case the bar size is validated instead.
        boolean showChartByPeriod = showChartBySeconds && (!showTimePeriod || !StringUtils.isNotEmpty( barSize ));
        String validatedTimePeriod = null;
        if (showChartByPeriod) {
            // An empty period, or one not in the allowed list, is replaced by the last allowed
            // period. Example: a request for "7y" against a list ending with "5y" becomes "5y".
            validatedTimePeriod = StringUtils.isEmpty( timePeriod ) ? (String) allowedTimePeriods.get( allowedTimePeriods.size() - 1 ) :
                                  (allowedTimePeriods.contains( timePeriod ) ? timePeriod : (String) allowedTimePeriods.get( allowedTimePeriods.size() - 1 ));
            // A line chart is used when there is no bar-size choice, or when bars are not
            // supported for the chosen period. Otherwise the chart type stays BAR.
            if (!showTimePeriod || !streamInfo.isBarChartSupported( secType, validatedTimePeriod )) {
                chartType = ChartType.LINE;
            }
        } else {
            validatedTimePeriod = null;
            // In bar-size mode the period is dropped. An empty or unlisted bar size is mapped to
            // the nearest allowed one through ChartSubscription, and a listed size passes
            // unchanged.
            barSize = StringUtils.isEmpty( barSize ) || !allowedBarSizes.contains( barSize ) ? ChartSubscription.findNearestBarSize( barSize, allowedBarSizes ) : barSize;
        }
        String[] volumeSettings = streamInfo.getVolumeConfig( secType ).getColumns();
        String timeFormat = streamInfo.getTimeFormat( secType );
        // Only -1 pans backward. Positive directions and 0 both load without panning.
        final TimeSeriesPan timeSeriesPan = direction == -1 ? TimeSeriesPan.BACKWARD : TimeSeriesPan.NONE;

        final SeriesKey key = new SeriesKey( ((Record) chartModel.getData()).conidExchange(),
                timeFormat, validatedTimePeriod, barSize,
                chartType, volumeSettings, null, null, outsideRth, ChartStudyUtil.isAutoSubscribe( secType ), timeSeriesPan );
        // totalBars becomes the start index. The end index is set only when positive, so 0 leaves
        // the key's default.
        key.setStartIndex( totalBars );
        if (endIndex > 0) {
            key.setEndIndex( endIndex );
        }

        return key;
    }

    /**
     * Maps the security type to the lowercase names sent as sym_type. Types not listed here fall
     * back to their own getName value.
     */
    public final String getSymbolType( SecType secType ) {
        String symbolType;
        if (secType == SecType.STOCK) {
            symbolType = "stock";
        } else if (secType == SecType.OPTIONS) {
            symbolType = "option";
        } else if (secType == SecType.INDEX) {
            symbolType = "index";
        } else if (secType == SecType.FOREX) {
            symbolType = "forex";
        } else if (secType == SecType.FUTURES) {
            symbolType = "futures";
        } else if (secType == SecType.BAG) {
            symbolType = "spread";
        } else if (secType == SecType.CFD) {
            symbolType = "cfd";
        } else {
            symbolType = secType.getName();
        }
        return symbolType;
    }

    public final String buildSymbolDescription( Record chartData, SecType secType, ContractDetails contractDetails ) {
        // Derivative-like types combine both description lines of the chart record. Futures use
        // the underlying plus the first line, forex uses only the first line, and all other types
        // use the underlying.
        if (secType == SecType.FUTURES_OPTIONS || secType == SecType.OPTIONS || secType == SecType.WARRANT || secType == SecType.COMMODITY || secType == SecType.CFD) {
            return chartData.description1() + " " + chartData.description2();
        }
        if (secType == SecType.FUTURES) {
            return contractDetails.getUnderlying() + " " + chartData.description1();
        }
        if (secType == SecType.FOREX) {
            return chartData.description1();
        }
        return contractDetails.getUnderlying();
    }

    /**
     * Answers get_symbol_data. It tells an ImpactActionsListener activity that the chart is
     * initialized, collects the contract's fields and sends one symbol_data message. JSON errors
     * are only logged, and the method returns null in every case.
     */
    public final String processGetSymbolDataAction( JSONObject rawMessage ) {
        logger.debug( "TradingViewChartWebAppSubscription.processGetSymbolDataAction rawMessage=" + rawMessage );
        BaseActivity baseActivity = (BaseActivity) activity();
        if (baseActivity instanceof ImpactActionsListener) {
            ((ImpactActionsListener) baseActivity).tvChartInitialized();
        }

        final Record chartData = (Record) chartModel.getData();

        final ContractDetails contractDetails = chartData.getContractDetails();
        final String underlying = contractDetails.getUnderlying();
        final String companyName = contractDetails.getCompanyName();
        final String listingExchange = contractDetails.getListingExchange();
        final String description = contractDetails.getDescription();
        final String industry = contractDetails.getIndustry();
        final String category = contractDetails.getCategory();
        final String secType = chartData.getSecurityTypeCode();
        final SecType currentSecType = SecType.fromCode( secType );
        final String symbolType = getSymbolType( currentSecType );
        final String currency = chartData.getCurrency();
        final String priceScale = chartData.getPriceScale();
        final String minMov = chartData.getMinMove();
        final String minMov2 = chartData.getMinMove2();
        final String directedExchangeStr = chartData.directedExchange();
        final ConidExchange conidEx = chartData.getContractSpec();
        //compute exchange
        String exchange = null;
        if (StringUtils.isNotEmpty( directedExchangeStr )) {
            exchange = directedExchangeStr;
        } else {
            final String conidExchangeStr = conidEx.getExchange();
            if (StringUtils.isNotEmpty( conidExchangeStr )) {
                exchange = conidExchangeStr;
            } else {
                exchange = listingExchange;
            }
        }

        String symbolDescription = buildSymbolDescription( chartData, currentSecType, contractDetails );

        logger.debug( "underlying=" + underlying + "; description=" + description + "; companyName=" + companyName + "; listingExchange=" + listingExchange +
                "; industry=" + industry + "; category=" + category + "; secType=" + secType + "; currency=" + currency +
                "; priceScale=" + priceScale + "; minMov=" + minMov + "; minMov2=" + minMov2 +
                "; directedExchange=" + directedExchangeStr +
                "; conidEx=" + conidEx + "; exchange=" + exchange + "; symbolDescription=" + symbolDescription
        );

        // list_exch prefers the listing exchange. Only when that is empty does it reuse the
        // exchange computed above.
        final String finalExchange = StringUtils.isEmpty( listingExchange ) ? exchange : listingExchange;
        String finalPriceScale = priceScale;
        // A price scale in exponent notation is converted to plain digits. For example, "1E+2"
        // becomes "100" through BigDecimal.toPlainString. If parsing fails, the original string is
        // kept and an error is logged.
        if (finalPriceScale != null && finalPriceScale.contains( "E" )) {
            try {
                String fixed = new BigDecimal( finalPriceScale ).toPlainString();
                logger.warning( "priceScale with E '" + finalPriceScale + "'. Fixed to '" + fixed + "'" );
                finalPriceScale = fixed;
            } catch (Exception e) {
                logger.err( "invalid priceScale = " + finalPriceScale );
            }
        }

        try {
            final JSONObject dataJson = new JSONObject();
            dataJson.put( "sym", underlying );
            dataJson.put( "sym_des", symbolDescription );
            dataJson.put( "sym_type", symbolType );
            dataJson.put( "exch", exchange );
            dataJson.put( "list_exch", finalExchange );
            dataJson.put( "currency", currency );
            if (StringUtils.isNotEmpty( industry )) {
                dataJson.put( "industry", industry );
            }
            if (StringUtils.isNotEmpty( category )) {
                dataJson.put( "sector", category );
            }

            dataJson.put( "minmov", minMov );
            // minmov2 is sent only when it is present. The fractional flag is added only when it
            // is not the string "0".
            if (StringUtils.isNotEmpty( minMov2 )) {
                dataJson.put( "minmov2", minMov2 );
                if (!StringUtils.isEqual( minMov2, "0" )) {
                    dataJson.put( "fractional", "true" );
                }
            }
            if (StringUtils.isNotEmpty( finalPriceScale )) {
                dataJson.put( "pricescale", finalPriceScale );
            }

            final JSONArray allowedBarSizesJson = new JSONArray();
            final ChartSettings streamInfo = chartData.getStreamInfo();
            final List allowedBarSizes = streamInfo.getBarSizes( secType );
            logger.debug( "allowedBarSizes=" + allowedBarSizes );

            for (Iterator iterator = allowedBarSizes.iterator(); iterator.hasNext(); ) {
                String barSize = (String) iterator.next();
                allowedBarSizesJson.put( barSize );
            }
            dataJson.put( "allowed_bar_size", allowedBarSizesJson );

            final JSONArray allowedTimePeriodJson = new JSONArray();
            final List allowedTimePeriods = streamInfo.getTimePeriods( secType );
            logger.debug( "allowedTimePeriods=" + allowedTimePeriods );

            for (Iterator iterator = allowedTimePeriods.iterator(); iterator.hasNext(); ) {
                String timePeriod = (String) iterator.next();
                allowedTimePeriodJson.put( timePeriod );
            }

            dataJson.put( "allowed_time_period", allowedTimePeriodJson );
            // Sent as the string "true" or "false", not as a JSON boolean.
            dataJson.put( "outside_rth", Boolean.toString( streamInfo.isOutsideRth() ) );

            final JSONObject resultDataJson = new JSONObject();
            resultDataJson.put( "symbol_data", dataJson );

            final JSONObject result = new JSONObject();
            result.put( "action", "symbol_data" );
            result.put( "data", resultDataJson );
            logger.debug( " symbol_data json for webapp=" + result );

            boolean sent = directSendJsonToWebApp( result );
            logger.debug( "  directSendMessageToWebApp success=" + sent );
        } catch (JSONException symbolDataException) {
            logger.err( "symbol_data error: " + symbolDataException, symbolDataException );
        }
        return null;
    }

    /**
     * Answers get_md_update. It records a nonzero requestID and the resolution, then clears
     * sentInterval and sentSymbol so that the next md_update carries static_data again. If
     * resolution is missing, optString yields an empty string, and "itvl" is left out.
     */
    public final String processGetMarketUpdateAction( JSONObject rawMessage ) {
        logger.debug( "TradingViewChartWebAppSubscription.processGetMarketUpdateAction rawMessage=" + rawMessage );
        JSONObject dataJson = rawMessage.optJSONObject( "data" );
        if (dataJson != null) {
            final int requestId = dataJson.optInt( "requestID" );
            if (requestId != 0) {
                marketUpdateRequestId = requestId;
            }
            resolution = dataJson.optString( "resolution" );
            sentInterval = null;
            sentSymbol = null;
        }
        return null;
    }

    /**
     * Answers get_md_history. The defaults are a 1y period, a 1d bar size, 100 bars, no pan,
     * regular hours only and no end index. Each default is replaced only by a nonempty or nonzero
     * value from "data".
     */
    public final String processGetMdHistoryAction( JSONObject rawMessage ) {
        logger.debug( "TradingViewChartWebAppSubscription.processGetMdHistoryAction rawMessage=" + rawMessage );
        String timePeriod = "1y";
        String barSize = "1d";
        int direction = 0;
        int totalBars = 100;
        boolean outsideRth = false;
        int endIndex = 0;

        JSONObject dataJson = rawMessage.optJSONObject( "data" );
        if (dataJson != null) {
            final int requestId = dataJson.optInt( "requestID" );
            if (requestId != 0) {
                mdHistoryRequestId = requestId;
            }
            final String timePeriodRawStr = dataJson.optString( "period" );
            if (StringUtils.isNotEmpty( timePeriodRawStr )) {
                timePeriod = timePeriodRawStr;
            }

            final String barSizeRawStr = dataJson.optString( "bar" );
            if (StringUtils.isNotEmpty( barSizeRawStr )) {
                barSize = barSizeRawStr;
            }

            // A first_request of 1 forces direction to 0, so the first load never pans, even if a
            // direction was sent.
            direction = dataJson.optInt( "direction" );
            final int firstRequest = dataJson.optInt( "first_request" );
            if (firstRequest == 1) {
                direction = 0; // first request loads without direction
            }

            final int totalBarsRaw = dataJson.optInt( "totalBars" );
            if (totalBarsRaw != 0) {
                totalBars = totalBarsRaw;
            }

            // The end index is read from the "multiplier" field. A value of 0 leaves endIndex at
            // 0, and createTimeSeriesKey then does not set it.
            final int endIndexRaw = dataJson.optInt( "multiplier" );
            if (endIndexRaw != 0) {
                endIndex = endIndexRaw;
            }

            outsideRth = dataJson.optBoolean( "outside_rth", false );
        }

        final SeriesKey timeSeriesKey = createTimeSeriesKey( timePeriod, barSize, direction, totalBars, outsideRth, endIndex );

        // Only a request without panning is remembered as the key that reload requests again.
        if (direction == 0) { // initial key, requested again on reload
            this.initialTimeSeriesKey = timeSeriesKey;
        }
        // Always replaced, so only the newest history request is matched in onBitmapReady. The
        // initial key above also stays acceptable.
        pendingTimeSeriesKey = timeSeriesKey;

        logger.debug( " request chart TimeSeriesKey=" + timeSeriesKey );
        // Set before the request, so that the data it produces reaches the page as md_history and
        // not as md_update.
        pendingSnapshot = true;
        chartModel.requestChartData( timeSeriesKey, false );
        return null;
    }

    @Override
    public boolean directSendMessageToWebApp( String data ) {
        logger.debug( "TradingViewChartWebAppSubscription.directSendMessageToWebApp data=" + data );
        return super.directSendMessageToWebApp( data );
    }

    /**
     * Forwards the studies JSON field of the server reply to the page unchanged. If the field is
     * absent, nothing is sent.
     */
    public final void convertStudiesResponse( FixMessage response ) {
        logger.debug( "ConvertTradingViewStudiesMessage.response: message=" + response );
        String s = FieldTags.STUDIES_JSON.get( response.getFields() );
        logger.debug( " json=" + s );
        if (s != null) {
            final boolean sent = directSendMessageToWebApp( s );
            logger.debug( "  directSendMessageToWebApp success=" + sent );
        }
    }

    /**
     * Answers get_indicators. When the time format supports studies and allowed bar sizes exist, a
     * ConvertRequest is sent, and its reply is forwarded by convertStudiesResponse. Otherwise an
     * empty indicators list is sent at once.
     */
    public final String processGetIndicatorsAction( JSONObject rawMessage ) {
        logger.debug( "TradingViewChartWebAppSubscription.processGetIndicatorsAction rawMessage=" + rawMessage );
        final Record data = (Record) chartModel.getData();
        final String secType = data.getSecurityTypeCode();
        ChartSettings streamInfo = data.getStreamInfo();
        final String timeFormat = streamInfo.getTimeFormat( secType );
        List subscribedBarSizes = null;
        if (streamInfo.isStudiesSupported( timeFormat )) {
            subscribedBarSizes = ChartSubscription.getAllowedBarSizes( secType );
        }
        if (Logger2.isNullOrEmpty( subscribedBarSizes )) {
            logger.debug( "no studies configured" );
            String emptyStudiesJSON = "{\"data\":{\"indicators\":[]},\"action\":\"indicators\"}";
            final boolean sent = directSendMessageToWebApp( emptyStudiesJSON );
            logger.debug( "  directSendMessageToWebApp success=" + sent );
        } else {
            final ConvertRequest msg = ConvertRequest.create( subscribedBarSizes );
            logger.debug( "requesting ConvertTradingViewStudies convertRequest=" + msg );
            ConnectionController.getInstance().sendMessage( msg, response -> convertStudiesResponse( response ) );
        }
        return null;
    }

    /**
     * Answers save_chart_settings by writing the chart type, period or bar size, and outside-RTH
     * flag into AppConfig. The outside_rth value is read first. If it is present but not a
     * boolean, getBoolean throws, and nothing is saved.
     */
    public final String processSaveChartSettingsAction( JSONObject rawMessage ) {
        logger.debug( "TradingViewChartWebAppSubscription.processSaveChartSettingsAction rawMessage=" + rawMessage );

        JSONObject dataJson = rawMessage.optJSONObject( "data" );
        if (dataJson != null) {
            try {
                final String lastChartType = dataJson.optString( "last_chart_type" );
                final String lastTimePeriod = dataJson.optString( "last_time_period" );
                final String lastBarSize = dataJson.optString( "last_bar_size" );
                final Boolean outsideRth = dataJson.has( "outside_rth" ) ? dataJson.getBoolean( "outside_rth" ) : null;

                logger.debug( "processSaveChartSettingsAction: lastChartType=" + lastChartType + "; lastBarSize=" + lastBarSize + "; lastTimePeriod=" + lastTimePeriod + "; outsideRth=" + outsideRth );

                // The type name is upper-cased before lookup. When forName returns null, the
                // stored chart type stays unchanged.
                ChartType chartType = ChartType.forName( lastChartType.toUpperCase() );
                if (chartType != null) {
                    AppConfig.instance.setChartType( chartType.getName() );
                }

                // Period and bar size exclude each other: saving one clears the other. If both
                // arrive, the bar size wins because it is written last. Example: period "1M" with
                // bar "1h" stores bar "1h" and a null period.
                if (StringUtils.isNotEmpty( lastTimePeriod )) {
                    AppConfig.instance.setChartPeriod( lastTimePeriod );
                    AppConfig.instance.setChartBarSize( null );
                }

                if (StringUtils.isNotEmpty( lastBarSize )) {
                    AppConfig.instance.setChartBarSize( lastBarSize );
                    AppConfig.instance.setChartPeriod( null );
                }

                if (outsideRth != null) {
                    AppConfig.instance.setChartOrth( outsideRth );
                }
            } catch (JSONException socialSettings) {
                logger.err( "processSaveChartSettingsAction error: " + socialSettings, socialSettings );
            }
        }
        return null;
    }

    /**
     * Answers subscribe_orders. On a supported contract, the done orders are recorded first, so
     * the snapshot that follows leaves out orders already finished at subscription time. An
     * unsupported contract leaves ordersRequestedByWebApp false, so no later snapshots go out.
     */
    public final String processSubscribeOrdersAction( JSONObject rawMessage ) {
        logger.debug( "TradingViewChartWebAppSubscription.processSubscribeOrdersAction rawMessage=" + rawMessage );
        JSONObject dataJson = rawMessage.optJSONObject( "data" );
        if (dataJson != null) {
            final int requestId = dataJson.optInt( "requestID" );
            if (requestId != 0) {
                subscribeRequestId = requestId;
            }
        }
        Record data = (Record) chartModel.getData();
        if (ChartTraderModel.isSupportedContract( data )) {
            ordersRequestedByWebApp = true;
            saveDoneSnapshotOrders();

            sendOrdersSnapshot( "processSubscribeOrdersAction: " );
        } else {
            logger.err( "processSubscribeOrdersAction: subscribe ignored - chartTrader not Supported for " + data );
        }
        return null;
    }

    /**
     * Adds the id of each order the model currently reports as done to doneOrderIds, without
     * duplicates. Rows without an order record are skipped. If the orders model is null, only an
     * error is logged.
     */
    public final void saveDoneSnapshotOrders() {
        final ListViewModel ordersModel = chartModel.getOrdersModel();
        if (ordersModel == null) {
            logger.err( "saveDoneSnapshotOrders ignored: null ordersModel" );
            return;
        }
        final ArrayListBase tableRows = ordersModel.getItems();
        final int itemsCount = tableRows.size();
        logger.debug( "saveDoneSnapshotOrders: ordersModel.size=" + itemsCount );
        for (int i = 0; i < itemsCount; i++) {
            final ColumnModelBase tableRow = tableRows.getRow( i );
            logger.debug( " tableRow[" + i + "]=" + tableRow );
            final OrderRecord3 orderRecord = ((OrderRow) tableRow).getOrderRecord();
            logger.debug( "  orderRecord=" + orderRecord );
            if (orderRecord != null) {
                final Long id = orderRecord.getOrderId();
                final String orderStatus = orderRecord.getStatus();
                logger.debug( "   id=" + id + "; orderStatus=" + orderStatus );
                if (OrderStatus.orderDone( orderStatus )) {
                    if (!doneOrderIds.contains( id )) {
                        doneOrderIds.add( id );
                        logger.debug( " added to doneSnapshotOrders: " + orderRecord.getDescription() );
                    }
                }
            }
        }
        logger.debug( " doneSnapshotOrders.size=" + doneOrderIds.size() + ": " + doneOrderIds );
    }

    /**
     * Sends the current order list as one JSON string. When buildOrdersJson returns null (no model
     * or a JSON error), nothing is sent.
     */
    public final void sendOrdersSnapshot( String messagePrefix ) {
        JSONObject orderMessage = buildOrdersJson();
        logger.debug( messagePrefix + orderMessage );
        if (orderMessage != null) {
            final String orderJson = orderMessage.toString();
            boolean b = directSendMessageToWebApp( orderJson );
            logger.debug( " directSendMessageToWebApp success=" + b );
        }
    }

    /**
     * Builds the subscribe_orders message from the orders model. Rows are skipped when they belong
     * to another conid, were done at subscription time, are cancelled or have no side. Returns
     * null when there is no orders model or a JSON error occurs.
     */
    public final JSONObject buildOrdersJson() {
        final ListViewModel ordersModel = chartModel.getOrdersModel();
        if (ordersModel == null) {
            logger.err( "buildOrdersJson ignored: null ordersModel" );
            return null;
        }
        try {
            final ArrayListBase tableRows = ordersModel.getItems();
            final int itemsCount = tableRows.size();
            logger.debug( "buildOrdersJson: ordersModel.size=" + itemsCount );

            final JSONArray ordersJson = new JSONArray();

            final Record data = (Record) chartModel.getData();

            for (int i = 0; i < itemsCount; i++) {
                final ColumnModelBase tableRow = tableRows.getRow( i );
                logger.debug( " tableRow[" + i + "]=" + tableRow );
                final OrderRecord3 orderRecord = ((OrderRow) tableRow).getOrderRecord();
                if (orderRecord != null) {
                    logger.debug( "  orderRecord=" + orderRecord );

                    final ConidExchange orderConidEx = orderRecord.getConidExchange();
                    // An order with no conid/exchange is also treated as belonging to another
                    // symbol and left out.
                    if (orderConidEx == null || data.getContractSpec().getConid() != orderConidEx.getConid()) {
                        logger.debug( "  ignore Attached order for another symbol " + orderRecord.getDescription() );
                        continue;
                    }

                    final Long id = orderRecord.getOrderId();
                    if (doneOrderIds.contains( id )) {
                        logger.debug( "  ignore snapshot time DONE order " + orderRecord.getDescription() );
                        continue;
                    }

                    final String orderStatus = orderRecord.getStatus();
                    if (StringUtils.isEqual( OrderStatus.CANCELLED.getId(), orderStatus )) {
                        logger.debug( "  ignore cancelled order " + orderRecord.getDescription() );
                        continue;
                    }

                    final String orderDesc = orderRecord.getDescription();
                    final String priceStr = orderRecord.getPrice();
                    final Character orderSide = orderRecord.getSide();
                    // A missing side is logged on every snapshot, but the analytics report is sent
                    // only once per process.
                    if (orderSide == null) {

                        String message = "Error: orderRecord without side: " + orderRecord;
                        logger.log(message, true);

                        if (!orderWithoutSideReported) {
                            reportMissingSide(orderRecord);
                            orderWithoutSideReported = true;
                        }

                        continue;
                    }

                    Number orderQty = orderRecord.getTotalQty();
                    Double orderPrice = null;
                    // An empty or unparsable price leaves orderPrice null. org.json's put then
                    // removes the key, so the order goes out without "price".
                    if (StringUtils.isNotEmpty( priceStr )) {
                        try {
                            orderPrice = Double.parseDouble( priceStr );
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    final JSONObject order = new JSONObject();
                    order.put( "id", id.toString() );
                    order.put( "qty", orderQty );
                    order.put( "side", orderSide.toString() );
                    order.put( "price", orderPrice );
                    order.put( "orderDesc", orderDesc );
                    ordersJson.put( order );
                }
            }

            final JSONObject data1 = new JSONObject();
            // The requestID is -1 when subscribe_orders came without a nonzero id.
            data1.put( "requestID", subscribeRequestId );
            data1.put( "orders", ordersJson );

            final JSONObject result = new JSONObject();
            result.put( "action", "subscribe_orders" );
            result.put( "data", data1 );
            logger.debug( " buildOrdersJson json for webapp=" + result );
            return result;
        } catch (JSONException e) {
            logger.err( "error in buildOrdersJson: " + e, e );
            return null;
        }

    }

    /**
     * Sends an analytics exception event with two parameters: a hash of the user name under
     * METHOD, and the order record's text with a fixed tag under ERROR.
     */
    public final void reportMissingSide(OrderRecord3 orderRecord) {

        Map map = new HashMap();
        map.put( Analytics.Param.METHOD.id(), Analytics.userHash(AppConfig.instance.getUname()));
        String error = "mp19969: " + orderRecord;
        map.put(Analytics.Param.ERROR.id(), error);

        Exception exception = new Exception( "mp19969: orderRecord without side" );
        Analytics.logEvent(Analytics.Event.EXCEPTION, exception, map);
    }

    /**
     * Answers modify_order. Only a nonempty orderId is passed on to modifyOrder, and all checks
     * happen there.
     */
    public final String processModifyOrderAction( JSONObject rawMessage ) {
        final Logger logger1 = logger;
        logger1.debug( "TradingViewChartWebAppSubscription.processModifyOrderAction rawMessage=" + rawMessage );
        String orderIdString = null;

        JSONObject dataJson = rawMessage.optJSONObject( "data" );
        if (dataJson != null) {
            final String orderIdArg = dataJson.optString( "orderId" );
            if (StringUtils.isNotEmpty( orderIdArg )) {
                orderIdString = orderIdArg;
                modifyOrder( orderIdString );
            }
        }
        return null;
    }

    /**
     * Opens the order editor through an ImpactActionsListener activity. This happens only when the
     * id parses, the user is authorized, the orders model exists, the order is found and its
     * status allows cancellation. Every failed check is logged, and the method returns without
     * action.
     */
    public final void modifyOrder( String orderIdStr ) {
        logger.debug( "modifyOrder orderIdStr=" + orderIdStr );
        final long orderId = parseOrderId( "onModifyOrder", orderIdStr );
        if (orderId == -1) {
            return;
        }

        if (!ConnectionController.getInstance().isAuthorizedFlag()) {
            logger.err( "modifyOrder: ignored - not logged in" );
            return;
        }

        final OrdersTableModel ordersModel = chartModel.getOrdersModel();
        if (ordersModel == null) {
            logger.err( "onModifyOrder ignored: null ordersModel" );
            return;
        }
        OrderRecord3 order = findOrderById( orderId, ordersModel );
        logger.debug( " order=" + order );
        if (order == null) {
            logger.err( "onModifyOrder: unknown order with orderId=" + orderIdStr );
            return;
        }

        final String orderStatus = order.getStatus();
        logger.debug( "  orderStatus=" + orderStatus );
        // Modification uses the cancellation rule, so an order that cannot be cancelled also
        // cannot be edited from the chart.
        if (!OrderStatus.cancellationAllowed( orderStatus )) {
            logger.err( "onModifyOrder: modification is not Allowed for orderStatus=" + orderStatus );
            return;
        }

        BaseActivity activity = (BaseActivity) activity();
        if (activity instanceof ImpactActionsListener) {
            ((ImpactActionsListener) activity).openOrderEditActivity( order );
        }
    }

    /**
     * Answers cancel_order. Only a nonempty orderId is passed on to cancelOrder.
     */
    public final String processCancelOrderAction( JSONObject rawMessage ) {
        logger.debug( "TradingViewChartWebAppSubscription.processCancelOrderAction rawMessage=" + rawMessage );
        String orderIdString = null;

        JSONObject dataJson = rawMessage.optJSONObject( "data" );
        if (dataJson != null) {
            final String orderIdArg = dataJson.optString( "orderId" );
            if (StringUtils.isNotEmpty( orderIdArg )) {
                orderIdString = orderIdArg;
                cancelOrder( orderIdString );
            }
        }
        return null;
    }

    /**
     * Runs the same id, authorization and lookup checks as modifyOrder. A read-only login starts
     * the read-only to read-write switch instead. When the status allows cancellation, it shows a
     * confirmation; the cancel itself runs only after confirmation.
     */
    public final void cancelOrder( String orderIdStr ) {
        logger.debug( "cancelOrder requested for orderIdStr=" + orderIdStr );
        final long orderId = parseOrderId( "onModifyOrder", orderIdStr );
        if (orderId == -1) {
            return;
        }

        if (!ConnectionController.getInstance().isAuthorizedFlag()) {
            logger.err( "cancelOrder: ignored - not logged in" );
            return;
        }

        if (NavigationHub.getLoginIntents().isReadOnly()) {
            BaseActivity activity = (BaseActivity) activity();
            if (activity instanceof ImpactActionsListener) {
                ((ImpactActionsListener) activity).startRoRwSwitch();
            }
            return;
        }

        final OrdersTableModel ordersModel = chartModel.getOrdersModel();
        if (ordersModel == null) {
            logger.err( "cancelOrder ignored: null ordersModel" );
            return;
        }
        OrderRecord3 order = findOrderById( orderId, ordersModel );
        logger.debug( " order=" + order );
        if (order == null) {
            logger.err( "cancelOrder: unknown order with orderId=" + orderIdStr );
            return;
        }
        final String acctStr = order.account();
        logger.debug( "  accountStr=" + acctStr );
        final String orderStatus = order.getStatus();
        logger.debug( "  orderStatus=" + orderStatus );
        if (OrderStatus.cancellationAllowed( orderStatus )) {
            cancelOrderHandler.showCancelConfirmation( order );
        } else {
            logger.err( "cancelOrder: cancelation not Allowed for orderStatus=" + orderStatus );
        }
    }

    public ConnectionController getTradingController() {
        return ConnectionController.getInstance();
    }

    public void onCancelStarted() {
        this.orderViewState.activate();
    }

    /**
     * Holds the order between showing the dialog and the user's answer. Declining does nothing, so
     * the order stays untouched, and the next showCancelConfirmation replaces pendingOrder.
     */
    public class CancelOrderConfirmation extends ActivityHost.ConfirmationBase {
        public OrderRecord3 pendingOrder;

        public CancelOrderConfirmation() {
            super();
        }

        public void showCancelConfirmation( OrderRecord3 order ) {
            this.pendingOrder = order;
            show( ResourceStrings.format( R.string.ARE_YOU_SURE_TO_CANCEL_ORDER_2, order.getDescription() ) );
        }

        @Override
        public void onConfirmed() {  // confirmed
            notifyCancelOrderConfirmed( this.pendingOrder );
        }

        @Override
        public void onDeclined() {
            // declined
        }
    }

    /**
     * Scans the rows in order and returns the first record whose id equals orderId, or null when
     * none matches.
     */
    public static OrderRecord3 findOrderById( final long orderId, final OrdersTableModel orderModel ) {
        ArrayListBase tableRows = orderModel.getItems();
        final int itemsCount = tableRows.size();
        for (int i = 0; i < itemsCount; i++) {
            final OrderRecord3 orderRecord = ((OrderRow) tableRows.getRow( i )).getOrderRecord();
            final Long id = orderRecord.getOrderId();  // orderId
            if (orderId == id) {
                return orderRecord;
            }
        }
        return null;
    }

    /**
     * Returns the parsed id, or -1 for an empty or non-numeric string. Example: "42" gives 42, and
     * "4x" gives -1 with an error logged under the caller's label.
     */
    public final long parseOrderId( String callerMethod, String orderIdStr ) {
        long orderId = -1;
        if (StringUtils.isNotEmpty( orderIdStr )) {
            try {
                orderId = Long.parseLong( orderIdStr );
            } catch (NumberFormatException e) {
                logger.err( callerMethod + ": invalid orderIdStr=" + orderIdStr );
                return -1;
            }
        } else {
            logger.err( callerMethod + ": null orderId" );
            return -1;
        }
        return orderId;
    }

    /**
     * Runs the cancel after confirmation, but only if the user is still authorized and the status
     * still allows cancellation. ManualCancelTimeHandler sends the cancel for the current account.
     * Its host activates the order view once the cancel starts, passes replies to
     * notifyOrderCancelled, and shows rejection reasons as a message.
     */
    public final void notifyCancelOrderConfirmed( OrderRecord3 order ) {
        logger.debug( "onCancelOrderConfirmed for " + order );
        if (!ConnectionController.getInstance().isAuthorizedFlag()) {
            logger.err( "onCancelOrderConfirmed: ignored - not logged in" );
            return;
        }

        final String orderStatus = order.getStatus();
        logger.debug( "  orderStatus=" + orderStatus );
        if (!OrderStatus.cancellationAllowed( orderStatus )) {
            logger.err( "onCancelOrderConfirmed: cancelation not Allowed for orderStatus=" + orderStatus );
            return;
        }

        new ManualCancelTimeHandler( new ManualCancelTimeHandler.ManualCancelHost() {
            @Override
            public Long orderId() {
                return order.getOrderId();
            }

            @Override
            public DialogInterface.OnDismissListener dialogDismissListener() {
                return null;
            }

            @Override
            public void cancelStarted() {
                onCancelStarted();
            }

            @Override
            public FragmentActivity activity() {
                return (FragmentActivity) TradingViewChartWebAppSubscription.this.activity();
            }

            @Override
            public OrderListener cancelOrderProcessor() {
                return new OrderListener() {
                    @Override
                    public void onOrderUpdate( OrderSubscriptionMessage cancelConfirmation ) {
                        notifyOrderCancelled( cancelConfirmation );
                    }

                    @Override
                    public void onRejected( String reason ) {
                        logger.err( "OrderCancel fail(oid=" + order.getOrderId() + "); reason=" + reason );
                        setMessageState( reason );
                    }
                };
            }

            @Override
            public boolean cancelIsAllowed() {
                return true;
            }

            @Override
            public Runnable negativeCalBack() {
                return null;
            }
        } ).cancelOrder( getTradingController().getCurrentAccount() );
    }

    public void setMessageState( String msg ) {
        this.messageState.showMessage( msg );
    }

    /**
     * In a cancel reply, the primary key is read as the failure text and the secondary key as the
     * order id. With failure text, the text is shown; without it, the order view is refreshed. In
     * both cases a fresh order snapshot goes to the page.
     */
    public final void notifyOrderCancelled( OrderSubscriptionMessage confirmation ) {
        logger.debug( "onOrderCancelled confirmation=" + confirmation );
        final String id = confirmation.getSecondaryKey();
        final String errorMessage = confirmation.getPrimaryKey();
        logger.debug( "onOrderCancelled: " + id + ", failureList=" + errorMessage );
        if (StringUtils.isNotEmpty( errorMessage )) {
            setMessageState( errorMessage );
        } else {
            refreshView();
        }
        sendOrdersSnapshot( "processOrderCancelled: " );
    }

    @Override
    public boolean errorHandle( int code, String message ) {
        logger.err( "TradingViewChartWebAppSubscription.errorHandle errorCode=" + code + "; message=" + message );
        return super.errorHandle( code, message );
    }

    /**
     * A nonempty price is run through the chart's price rule and returned as Double.toString of
     * the parsed value. With no rule, or an empty value, the input comes back unchanged.
     */
    @Override
    public String formatPriceValue( String value ) {
        if (StringUtils.isNotEmpty( value )) {
            final PriceRule priceRule = chartModel.getPriceRule();
            if (priceRule != null) {
                value = Double.toString( priceRule.parse( value ).getValue() );
            }
        }
        return value;
    }

    /**
     * After the base reload, the chart is reset and the initial key requested again.
     * pendingSnapshot is not set here, so the data that arrives is passed on as md_update unless a
     * new get_md_history comes first.
     */
    @Override
    public void reload() {
        super.reload();
        if (initialTimeSeriesKey != null) {
            chartModel.resetChart();
            chartModel.requestChartData( initialTimeSeriesKey, false );
        }
    }

    /**
     * A render target with no view behind it. Its only use is to pass chart data to the page.
     * Width is always 1, and each getHeight call returns the next number, starting at 1.
     */
    public ChartRenderTarget createChartCallback() {
        return new ChartRenderTarget() {
            public int nextId = 1;

            @Override
            public ChartTraderStyle getLookAndFeel() {
                return null;
            }

            @Override
            public int getHeight() {
                return nextId++;
            }

            @Override
            public int getWidth() {
                return 1;
            }

            @Override
            public boolean isCancelled( ConidExchange conId ) {
                return false;
            }

            @Override
            public void onTraderLineTouch( ChartTraderLine traderLine, MotionEvent ev ) {
            }

            @Override
            public void showError( String errorText, SeriesKey key ) {
            }

            @Override
            public void onBitmapReady( SeriesKey key, ChartPaintData chartPaintData ) {
                // Data still loading is ignored. The page hears nothing until a finished paint
                // data arrives for an accepted key.
                logger.debug( "onBitmapReady key=" + key + "; pendingSnapshot=" + pendingSnapshot + "; chartPaintData: " + chartPaintData.describe() );
                if (chartPaintData.isLoading()) {
                    return;
                }
                // Data is accepted only for the key of the latest get_md_history request or for
                // the initial key that reload asks for again. Callbacks for any other key are
                // dropped.
                if (!StringUtils.isEqualObject( pendingTimeSeriesKey, key ) &&
                        !StringUtils.isEqualObject( initialTimeSeriesKey, key )) {
                    // key mismatch - ignore
                    logger.err( "onBitmapReady mismatch: waiting timeSeriesKey=" + pendingTimeSeriesKey + "; input timeSeriesKey=" + key );
                    return;
                }
                // With a graph and a main painter, the data goes out as history or as an update.
                // With no graph, only a non-null error text is sent. A graph without a main
                // painter sends nothing.
                final ChartPainter graph = chartPaintData.getGraph();
                if (graph != null) {
                    final BarGraphPainter mainPainter = graph.getMainPainter();
                    if (mainPainter != null) {
                        final ChartContext graphData = mainPainter.getData();
                        final String startTimeFixStr = graphData.getStartTime().getFixDateStr();
                        logger.debug( " factor=" + graphData.getFactor() + "; volumeFactor=" + graphData.getVolumeFactor() + "; startTime.fixDateStr=" + startTimeFixStr );
                        final int ticksNum = graphData.size();
                        logger.debug( "    graphData.size=" + ticksNum );
                        String startTimeStr = null;
                        if (ticksNum > 0) {
                            final Tick2 firstTick = graphData.getTick( 0 );
                            logger.debug( "    firstTick=" + firstTick );
                            final Tick2 lastTick = graphData.getTick( ticksNum - 1 );
                            logger.debug( "    lastTick=" + lastTick );

                            // Only the first bar's time is formatted. It serves as the marker for
                            // whether the loaded series still starts at the same point.
                            long startMillis = firstTick.getTime();
                            Date date = new Date( startMillis );
                            startTimeStr = timestampFormat.format( date );
                            logger.debug( "    startTimeStr=" + startTimeStr );
                        }
                        // if firstTick is the same and no history is pending then skip md_history and go to md_update
                        if (!pendingSnapshot && StringUtils.isEqual( startTimeStr, lastStartTime )) {
                            // skip processSnapshotTicks and go to processUpdateTick
                            sendMarketUpdate( graphData );
                        } else {
                            lastStartTime = startTimeStr;
                            if (pendingSnapshot) {
                                sendMdHistorySnapshot( graphData, startTimeStr );
                            } else {
                                sendMarketUpdate( graphData );
                            }
                        }
                    }
                } else {
                    // no graph: send the error text to the web page
                    final String errorText = chartPaintData.getErrorText();
                    if (errorText != null) {
                        sendMdHistoryError( errorText );
                    }
                }
            }

            // Sends only the last bar as md_update. This happens once the page has asked for
            // updates and the last bar is complete. The interval and symbol are added as
            // static_data only the first time after each get_md_update.
            public final void sendMarketUpdate( ChartContext graphData ) {
                final int ticksNum = graphData.size();
                logger.debug( "processUpdateTick: graphData.size=" + ticksNum );

                if (ticksNum > 0) {
                    if (marketUpdateRequestId == 0) {
                        logger.debug( "MarketUpdate not yet requested by webapp - ignoring" );
                        return;
                    }
                    final Tick2 lastTick = graphData.getTick( ticksNum - 1 );
                    logger.debug( "    lastTick=" + lastTick );
                    try {
                        if (!lastTick.isComplete()) {
                            logger.warning( "ignored: lastTick has no bar data: " + lastTick );
                            return;
                        }

                        boolean addStaticData = false;
                        final JSONObject staticData = new JSONObject();

                        if (sentInterval == null && StringUtils.isNotEmpty( resolution )) {
                            addStaticData = true;
                            staticData.put( "itvl", resolution );
                            sentInterval = resolution;
                        }
                        if (sentSymbol == null) {
                            final Record data = (Record) chartModel.getData();
                            ContractDetails contractDetails = data.getContractDetails();
                            if (contractDetails != null) {
                                final String underlying = contractDetails.getUnderlying();
                                if (StringUtils.isNotEmpty( underlying )) {
                                    addStaticData = true;
                                    staticData.put( "sym", underlying );
                                    sentSymbol = underlying;
                                }
                            }
                        }

                        final JSONObject updateJson = buildTickJson( graphData.getFactor(), graphData.getVolumeFactor(), lastTick );
                        JSONObject resultDataJson = new JSONObject();
                        resultDataJson.put( "requestID", marketUpdateRequestId );
                        resultDataJson.put( "md_update", updateJson );

                        JSONObject result = new JSONObject();
                        result.put( "action", "md_update" );

                        if (addStaticData) {
                            result.put( "static_data", staticData );
                        }

                        result.put( "data", resultDataJson );
                        logger.debug( " md_update json for webapp=" + result );

                        boolean sent = directSendJsonToWebApp( result );
                        logger.debug( "  directSendMessageToWebApp success=" + sent );
                    } catch (JSONException md_update) {
                        logger.err( "processUpdateTick error: " + md_update, md_update );
                    }
                } else {
                    // just ignore this report with empty ticks
                    logger.err( "processUpdateTick IGNORED graphData.size==0" );
                }
            }

            // Sends every bar as md_history with the history requestID. pendingSnapshot is
            // captured and then cleared, so later data becomes updates. With the only caller, the
            // captured value is true, so the price display rule is always included.
            public final void sendMdHistorySnapshot( final ChartContext graphData, final String startTimeStr ) {
                final boolean requestedPriceDisplayRule = pendingSnapshot;
                pendingSnapshot = false;

                try {
                    final long factor = graphData.getFactor();
                    final long volumeFactor = graphData.getVolumeFactor();
                    final JSONArray data = new JSONArray();
                    final int ticksNum = graphData.size();
                    logger.debug( "processSnapshotTicks ticks.num=" + ticksNum + "; requestId=" + mdHistoryRequestId );
                    for (int i = 0; i < ticksNum; i++) {
                        final Tick2 tick = graphData.getTick( i );
                        data.put( buildTickJson( factor, volumeFactor, tick ) );
                    }
                    final JSONObject md_history = new JSONObject();
                    if (startTimeStr != null) {
                        md_history.put( "startTime", startTimeStr );
                    }

                    if (requestedPriceDisplayRule) {
                        addPriceDisplayRule( graphData, md_history );
                    }
                    md_history.put( "data", data );

                    JSONObject dataObject = new JSONObject();
                    dataObject.put( "requestID", mdHistoryRequestId );
                    dataObject.put( "md_history", md_history );

                    JSONObject result = new JSONObject();
                    result.put( "action", "md_history" );
                    result.put( "data", dataObject );
                    logger.debug( " md_history json for webapp=" + result );

                    boolean sent = directSendJsonToWebApp( result );
                    logger.debug( "  directSendMessageToWebApp success=" + sent );
                } catch (JSONException md_history) {
                    logger.err( "processSnapshotTicks error: " + md_history, md_history );
                }
            }

            // Adds the price rule's type and source when at least one is present. Increment steps
            // are added only when the low-edge and value lists are both present and of equal size.
            // Each low edge is parsed through the rule into a number, and each value is kept as a
            // string.
            public final void addPriceDisplayRule( ChartContext graphData, JSONObject md_history ) throws JSONException {
                final PriceRule rule = graphData.getPriceRule();
                Integer ruleType = rule.getType();
                String denomDisplayValue = rule.getSource();
                if (ruleType == null && denomDisplayValue == null) {
                    return;
                }
                JSONObject priceDisplayRuleJson = new JSONObject();
                if (ruleType != null) {
                    priceDisplayRuleJson.put( "ruleType", ruleType );
                }
                if (denomDisplayValue != null) {
                    priceDisplayRuleJson.put( "denomDisplayValue", denomDisplayValue );
                }
                List lowEdges = graphData.getLowEdges();
                List numValues = graphData.getIncrementValues();
                if (lowEdges != null && numValues != null) {
                    int numSize = lowEdges.size();
                    if (numSize == numValues.size()) {
                        JSONArray priceIncArray = new JSONArray();
                        for (int i = 0; i < numSize; i++) {
                            final double edge = rule.parseAny( (String) lowEdges.get( i ) ).getValue();
                            final String value = (String) numValues.get( i );
                            JSONObject obj = new JSONObject();
                            obj.put( "lowEdge", edge );
                            obj.put( "value", value );
                            priceIncArray.put( obj );
                        }
                        priceDisplayRuleJson.put( "priceInc", priceIncArray );
                    }
                }
                md_history.put( "priceDisplayRule", priceDisplayRuleJson );
            }

            // Prices are stored as longs and divided by factor. Example: open 12345 with factor
            // 100 becomes 123.45. Volume is multiplied by volumeFactor instead: 12 with factor 100
            // becomes 1200. Long.MAX_VALUE marks a missing field, which is left out.
            public final JSONObject buildTickJson( final long factor, final long volumeFactor, final Tick2 tick ) throws JSONException {
                final JSONObject tickJson = new JSONObject();
                putScaled( tickJson, "o", tick.getOpen(), factor );
                putScaled( tickJson, "h", tick.getHigh(), factor );
                putScaled( tickJson, "l", tick.getLow(), factor );
                putScaled( tickJson, "c", tick.getClose(), factor );
                long longValue = tick.getVolume();
                if (longValue != Long.MAX_VALUE) { // Long.MAX_VALUE is not sent
                    longValue *= volumeFactor;
                    tickJson.put( "v", longValue );
                }
                tickJson.put( "t", tick.getTime() );
                return tickJson;
            }

            public final void putScaled( final JSONObject tick, final String tag, final long value, final long factor ) throws JSONException {
                if (value != Long.MAX_VALUE) { // Long.MAX_VALUE is not sent
                    tick.put( tag, ((double) value / (double) factor) );
                }
            }

            // Sends the error text as md_history under the history requestID. pendingSnapshot is
            // cleared, so the next accepted data is sent as md_update.
            public final void sendMdHistoryError( final String errorText ) {
                pendingSnapshot = false;
                try {
                    logger.debug( "processError requestId=" + mdHistoryRequestId + "; errorText=" + errorText );
                    JSONObject md_history = new JSONObject();
                    md_history.put( "requestID", mdHistoryRequestId );
                    md_history.put( "error", errorText );

                    JSONObject resultDataJson = new JSONObject();
                    resultDataJson.put( "action", "md_history" );
                    resultDataJson.put( "data", md_history );
                    logger.debug( " md_history json for webapp=" + resultDataJson );

                    boolean success = directSendJsonToWebApp( resultDataJson );
                    logger.debug( "  directSendMessageToWebApp success=" + success );
                } catch (JSONException ex) {
                    logger.err( "processError error: " + ex, ex );
                }
            }
        };
    }

    /**
     * Merges each key of the page's "data" object, except requestID, into the JSON stored under
     * the storage key. Keys sent later overwrite stored ones, and the whole object is saved back.
     * A missing "data" object, or stored text that is not JSON, throws to the caller.
     */
    @Override
    public String processSaveSettingsLocal( JSONObject rawMessage ) throws JSONException {
        final String key = getStorageKey();
        logger.debug( "processSaveSettingsLocal storageKey=" + key );
        if (StringUtils.isNotEmpty( key )) {
            JSONObject savedSettings;
            final String settings = AppConfig.instance.getString( key, null );
            if (StringUtils.isNotEmpty( settings )) {
                savedSettings = new JSONObject( settings );
            } else {
                savedSettings = new JSONObject();
            }
            JSONObject dataJson = rawMessage.getJSONObject( "data" );
            logger.debug( "  dataJson=" + dataJson );
            for (Iterator tvItemKeys = dataJson.keys(); tvItemKeys.hasNext(); ) {
                String tvKey = (String) tvItemKeys.next();
                if (StringUtils.isEqual( tvKey, "requestID" ))
                    continue;
                savedSettings.put( tvKey, dataJson.get( tvKey ) );
            }
            logger.debug( "  updated settingsJson=" + savedSettings );

            final String updateSettingsStr = savedSettings.toString();
            AppConfig.instance.putString( key, updateSettingsStr );
        }
        return null;
    }

    @Override
    public void preBind( SubscriptionHost newHost ) {
        // When the page had subscribed to orders, the refresh listener is attached to the new
        // host's orders model and a snapshot is sent at once, so the page catches up on changes it
        // missed.
        super.preBind( newHost );
        if (ordersRequestedByWebApp) {
            final OrdersTableModel ordersModel = chartModel.getOrdersModel();
            if (ordersModel != null) {
                ordersModel.addRefreshListener( ordersModelCallback );
                sendOrdersSnapshot( "preBind: " );
            }
        }
    }

    /**
     * Removes the same Runnable that bindChartModel and preBind attached.
     */
    public void detachOrdersListener() {
        final OrdersTableModel ordersModel = chartModel.getOrdersModel();
        if (ordersModel != null) {
            ordersModel.removeRefreshListener( ordersModelCallback );
        }
    }

    /**
     * Called on each orders model refresh. A snapshot is sent only after the page has subscribed
     * to orders.
     */
    public final void onOrdersModelCallback() {
        final OrdersTableModel ordersModel = chartModel.getOrdersModel();
        final ArrayListBase tableRows = ordersModel.getItems();
        final int itemsCount = tableRows.size();
        logger.debug( "onOrdersModelCallback ordersRequestedByWebApp=" + ordersRequestedByWebApp + "; ordersModel.size=" + itemsCount );
        if (ordersRequestedByWebApp) {
            sendOrdersSnapshot( "ordersCallback: " );
        }
    }

    @Override
    public String preProcessCustomSentData( JSONObject rawMessage, String custAction ) throws JSONException {
        logger.debug( "TradingViewChartWebAppSubscription.preProcessCustomSentData action=" + custAction + "; rawMessage=" + rawMessage );
        if (StringUtils.isEqual( custAction, "get_symbol_data" )) {
            return processGetSymbolDataAction( rawMessage );
        } else if (StringUtils.isEqual( custAction, "get_md_history" )) {
            return processGetMdHistoryAction( rawMessage );
        } else if (StringUtils.isEqual( custAction, "get_md_update" )) {
            return processGetMarketUpdateAction( rawMessage );
        } else if (StringUtils.isEqual( custAction, "get_indicators" )) {
            return processGetIndicatorsAction( rawMessage );
        } else if (StringUtils.isEqual( custAction, "save_chart_settings" )) {
            return processSaveChartSettingsAction( rawMessage );
        } else if (StringUtils.isEqual( custAction, "subscribe_orders" )) {
            return processSubscribeOrdersAction( rawMessage );
        } else if (StringUtils.isEqual( custAction, "cancel_order" )) {
            return processCancelOrderAction( rawMessage );
        } else if (StringUtils.isEqual( custAction, "modify_order" )) {
            return processModifyOrderAction( rawMessage );
        } else if (StringUtils.isEqual( custAction, "load_settings_local" )) {
            return processLoadSettingsLocalAction();
        }
        logger.warning( "TradingViewChartWebAppSubscription.preProcessCustomSentData unsupported action=" + custAction + "; rawMessage=" + rawMessage );
        return super.preProcessCustomSentData( rawMessage, custAction );
    }

    /**
     * Sends the locally stored settings back as load_settings_local through the web-driven host.
     * Nothing is sent when no settings are stored or there is no host. Stored text that is not
     * JSON throws.
     */
    public final String processLoadSettingsLocalAction() throws JSONException {
        String settings = getLocalSettings();
        logger.debug( "processLoadSettingsLocalAction settings=" + settings );
        if (StringUtils.isNotEmpty( settings )) {
            JSONObject resultDataJson = new JSONObject();
            resultDataJson.put( "action", "load_settings_local" );
            resultDataJson.put( "data", new JSONObject( settings ) );
            WebDrivenHost webDrivenHostActivity = getWebDrivenHost();
            if (webDrivenHostActivity != null) {
                logger.debug( " sendToWebApp: " + resultDataJson );
                webDrivenHostActivity.sendToWebApp( resultDataJson.toString() );
            }
        }
        return null;
    }

    @Override
    public void resubscribe() {
        inResubscribe = true;
        lastStartTime = null;
        super.resubscribe();
        inResubscribe = false;
    }

    @Override
    public void onWebappReady( String onloadUrl, Integer actionId ) {
        logger.debug( "TradingViewChartWebAppSubscription.onPageLoaded url=" + onloadUrl );
        super.onWebappReady( onloadUrl, actionId );
    }

    @Override
    public boolean loadWebApp( WebAppUrlHolder webAppRemoteUrl ) {
        logger.debug( "TradingViewChartWebAppSubscription.loadWebApp m_inResubscribe=" + inResubscribe + "; webAppRemoteUrl=" + webAppRemoteUrl );
        // A page loaded during resubscribe is forced to reload rather than be reused.
        if (inResubscribe) {
            webAppRemoteUrl.setForceReload( true );
        }

        return super.loadWebApp( webAppRemoteUrl );
    }

    /**
     * URL and loading rules for the chart page. Caching, progress display, closing and the
     * external browser are all off, and the locked state follows isSettingsLocked.
     */
    public class TradingViewRestWebAppUrlLogic extends RestWebAppLoader {
        public TradingViewRestWebAppUrlLogic( RestWebAppUrlLogic.UrlLogicCallback callback ) {
            super( callback, RestWebAppType.TRADING_VIEW );
        }

        @Override
        public WebAppParams prepareInitData2( WebAppParams initData ) {
            // When nightlyBuild is set, the base URL is replaced with a fixed nightly page. The
            // unlocked flag always mirrors isSettingsLocked.
            WebAppParams result = super.prepareInitData2( initData );

            if (TradingViewChartWebAppSubscription.nightlyBuild) {
                result.setUrl( "https://webapp.example/trading.view.mobile/nightly/android1/android.html#/" );
            }

            result.setSettingsUnlocked( !TradingViewChartWebAppSubscription.isSettingsLocked() );

            return result;
        }

        @Override
        public boolean isLockedMode() {
            return TradingViewChartWebAppSubscription.isSettingsLocked();
        }

        @Override
        public boolean usesExternalBrowser() {
            return false;
        }

        @Override
        public boolean isCachingEnabled() {
            return false;
        }

        @Override
        public String getTimeZoneParamName() {
            return "time_zone";
        }

        @Override
        public boolean showsProgress() {
            return false;
        }

        @Override
        public boolean isCloseable() {
            return false;
        }

        @Override
        public void reportError( int errorCode, String errorMessage ) {
            // For error code 300, loading switches to a fixed nightly or beta page, chosen by
            // nightlyBuild. The new params are stored for this web app type, and init data is
            // rebuilt from a copy. Loading then finishes instead of reporting the error. Other
            // codes go to the base class.
            if (errorCode == 300) {
                String fallbackUrl = nightlyBuild
                        ? "https://webapp.example/trading.view.mobile/nightly/android1/android.html#/"
                        : "https://webapp.example/trading.view.mobile/beta/android1/android.html#/";

                final WebAppParams webAppParams = new WebAppParams().setUrl( fallbackUrl );
                WebDrivenManager.storeParams( webAppType, webAppParams );
                this.webAppParams = prepareInitData2( webAppParams.clone() );
                finishLoad();
            } else {
                super.reportError( errorCode, errorMessage );
            }
        }

        @Override
        public StringBuilder composeURL( RestWebAppSsoParamsMgr.SsoParams ssoParams ) throws RestWebAppUrlLogic.URLComposeException {
            // Appends the chart's current settings from its series key to the base URL, so the
            // page opens matching the native chart. Without a key, the base URL is returned with
            // nothing added.
            StringBuilder url = super.composeURL( ssoParams );

            final SeriesKey tsKey = chartModel.getTimeSeriesKey();
            if (tsKey == null) {
                logger.err( "TradingViewChartWebAppSubscription.RestWebAppUrlLogic.composeURL null timeSeriesKey" );
                return url;
            }
            String barSize = tsKey.getTimeframe();
            if (barSize != null) {
                UrlParams.appendParam( url, "last_bar_size", barSize );
            }
            // The key's label field supplies the time period, and its fxPanel field supplies the
            // outside-RTH value sent to the page.
            String timePeriod = tsKey.label;
            if (timePeriod != null) {
                UrlParams.appendParam( url, "last_time_period", timePeriod );
            }

            String chartTypeStr = null;
            final ChartType tsKeyChartType = tsKey.getChartType();
            if (tsKeyChartType == ChartType.LINE) {
                chartTypeStr = "line";
            } else if (tsKeyChartType == ChartType.BAR) {
                chartTypeStr = "bar";
            } else if (tsKeyChartType == ChartType.CANDLE) {
                chartTypeStr = "candle";
            }
            if (chartTypeStr != null) {
                UrlParams.appendParam( url, "last_chart_type", chartTypeStr );
            }

            Boolean outsideRth = tsKey.fxPanel;
            if (outsideRth != null) {
                UrlParams.appendParam( url, "outside_rth", outsideRth.toString() );
            }

            // add conid
            final Record data = (Record) chartModel.getData();
            UrlParams.appendParam( url, "conid", data.getContractSpec().getConidStr() );

            String[] volumeSettings = tsKey.options;
            // Volume counts as disabled when the key has no volume columns, whether the array is
            // null or empty.
            boolean disableVolume = volumeSettings == null || volumeSettings.length <= 0;
            UrlParams.appendRawParam( url, "volume_disabled", Boolean.toString( disableVolume ) );

            boolean isTradeable = isTradable( data );
            UrlParams.appendRawParam( url, "tradable", Boolean.toString( isTradeable ) );

            boolean supportsChartTrader = ChartTraderModel.isSupportedContract( data );
            UrlParams.appendRawParam( url, "show_live_orders", Boolean.toString( supportsChartTrader ) );

            UrlParams.appendRawParam( url, "last_login", Long.toString( ConnectionClient.getInstance2().getLoginTime() ) );

            if (FeaturesHelper.instance().useDecoupledData()) {
                UrlParams.appendFlag( url, "use_decoupled_data", Boolean.TRUE );
            }

            logger.debug( "TradingViewChartWebAppSubscription.RestWebAppUrlLogic.composeURL"
                    + " added to url: barSize=" + barSize
                    + "; timePeriod=" + timePeriod
                    + "; chartTypeStr=" + chartTypeStr
                    + "; outsideRth=" + outsideRth );
            return url;
        }

        /**
         * Trading from the chart needs all of these: trading support for the security type, a
         * contract the chart trader supports, buy permission, a non-blank trade key and no EVI
         * availability.
         */
        public final boolean isTradable( Record data ) {
            SecType secType = SecType.fromCode( data.getSecurityTypeCode() );
            boolean isEviAvailable = data.isEviAvailable();

            return secType.isTradingSupported( data )
                    && ChartTraderModel.isSupportedContract( data )
                    && TradingPermissionUtils.isBuyPermission( data )
                    && StringUtils.isNotBlank( data.getTradeKey() )
                    && !isEviAvailable;
        }
    }

    /**
     * Must run before any page action is handled. It stores the model and attaches the orders
     * refresh listener when an orders model exists.
     */
    public void bindChartModel( ChartSubscription chartModel ) {
        this.chartModel = chartModel;
        final OrdersTableModel ordersModel = chartModel.getOrdersModel();
        if (ordersModel != null) {
            ordersModel.addRefreshListener( ordersModelCallback );
        }
    }
}
