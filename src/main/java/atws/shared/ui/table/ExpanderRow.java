/*
 * Holds an expanded row's record, its contract key and the chart paint data drawn under it. The
 * paint starts as a placeholder titled with the loading string, and a loader can replace it
 * through setChartPaint. The contract key is the row's identity: getId and matches both compare by
 * it, and release frees the chart bitmap.
 */
package atws.shared.ui.table;

import android.graphics.Bitmap;

import app.contracts.ConidExchange;

import app.resources2.ResourceStrings;

import atws.shared.chart.ChartPaintData;

import common.ExpandableItem;

import control.Record;

import resources.StringIds;

import text.StringUtils;

import utils.Logger2;

public class ExpanderRow implements ExpandableItem {

    /**
     * Resolved once, when the class is initialised, and then shared by every default paint.
     */
    public static final String DEFAULT_TITLE = ResourceStrings.getString(StringIds.loading);

    public final ConidExchange item;
    public final Record record;
    /**
     * Each new expander starts with a loading placeholder until real chart data is set.
     */
    public ChartPaintData chartPaint = createDefaultPaint();

    public ExpanderRow(Record record, ConidExchange item) {
        this.record = record;
        this.item = item;
    }

    public ExpanderRow(ExpanderRow other) {
        this.item = other.item;
        this.record = other.record;
        // The copy shares the same ChartPaintData object, not a clone. Calling release on either
        // instance recycles the bitmap that both of them draw.
        this.chartPaint = other.chartPaint;
        // A null paint on the source is replaced with a fresh loading placeholder, so the copy's
        // paint is never null.
        if (chartPaint == null) {
            Logger2.warning("Null expander chart paint data! Replace with default loading!");
            this.chartPaint = createDefaultPaint();
        }
    }

    public ChartPaintData getChartPaint() {
        return chartPaint;
    }

    public void setChartPaint(ChartPaintData chartPaintData) {
        this.chartPaint = chartPaintData;
    }

    public ConidExchange getConidExchange()  {
        return item;
    }

    public final ChartPaintData createDefaultPaint() {
        return new ChartPaintData(DEFAULT_TITLE);
    }

    public Record getRecord() {
        return this.record;
    }

    @Override
    public void release() {
        Bitmap bmp = chartPaint.getBitmap();
        if (bmp != null) {
            // After recycling, the bitmap can no longer be drawn; a new paint with a fresh bitmap
            // must be set before this row is shown again.
            bmp.recycle();
        }
    }

    @Override
    public String getId() {
        // String.valueOf yields "null" when the contract key is null.
        return String.valueOf(item);
    }

    @Override
    public String toDebugString() {
        return item + " img=" + chartPaint.getBitmap() + " text " + chartPaint.getErrorText();
    }

    @Override
    public boolean matches(final Object item2) {
        ConidExchange id = null;
        // An argument that is not a ConidExchange is compared as null.
        if (item2 instanceof ConidExchange) {
            id = (ConidExchange) item2;
        }
        return StringUtils.equalObjects(id, this.item);
    }
}
