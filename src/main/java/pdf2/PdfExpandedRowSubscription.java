/*
 * Drives the chart bitmap shown in one expanded strategy row. On subscribe it shows a please-wait
 * bitmap and asks TaskRunner for the strategy chart, with responses going to the parent
 * PdfStrategiesSubscription's listener. That listener calls refreshChart on success and
 * updateChartData on error. Every push to the bound ExpandedRowListener passes through
 * canUpdateRow, so only data for the current subscription key reaches the row, and each push hands
 * over a new BitmapItem built from rowData.
 */
package pdf2;

import android.app.Activity;
import android.graphics.Bitmap;

import app.tagging.FieldTags;
import app.resources2.ResourceStrings;

import atws.activity.pdf.PdfChartPainter;
import atws.app.R;
import atws.shared.activity.base.ExpandedRowListener;
import atws.shared.activity.base.StateHost;
import atws.shared.activity.base.SubscriptionDelegate;
import atws.shared.ui.table.BitmapItem;

import control.ConnectionController;

import messages.FixMessage;

import model2.ColumnModelBase;

import pdfmodel.StrategyChart;

import rowstate.ExpandedRowState;

import text.StringUtils;

import utils.Logger2;

public class PdfExpandedRowSubscription extends SubscriptionDelegate implements StateHost {
    /**
     * Pixel size of every chart and message bitmap, read once from dimension resources when the
     * class loads.
     */
    public static final int chartWidth = ResourceStrings.getDimensionPixels(R.dimen.pdf_strategy_chart_width);
    public static final int chartHeight = ResourceStrings.getDimensionPixels(R.dimen.pdf_strategy_chart_height);
    /**
     * Bitmap state for the current key; it is kept across subscriptions when the key still
     * matches.
     */
    public BitmapItem rowData;
    /**
     * Bound by onCreate and cleared by onStart; while it is null, refresh and update pushes are
     * skipped.
     */
    public ExpandedRowListener rowListener;
    public PdfStrategiesSubscription parent;

    public PdfExpandedRowSubscription(final PdfStrategiesSubscription parent) {
        this.parent = parent;
    }

    @Override
    public String getLogName() {
        return "PdfExpandedRowSubscription";
    }

    @Override
    public void onCreate(final Activity activity) {
        // An activity that does not implement ExpandedRowListener is logged and left unbound.
        if (!(activity instanceof ExpandedRowListener)) {
            Logger2.err("Unable to bind to non " + ExpandedRowListener.class.getSimpleName() + "activity: " + activity);
            return;
        }

        rowListener = (ExpandedRowListener) activity;

        // Rebinding while subscribed pushes the current bitmap at once instead of waiting for new
        // data.
        if (isSubscribed()) {
            refreshRow((String) getSubscriptionKey()); // update current state
        }
    }

    @Override
    public void onSubscribe() {
        final String key = (String) getSubscriptionKey();

        // Clean chart data from previous subscription.
        if (rowData == null || !rowData.matches(key)) {
            rowData = new BitmapItem(key);
        }

        // Set waiting bitmap initially.
        final String waitingText = ResourceStrings.getString(R.string.PLEASE_WAIT_WHILE_LOADING_CHART);
        final Bitmap waitingChart = PdfChartPainter.drawMessage(chartWidth, chartHeight, waitingText);
        rowData.setBitmap(waitingChart, waitingText);
        // rowListener is not checked here, so onSubscribe needs a bound listener.
        rowListener.onExpandedRowDataUpdate(new BitmapItem(rowData));

        // The request comes from the row's ExpandedRowState. Results and errors go to
        // parent.getListener(), not to this object.
        TaskRunner.instance().queryStrategyChart(key, ((ExpandedRowState) getData()).getRequest(), parent.getListener());
    }

    @Override
    public void clearPendingState(Object key) {
        // Clearing a pending state re-pushes the current row data for that key.
        refreshRow((String) key);
    }

    @Override
    public void onUnsubscribe(final Object subscriptionKey) {
        clearRowData((String) subscriptionKey);
    }

    @Override
    public void onStart(final Activity activity) {
        // This mirrors onCreate: only an ExpandedRowListener activity clears the bound listener.
        if (!(activity instanceof ExpandedRowListener)) {
            Logger2.err("Unable to unbind from non " + ExpandedRowListener.class.getSimpleName() + " activity: " + activity);
            return;
        }

        rowListener = null;
    }

    public void clearRowData(final String key) {
        setSubscription(null, null);
    }

    /**
     * Force update of row data and calls onExpandedRowDataUpdate with new row state {@link ExpandedRowListener#onExpandedRowDataUpdate}.
     * This call is useful if actual row state not changed.
     */
    public void refreshRow(final String key) {
        // The fields are read once into locals so that the check and the push use the same
        // listener and data.
        final ExpandedRowListener localRowListener = rowListener;
        final BitmapItem localRowData = rowData;
        if (canUpdateRow(key, localRowListener, localRowData)) {
            localRowListener.onExpandedRowDataUpdate(new BitmapItem(localRowData));
            if (ConnectionController.isExtLogEnabled()) {
                Logger2.log("Row force update called :" + key, true);
            }
        }
    }

    /**
     * Example: with subscription key "A", an update for "A" passes when a listener is bound and
     * rowData matches "A"; an update for "B" fails.
     */
    public final boolean canUpdateRow(final String key, final ExpandedRowListener localRowListener, final BitmapItem localRowData) {
        return localRowListener != null // rowListener assigned
                && localRowData != null // rowData assigned
                && localRowData.matches(getSubscriptionKey()) // rowData corresponds to current view
                && StringUtils.equals((String) getSubscriptionKey(), key); // received update for chart on current view
    }

    public boolean updateChartData(final String base64Chart, final Integer errorCode, final boolean isRisk, final FixMessage fixMessage) {
        final ExpandedRowListener localRowListener = rowListener;
        final BitmapItem localRowData = rowData;

        // The row is matched by the request id in the message body; with no message the id is
        // null.
        final String requestId = fixMessage == null ? null : FieldTags.REQUEST_ID.get(fixMessage.getBody());
        if (canUpdateRow(requestId, localRowListener, localRowData)) {
            // base64Chart carries the error text here and is drawn with drawMessage, the same call
            // used for the waiting text.
            localRowData.setBitmap(PdfChartPainter.drawMessage(chartWidth, chartHeight, base64Chart), null);
            localRowListener.onExpandedRowDataUpdate(new BitmapItem(localRowData));
            // Returning true tells the listener that the error was shown in the row, so it is not
            // reported again.
            return true;
        }
        return false;
    }

    public void refreshChart() {
        final StrategyChart chartData = TaskRunner.instance().getStrategyChart();
        final ExpandedRowListener localRowListener = rowListener;
        final BitmapItem localRowData = rowData;
        final String key = chartData != null ? chartData.getKey() : null;
        // A chart for another key is ignored, so a late response cannot overwrite a row showing a
        // newer request.
        if (chartData != null && canUpdateRow(key, localRowListener, localRowData)) {
            localRowData.setBitmap(PdfChartPainter.drawChart(chartWidth, chartHeight, chartData), null);
            localRowListener.onExpandedRowDataUpdate(new BitmapItem(localRowData));
        }
    }

    @Override
    public ExpandedRowState createState(final ColumnModelBase row) {
        // The row's own state object serves as the subscription data, and onSubscribe reads its
        // request.
        return (ExpandedRowState) row.getRowState();
    }

    @Override
    public String findStateByTag(final String extDataTag) {
        // Each tag maps to itself.
        return extDataTag;
    }
}
