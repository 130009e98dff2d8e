/*
 * Lays out and paints one price chart made of a main graph, an optional volume strip, comparison
 * study lines, a thin time strip and a trader overlay. The constructor copies sizes and status
 * from HistoryData and picks painter implementations by view mode and chart type; with null
 * history every painter stays null and dataSize stays 0. paintChart splits the height among these
 * areas, stores the volume strip height in indicatorSpace for paintVolume, builds the main series
 * through buildDrawContext, then calls paintMain, paintCompare, paintSecondary and drawAxisTitle
 * in that order, returning as soon as one reports false. buildRange merges value ranges from
 * several painters so they share one vertical scale.
 */
package atws.shared.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import androidx.core.graphics.ColorUtils;

import app.study.ChartContext;
import app.study.ChartData;
import app.study.ChartSeries;
import app.study.ChartType;
import app.study.ChoiceOption;
import app.study.PlotState;
import app.study.RangeAccumulator;
import app.study.SeriesKey;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.util.BaseUIUtil;

import chart.BaseBarPainter;
import chart.ChartPaintSettings;

import control.Record;

import history.HistoryData;
import history.TimeSeriesManager;

import java.util.ArrayList;
import java.util.List;

import app.resources2.ResourceStrings;
import atws.shared.chart.ChartSettingsDialog.ChartPeriod;
import resources.DimenRes;
import resources.StringIds;

import text.StringUtils;
import utils.Logger2;

/**
 * Paints single chart.
 * Chart consists from main graph and several comparison graphs
 */
public class ChartPainter {
    /**
     * Target pixel width of one bar; computeMaxBars divides the usable screen width by it.
     */
    public static final int barOptimalWidth = ResourceStrings.getDimenPixels(DimenRes.chartBarOptimalWidth); // 6dp
    public static final int axisWidth = ResourceStrings.getDimenPixels(DimenRes.axisWidth);
    public static final int dividerWidth = ResourceStrings.getDimenPixels(DimenRes.dividerWidth);
    public static final int labelGap = ResourceStrings.getDimenPixels(DimenRes.labelGap);
    /**
     * Bar limit shared by every ChartPainter; -1 means not yet computed. computeMaxBars fills it
     * once from the screen's shorter side and reuses it afterwards.
     */
    public static int maxBarsCount = -1;

    public static final String axisTitle = ResourceStrings.getString(StringIds.chartAxisTitle);

    /**
     * One Paint reused for background clearing, debug text and the axis title; each of these sets
     * colour and style before drawing, and drawDebugInfo restores the text size it changes.
     */
    public final Paint paint = new Paint();

    /**
     * Copied from the history in the constructor; 0, which is also the value when history is null,
     * makes paintChart return without drawing anything.
     */
    public int dataSize;
    /**
     * Visible bar count, fed to BaseBarPainter.computeBarSpan in paintVolume to choose the bar
     * step.
     */
    public int visibleCount;
    public long dataTimestamp;

    public ChartType chartType;
    /**
     * Taken from the chart context; used as the spacing of the main paint settings and as an input
     * to the bar span calculation.
     */
    public double priceRange;

    /**
     * Height of the volume strip in pixels; -1 until paintChart computes it, and paintVolume reads
     * it to size and place that strip.
     */
    public int indicatorSpace = -1;
    /**
     * Passed to ChartSeries.setScale in buildDrawContext each time the main series is built.
     */
    public float offsetRatio = -1f;

    /**
     * Set by refreshAll whenever it resets at least one painter; read through needsRepaintFlag.
     */
    public boolean needsRepaint;
    public SeriesKey chartConfig;
    public boolean loaded;
    public TimeSeriesManager.RequestStatus requestStatus;

    public final boolean readOnly;

    // not used for readOnly
    public StudyLineGroup compareData;
    /**
     * Trader overlay painter, built only for editable charts with a model; paintOverlay and
     * isOverlayVisible skip it when it is null.
     */
    public ChartTraderPainter overlayHelper;

    /**
     * Main graph painter; it is also the volume source handed to the time strip and auxiliary
     * painters, so the constructor assigns it before those.
     */
    public BarGraphPainter mainPainter;
    /**
     * Non-null only when the mode paints time; paintChart reserves a strip of indicatorSpace2
     * pixels for it at the bottom of the chart.
     */
    public ExitStrategyPainter timePainter;
    /**
     * Non-null only when the constructor's onlyMainAndSecondaryPainters flag is set; paintChart
     * then draws it as a volume strip through paintVolume.
     */
    public BarGraphPainter secondaryPainter;

    public String text = "";

    /**
     * With null history nothing but readOnly is set, so painters, chartConfig and chartType remain
     * null and paintChart exits early on dataSize 0.
     */
    public ChartPainter(HistoryData h, boolean onlyMainAndSecondaryPainters, final ChartType chartType, boolean readOnly, ChartTraderModel model, Record record) {
        if (h != null) {
            this.chartConfig = h.getSeriesKey();
            this.dataSize = h.getDataSize();
            this.visibleCount = h.getVisibleCount();
            this.dataTimestamp = h.getDataInfo().getTimestamp();
            loaded = h.isLoaded();
            requestStatus = h.getRequestStatus();
            final ChartContext context = h.getContext();

            // Without a trader model the chart is treated as read-only mode for painter selection.
            final ChartView.Mode mode = model == null ? ChartView.Mode.readonly : model.getMode();
            // Impact-app mode gets a dashed line painter; otherwise LINE charts get an area
            // painter and every other type a bar painter whose full-range flag follows the series
            // key's bid/ask setting.
            mainPainter = mode == ChartView.Mode.impactApp ? new DashedLinePainter(context, record, h.getSettingsRecord()) : chartType == ChartType.LINE ?
                    new AreaChartSeries(context, !readOnly, readOnly) {
                        @Override
                        public void drawItem(int item, int left, int top, int right, final ChartSeries series) {
                            drawBackground(left, top, left, right, false, true);
                        }
                    } :
                    new BarGraphPainter(context, !readOnly, null) {
                        @Override
                        public boolean isFullRange() {
                            return ChartPainter.isFullRange(ChartPainter.this);
                        }

                        @Override
                        public void drawItem(int item, int left, int top, int right, final ChartSeries series) {
                            drawBackground(left, top, left, right, false, true);
                        }
                    };
            // The time strip painter wraps mainPainter, so it must be created after it.
            timePainter = mode.paintTime() ? new ExitStrategyPainter(context, !readOnly, mainPainter, mode) : null;
            // Comparison data and the trader overlay are built only for editable charts; read-only
            // charts keep both null.
            if (!readOnly) {
                final ChartData.StudiesData data = h.getStudiesData();
                if (data != null) {
                    compareData = StudyLineGroup.create(data);
                }

                if (model != null) {
                    // The model receives the history's bar width before ChartTraderPainter is
                    // built from that model.
                    model.setBarWidth(h.getBarWidth());
                    overlayHelper = new ChartTraderPainter(model);
                }
            }
            if (onlyMainAndSecondaryPainters) {
                // AuxiliaryPainter reads mainPainter through mainPainterOf while it is
                // constructed, which is why mainPainter is assigned earlier in this constructor.
                secondaryPainter = mode == ChartView.Mode.impactApp ? new ThemedBarGraphPainter(h, readOnly, mainPainter) : new AuxiliaryPainter(h, readOnly);
            }
            this.chartType = chartType;
            priceRange = context.getPriceRange();
        }
        this.readOnly = readOnly;
    }

    /**
     * Requires a non-null chartConfig, so it can only be used on painters built from history.
     */
    public static boolean isFullRange(ChartPainter cp) {
        return cp.isBidAsk();
    }

    /**
     * Gives the volume strip height as a share of the chart height: 30% in landscape when the axis
     * is not short, 20% otherwise, and 0 without a secondary painter. For example, height 1000
     * gives 300 on a landscape screen and 200 in portrait.
     */
    public static int computeIndicatorHeight(final boolean shortAxis, final int height, final boolean secondary) {
        if (secondary) {
            final DisplayMetrics dm = BaseUIUtil.getSystemDisplayMetrics();
            final boolean landscape = !shortAxis && dm.widthPixels > dm.heightPixels;
            return (int) (height * (landscape ? 0.3 : 0.2));
        } else {
            return 0;
        }
    }

    /**
     * @param charConfig u need to know skip number
     * @return charConfig skip num or algorithm calculated MAX_BARS_COUNT to restrict number of bars on screen
     */
    public static int computeMaxBars(final Context context, int fontHeight, final SeriesKey charConfig) {
        // A non-zero start index in the series key is returned as is; only 0 triggers the
        // screen-based calculation.
        int out = charConfig.getStartIndex();
        if (out == 0) {
            final String label = charConfig.getRawLabel();

            // The calculation runs once and is cached in the static field, so later calls reuse
            // the first result whatever font height they pass.
            if (maxBarsCount < 0) {
                int minSide = BaseUIUtil.getScreenMinDimension(context);
                int fontWidth = BarGraphPainter.textWidth("8.8888", fontHeight);
                int leftGap = fontWidth + 3;
                int width = minSide - leftGap - axisWidth;

                double k = 0.95;
                // Integer division happens before the 0.95 factor: with width 1014 and bar width
                // 18, 1014 / 18 = 56, times 0.95 gives 53.2, which truncates to 53.
                maxBarsCount = (int) (width / barOptimalWidth * k);
                Logger2.info("minSide=" + minSide + "; fontHeight=" + fontHeight + "; fontWidth=" + fontWidth + "; leftGap=" + leftGap + "; width=" + width + "; chartBarOptimalWidth(6dp)=" + barOptimalWidth + " => MAX_BARS_COUNT=" + maxBarsCount);
            }
            // An empty label with ChartData.enabled doubles the limit, for example 53 becomes 106.
            out = StringUtils.isEmpty(label) && ChartData.enabled ? (maxBarsCount * 2) : maxBarsCount;
        }
        return out;
    }

    /**
     * Reads the field at call time, so it returns null if called before mainPainter is assigned.
     */
    public static BarGraphPainter mainPainterOf(ChartPainter painter) {
        return painter.mainPainter;
    }

    /**
     * A null series contributes nothing; otherwise the painter widens the accumulator over the
     * series' visible index range.
     */
    public static void accumulateRange(RangeAccumulator accumulator, BarGraphPainter painter, ChartSeries series) {
        if (series != null) {
            painter.extendRange(accumulator, series.getVisibleStart(), series.getVisibleEnd());
        }
    }

    /**
     * Merges the ranges of an optional baseline painter and any peer painters over one series,
     * then repairs the result so min and max are always usable as a scale.
     */
    public static RangeAccumulator buildRange(ChartSeries series, BarGraphPainter baseline, List<BarGraphPainter> peers) {
        RangeAccumulator acc = new RangeAccumulator();
        if (baseline != null) {
            accumulateRange(acc, baseline, series);
        }
        if (peers != null) {
            for (final BarGraphPainter painter : peers) {
                accumulateRange(acc, painter, series);
            }
        }
        // A minimum still at Long.MAX_VALUE and a maximum still at Long.MIN_VALUE mean nothing was
        // accumulated, so a default 0 to 1 range is used.
        if (acc.getMin() == Long.MAX_VALUE && acc.getMax() == Long.MIN_VALUE) {
            acc.setMin(0L);
            acc.setMax(1L);
        } else if (acc.getMin() == Long.MAX_VALUE) {
            acc.setMin(acc.getMax());
        } else if (acc.getMax() == Long.MIN_VALUE) {
            acc.setMax(acc.getMin());
        }
        // A flat range is widened by 10% each way, so 100 becomes 90 to 110; rounding keeps very
        // small values such as 3 at 3 to 3.
        if (acc.getMin() == acc.getMax()) {
            double value = acc.getMin();
            acc.setMin(Math.round(value * 0.9));
            acc.setMax(Math.round(value * 1.1));
        }
        return acc;
    }

    /**
     * Returns false to tell paintChart to stop; the main painter gets density and the series only
     * when the context option's selected index is 0.
     */
    public final boolean paintMain(final Canvas canvas, final float density, final ChartTraderStyle style, final ChartPaintSettings settings, final ChartSeries series, final ChartContext context) {
        final ChoiceOption renderer = context.getOption();
        if (renderer.getSelectedIndex() == 0) {
            mainPainter.setDensity(density);
            mainPainter.attachSeries(series);
        }
        final ChartType effectiveType = settings.getRenderer();
        // A crossing point found for the main painter ends painting before anything is drawn.
        if (series.findCrossingPoint(mainPainter, effectiveType, renderer)) return false;

        if (compareData != null && compareData.hitTestAny(series, ChartType.LINE, renderer)) {
            return false;
        }
        // The overlay can adjust the vertical scaler before any bars are drawn, so bars use the
        // adjusted scale.
        if (overlayHelper != null) {
            overlayHelper.adjustYScaler(series, density, context);
        }
        boolean painted = true;
        series.setExpanded(true);
        // With the grid shown only the trader overlay is painted and the result stays true;
        // otherwise the main painter's drawBars decides the result.
        if (settings.isShowGrid()) {
            paintOverlay(canvas, settings, series, density, style);
        } else {
            painted = mainPainter.drawBars(canvas, density, style, settings, series);
        }
        if (ChartSubscription.debugFlag) {
            drawDebugInfo(canvas, style, settings, series);
        }
        return painted;
    }

    /**
     * Returns true when there is no comparison data; otherwise both the shared study lines and the
     * separately placed comparison painters must draw successfully.
     */
    public final boolean paintCompare(Canvas canvas, ChartPaintSettings settings, final float density, final ChartTraderStyle style,
                                      final ChartPaintSettings primaryMetrics, final ChartSeries series, final int left,
                                      final int top, final int width, final int height) {
        if (compareData != null) {
            // This changes the caller's primary settings, so the legend stays hidden for anything
            // painted with them afterwards.
            primaryMetrics.setShowLegend(false);
            if (!compareData.drawAll(canvas, density, style, primaryMetrics, series)) return false;

            if (!paintComparePainters(canvas, settings, density, style, primaryMetrics, left, top, width, height, series)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the time strip with timePainter, which must be non-null; paintChart only calls this
     * when it is set.
     */
    public final boolean paintSecondary(Canvas canvas, final ChartPaintSettings settings, final float density, final ChartTraderStyle style, final int left, final int width, final int height, ChartSeries parent, int top) {
        // The strip uses a copy of the main series bounded to this strip's top and height, so the
        // main series keeps its own bounds.
        final ChartSeries series = parent.copyWithBounds(parent.getLeft(), top, parent.getWidth(), height);
        series.setVisible(false);
        series.setSelected(true);
        final ChartPaintSettings indicatorSettings = new ChartPaintSettings(left, top, width, height, settings.isOverlay(), chartType);
        indicatorSettings.setMode(settings.getMode());
        indicatorSettings.copyBasics(settings);
        return timePainter.drawBars(canvas, density, style, indicatorSettings, series);
    }

    /**
     * Paints the volume strip under the main area and returns the main area's height, which grows
     * by indicatorSpace when the strip draws nothing. It also writes the bar step, start index and
     * inverted flag into primaryMetrics for the main graph.
     */
    public final int paintVolume(Canvas canvas, final ChartPaintSettings settings, final float density, final ChartTraderStyle style, final ChartPaintSettings primaryMetrics, final int left, final int top, final int width, int height) {
        boolean active;
        int barOffset;
        int step = 0;
        int top2 = top + height;

        secondaryPainter.setDensity(density);
        final int barGap = secondaryPainter.measureWidth(indicatorSpace, true);
        // The start offset is the wider of the main and volume label widths, so both graphs leave
        // the same left margin.
        barOffset = Math.max(mainPainter.measureWidth(height, false), barGap);
        // compute step to restrict number of bars in chart
        final int barStep = chartType == ChartType.LINE ? 1 : BaseBarPainter.computeBarSpan(barOffset, axisWidth, width, visibleCount, priceRange);

        // The strip starts at top + height, directly below the main area, and is indicatorSpace
        // pixels tall.
        if (!settings.isShowGrid()) {
            ChartPaintSettings settings3 = new ChartPaintSettings(left, top2, width, indicatorSpace, false, ChartType.ZBAR);
            settings3.copyBasics(settings);
            settings3.setStep(0);
            settings3.setStartIndex(barOffset);
            settings3.setSelectedIndex(1);
            settings3.setLineThickness(settings.getLineThickness());
            settings3.setOffset(settings.getOffset());
            settings3.setShowLegend(settings.getRenderer() == ChartType.LINE);
            settings3.setShowCrosshair(true);
            settings3.setMode(settings.getMode());
            settings3.setAutoScale(settings.isAutoScale());
            settings3.setTopMargin(settings.getTopMargin());
            settings3.setGradientFillType(primaryMetrics.getGradientFillType());
            settings3.setDashPattern(primaryMetrics.getDashPattern());

            final ChartSeries ichart = secondaryPainter.createSeriesFor(settings3);
            final boolean paint;
            if (ichart == null) {
                paint = false;
            } else {
                ichart.updateVisibleRange(dataSize);
                RangeAccumulator rh = buildRange(ichart, secondaryPainter, null);
                // The range minimum is forced to 0 so volume bars rise from the strip's baseline.
                rh.setMin(0L);
                secondaryPainter.applyRange(ichart, rh);
                paint = secondaryPainter.drawBars(canvas, density, style, settings3, ichart);
            }
            active = paint;
            // An empty strip hands its space back to the main graph: with height 500 and
            // indicatorSpace 200 the method returns 700, with offset and step both 0.
            if (!active) {
                height += indicatorSpace;
                barOffset = 0;
            } else {
                step = barStep;
            }
        } else {
            active = true;
            step = barStep;
        }
        // These writes always happen, in the grid case too, and paintChart reads them when
        // building the main series.
        primaryMetrics.setStep(step);
        primaryMetrics.setStartIndex(barOffset);
        primaryMetrics.setInverted(!active);
        return height;
    }

    public BarGraphPainter getMainPainter() {
        return mainPainter;
    }

    public TimeSeriesManager.RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public void setAutoScale(boolean autoScale) {
        mainPainter.setAutoScale(autoScale);
    }

    public void clearLoaded() {
        loaded = false;
    }

    public float getOffsetRatio() {
        return offsetRatio;
    }

    public void setOffsetRatio(float offsetRatio) {
        this.offsetRatio = offsetRatio;
    }

    public long getDataTimestamp() {
        return dataTimestamp;
    }

    public int getVisibleCount() {
        return visibleCount;
    }

    public int getIndicatorSpace() {
        return indicatorSpace;
    }

    /**
     * The time window spans both the main context and the comparison lines, so none are clipped;
     * returns null when the main painter creates no series, and paintChart then stops.
     */
    public final ChartSeries buildDrawContext(final ChartPaintSettings settings, final ChartContext context, int height) {
        long min = context.getMinTime();
        long max = context.getEndTime();
        final StudyLineGroup studyItems = compareData;
        if (studyItems != null) {
            min = Math.min(min, studyItems.getMinTime());
            max = Math.max(max, studyItems.getMaxTime());
        }
        final ChartSeries series = mainPainter.createSeries(settings, min, max, false, height);
        if (series != null) {
            series.updateVisibleRange(context.size());
            // The vertical range covers the main painter and every comparison line from getLines,
            // so all are drawn on one scale.
            RangeAccumulator rh = buildCompareRange(series);
            mainPainter.applyRange(series, rh);
            series.setScale(getOffsetRatio());
        }
        return series;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isOverlayVisible(boolean reference) {
        return overlayHelper != null && overlayHelper.hasActiveLine(reference);
    }

    public ChartType getChartType() {
        return chartType;
    }

    /**
     * Needs a non-null chartConfig; the painter's label is appended after a space only when it is
     * not empty.
     */
    public String getTitle(boolean short_) {
        final ChartPeriod chartPeriod = ChartPeriod.getOrCreate(chartConfig.getRawLabel());
        final BarGraphPainter painterForLabel = getMainPainter();
        final StringBuilder out = new StringBuilder(ResourceStrings.getFormattedString(StringIds.chartPeriodTitle, chartPeriod.getDescription()));
        if (painterForLabel != null) {
            final String label = painterForLabel.getLabel();
            if (!StringUtils.isEmpty(label)) {
                out.append(" ").append(label);
            }
        }
        return out.toString();
    }

    /**
     * Each non-null painter and the comparison data are reset, and the repaint flag is raised if
     * any of them existed.
     */
    public void refreshAll() {
        if (mainPainter != null) {
            mainPainter.resetState();
            needsRepaint = true;
        }
        if (secondaryPainter != null) {
            secondaryPainter.resetState();
            needsRepaint = true;
        }
        if (compareData != null) {
            compareData.resetAll();
            needsRepaint = true;
        }
        if (timePainter != null) {
            timePainter.resetState();
            needsRepaint = true;
        }
    }

    public boolean needsRepaintFlag() {
        return needsRepaint;
    }

    /**
     * Writes three plot-state values in 11 px text, 11 px above the series bottom and 10 px from
     * its left edge.
     */
    public final void drawDebugInfo(final Canvas canvas, final ChartTraderStyle style, final ChartPaintSettings settings, final ChartSeries series) {
        final PlotState ppp = settings.getPainter();

        final float padLeft = ppp.getPadLeft();
        final float value = ppp.getValue();
        final float maxValue = ppp.getMaxValue();

        paint.setColor(style.getForeground());
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        final float savedTextSize = paint.getTextSize();
        paint.setTextSize(11);
        final float y = series.getBottom() - 11;
        final float x = series.getLeft() + 10;

        canvas.drawText("bs=" + padLeft + "; do=" + value + "; sf=" + maxValue, x, y, paint);
        paint.setTextSize(savedTextSize);
    }

    public final void drawAxisTitle(final Canvas canvas, final float textHeight, final ChartTraderStyle style, final ChartPaintSettings settings) {
        final int left = settings.getLeft();
        final int top = settings.getTop();
        final int width = settings.getWidth();
        final int height = settings.getHeight();

        // Saving and restoring in finally undoes the clip, translate and rotate even if drawing
        // throws, so later drawing on the canvas is unaffected.
        canvas.save();
        try {
            canvas.clipRect(left, top, left + width, top + height);

            final float width2 = settings.getLineWidth();
            final int y2 = top + height / 2;

            paint.setAntiAlias(true);
            final int axisColor = style.getLabelColor();
            paint.setColor(axisColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextSize(textHeight);
            float textWidth = paint.measureText(axisTitle);
            float offset = textWidth / 2;
            // The origin moves to the line-width offset at mid-height and rotates by -90 degrees,
            // so the text runs bottom to top; the -offset x centres it on the middle of the area.
            canvas.translate(width2, y2);
            canvas.rotate(-90);
            canvas.drawText(axisTitle, -offset, -2 * paint.getFontMetrics().descent, paint);
        } finally {
            canvas.restore();
        }
    }

    /**
     * Returns only the separately placed comparison lines, or null without comparison data;
     * buildCompareRange uses getLines instead.
     */
    public final List<BarGraphPainter> getCompareList() {
        final StudyLineGroup data = compareData;
        return data == null ? null : data.getSeparateLines();
    }

    public final RangeAccumulator buildCompareRange(ChartSeries series) {
        final StudyLineGroup data = compareData;
        final List<BarGraphPainter> peers = data == null ? null : data.getLines();
        return buildRange(series, mainPainter, peers);
    }

    public boolean hasOverlayHelper() {
        return overlayHelper != null;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public final boolean isBidAsk() {
        return chartConfig.isBidAsk();
    }

    public SeriesKey getChartConfig() {
        return chartConfig;
    }

    public boolean isPainterReady() {
        return mainPainter.isDataLoaded();
    }

    public boolean handleTouch(MotionEvent event, PointF primary) {
        return overlayHelper.handleTouch(event, primary);
    }

    public String getTouchText(MotionEvent ev, PointF primary) {
        return mainPainter.getTouchLabel(ev, primary);
    }

    /**
     * Paints whole <code>ChartPainter</code>. Main graph, all comparisons, overlay and left axis are painted.
     *
     * @param canvas           <code>Canvas</code> where chart will be painted
     * @param settings         headline chart drawing settings
     * @param density          display density scalar
     * @param style            {@link ChartTraderStyle}
     * @param paintAllChildren <code>true</code> if the secondary painter should be painted as well, <code>false</code> otherwise
     */
    public void paintChart(final Canvas canvas, final ChartPaintSettings settings, final float density, final ChartTraderStyle style, final boolean paintAllChildren) {
        // History without data, or no history, leaves the canvas untouched.
        if (dataSize == 0) {
            Logger2.debug("ChartPainter.paint() nothing to paint - dataSize=" + dataSize);
            return;
        }
        settings.setFilled(readOnly);
        settings.setSelected(loaded);
        final int left = settings.getLeft();
        final int top = settings.getTop();
        final int width = settings.getWidth();
        final int height = settings.getHeight();

        // clear all chart painting area
        if (!settings.isAutoScale() && !settings.isShowGrid()) {
            final int color = style.isTransparent() ? Color.TRANSPARENT : style.getBackground();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, left + width, top + height, paint);
        }
        // Axis thickness and zero offset set here are read back from settings and copied into
        // primaryMetrics further down.
        settings.setLineThickness(axisWidth);
        settings.setOffset(0);
        if (mainPainter != null) {
            mainPainter.setDensity(density);
            final List<BarGraphPainter> peers = getCompareList();
            final boolean shortAxis = settings.isShowMarkers();
            int indicatorSpace2;
            if (timePainter == null) {
                indicatorSpace2 = 0;
            } else {
                // The time strip is 1.3 density pixels, doubled when needed: at density 3 that is
                // (int) 3.9 = 3, or (int) 7.8 = 7.
                indicatorSpace2 = (int) ((1.3 * density) * (timePainter.isDoubleHeight() ? 2 : 1));
            }
            final boolean secondary = paintAllChildren && secondaryPainter != null;

            // Stored on the field because paintVolume reads it for the strip height.
            indicatorSpace = computeIndicatorHeight(shortAxis, height, secondary);
            int availableHeight = (secondary && shortAxis) ? (height - 2) : height;
            boolean emptyList = peers == null;
            // Comparison lines take a quarter of the available height. For example height 1000,
            // landscape with a volume strip: indicatorSpace 300, comparison 250, time strip 3,
            // leaving 447 for the main graph.
            final int compareOccupiedHeight = 0 + (emptyList ? 0 : (int) (availableHeight * 0.25));
            int primaryOccupiedHeight = 0 + (availableHeight - indicatorSpace - compareOccupiedHeight - indicatorSpace2);
            final ChartPaintSettings primaryMetrics = new ChartPaintSettings(left, top, width, availableHeight, settings.isOverlay(), chartType);
            primaryMetrics.copyBasics(settings);
            primaryMetrics.setSpacing(priceRange);
            primaryMetrics.setSelected(loaded);
            primaryMetrics.setShowMarkers(shortAxis);
            primaryMetrics.setMode(settings.getMode());
            primaryMetrics.setShowGrid(settings.isShowGrid());
            if (settings.getMode() == ChartView.Mode.impactApp) primaryMetrics.setSelectedIndex((int) (2.3f * density));

            mainPainter.layoutBars(settings, primaryOccupiedHeight, false);
            final ChartType renderer = settings.getRenderer();
            // A crosshair is shown for bar-type renderers, or for other renderers when there is a
            // volume strip or the comparison data contains bars.
            boolean showCrosshair = ChartType.isBarFamily(renderer);
            if (!showCrosshair) {
                showCrosshair = secondary || compareData != null && compareData.hasBarType();
            }
            primaryMetrics.setShowCrosshair(showCrosshair);
            int accentColor = style.getAccent();
            // For a LINE chart with a volume strip, the accent is blended toward the background by
            // the main graph's share of height: 447 of 747 gives about 0.6, so the colour is about
            // 60% accent.
            if (secondary) {
                if (renderer == ChartType.LINE) {
                    final float ratio = (float) primaryOccupiedHeight / (primaryOccupiedHeight + indicatorSpace);
                    accentColor = ColorUtils.blendARGB(style.getBackground(), style.getAccent(), ratio);
                    primaryMetrics.setGradientFillType(ChartPaintSettings.GradientFillType.BACKGROUND);
                    primaryMetrics.setDashPattern(accentColor, style.getAccent());
                }
                // paintVolume may return a taller main height and sets step, start index and
                // inversion on primaryMetrics.
                primaryOccupiedHeight = paintVolume(canvas, settings, density, style, primaryMetrics, left, top, width, primaryOccupiedHeight);
            } else {
                // Without a volume strip the left margin is widened to the widest price label of
                // the main and comparison painters, but only when no start index is set and the
                // bar width is narrower.
                primaryMetrics.setStep(0);
                if (settings.getMode().paintPrice()) {
                    int maxWidth = mainPainter.measureWidth(primaryOccupiedHeight, false);
                    if (!emptyList) {
                        for (final BarGraphPainter bgp : peers) {
                            bgp.setDensity(density);
                            int size = bgp.measureWidth(compareOccupiedHeight, false);
                            maxWidth = Math.max(maxWidth, size);
                        }
                    }
                    if (primaryMetrics.getStartIndex() == 0 && mainPainter.getBarWidth() < maxWidth) {
                        primaryMetrics.setStartIndex(maxWidth);
                    }
                }
                if (readOnly) {
                    primaryMetrics.setShowVolume(true);
                }
            }

            // These copies run after the branches above, so they carry the axis thickness and
            // offset set on settings earlier in this method.
            primaryMetrics.setLineThickness(settings.getLineThickness());
            primaryMetrics.setOffset(settings.getOffset());
            primaryMetrics.copyStyle(settings);
            // Runs after the volume branch, so for LINE charts the gradient and dash pattern set
            // there are replaced by these values.
            if (renderer == ChartType.LINE) {
                primaryMetrics.setShowLegend(false);
                primaryMetrics.setGradientFillType(ChartPaintSettings.GradientFillType.CHART_AREA);
                primaryMetrics.setDashPattern(style.getBackground(), accentColor);
            }
            if (!readOnly) {
                primaryMetrics.setBarGap(dividerWidth);
            }
            final ChartContext context = mainPainter.getContext();

            ChartSeries ichart = buildDrawContext(primaryMetrics, context, primaryOccupiedHeight);
            if (ichart == null) {
                return;
            }
            ichart.updateVisibleRange(context.size());
            // A false result from paintMain skips comparisons, time strip, axis title and the
            // right margin update.
            if (!paintMain(canvas, density, style, primaryMetrics, ichart, context)) return;

            if (!settings.isAutoScale() && !settings.isShowGrid()) {
                // Comparison lines sit below the main area and volume strip, moved down by
                // labelGap and shortened by the same amount to make room for labels.
                final int compareTop = top + primaryOccupiedHeight + indicatorSpace;
                if (!paintCompare(canvas, settings, density, style, primaryMetrics, ichart, left, compareTop + labelGap, width, compareOccupiedHeight - labelGap)) {
                    return;
                }

                // The time strip is placed in the last indicatorSpace2 pixels of the available
                // height.
                if (this.timePainter != null &&
                        !paintSecondary(canvas, settings, density, style, left, width, indicatorSpace2, ichart, top + availableHeight - indicatorSpace2)) {
                    return;
                }

                if (settings.getPainter().isVisible()) {
                    drawAxisTitle(canvas, density, style, primaryMetrics);
                }
            }
            // setting margin from main chart for subsequent ***Painter(s)
            settings.setRightMargin(primaryMetrics.getRightMargin());
        }
    }

    /**
     * Paints overlay
     *
     * @param canvas        <code>Canvas</code> where chart will be painted
     * @param globalMetrics global chart settings
     * @param chart         particular chart where overlay will be painted
     * @param density       display density scalar
     * @param style         {@link ChartTraderStyle}
     */
    public final void paintOverlay(final Canvas canvas, final ChartPaintSettings globalMetrics, final ChartSeries chart,
                                   final float density, final ChartTraderStyle style) {
        if (overlayHelper != null) {
            overlayHelper.paint(canvas, globalMetrics, chart, density, style, mainPainter.getContext());
        }
    }

    /**
     * Paints comparison graphs
     *
     * @param canvas          <code>Canvas</code> where chart will be painted
     * @param ps              headline chart drawing settings
     * @param density         display density scalar
     * @param style           {@link ChartTraderStyle}
     * @param primaryMetrics  main chart settings
     * @param left            left components bound for comparison chart
     * @param top             top components bound for comparison chart
     * @param width           width components for comparison chart
     * @param height          height components for comparison chart
     * @param mainPainterData data from main chart painter needed for context creation
     */
    public final boolean paintComparePainters(final Canvas canvas, ChartPaintSettings ps, final float density, final ChartTraderStyle style, final ChartPaintSettings primaryMetrics, final int left, int top, int width, int height, final ChartSeries mainPainterData) {
        // Nothing to paint counts as success; with autoscale on or no separate lines the method
        // returns true.
        List<BarGraphPainter> sl = getCompareList();
        if (ps.isAutoScale() || sl == null) return true;
        // check if we have anything to paint
        boolean needPaint = true;

        final long min = compareData.getMinSeparateTime();
        final long max = compareData.getMaxSeparateTime();

        // Extreme long values as min or max time mean the separate lines have no time span, so
        // nothing is drawn.
        if (min == Long.MIN_VALUE || min == Long.MAX_VALUE || max == Long.MIN_VALUE || max == Long.MAX_VALUE) {
            needPaint = false;
        }
        if (needPaint) {
            needPaint = sl.size() > 0;
        }
        if (needPaint) {
            final ChartView.Mode mode = ps.getMode();
            final ChartType chartType = ps.getRenderer();
            int visibleStart = mainPainterData.getVisibleStart();
            int visibleEnd = mainPainterData.getVisibleEnd();
            final int idx = mainPainterData.getSeriesIndex();
            final int n = sl.size();
            final List<ChartPaintSettings> paintSettings = new ArrayList<>();
            final List<ChartSeries> ichart2 = new ArrayList<>();
            // Each line gets its own settings, using its context's chart type when set and the
            // headline renderer otherwise; its step is the main series index and its visible range
            // is copied from the main series so all lines stay aligned with it.
            for (int i = 0; i < n; i++) {
                final BarGraphPainter bgp = sl.get(i);
                final ChartType rnd = bgp.getContext().getType();
                final ChartType effectiveType = rnd == null ? chartType : rnd;
                final ChartPaintSettings gmi = new ChartPaintSettings(left, top, width, height, false, effectiveType);
                gmi.copyBasics(ps);
                gmi.setStartIndex(primaryMetrics.getStartIndex());
                gmi.setStep(idx);
                gmi.setLineThickness(ps.getLineThickness());
                gmi.setOffset(ps.getOffset());
                gmi.setShowCrosshair(primaryMetrics.isShowCrosshair());
                gmi.setSelectedIndex(1);
                gmi.setMode(mode);
                bgp.setDensity(density);
                ChartSeries ichart = bgp.createSeries(gmi, min, max, false, height);
                // Only the first comparison series is marked visible.
                ichart.setVisible(i == 0);
                ichart.setVisibleRange(visibleStart, visibleEnd);
                paintSettings.add(gmi);
                ichart2.add(ichart);
            }
            if (n > 0) {
                // One range is built over all separate lines using the first series' visible range
                // and applied to every line, so they share one vertical scale.
                RangeAccumulator rh = buildRange(ichart2.get(0), null, sl);
                for (int i = 0; i < n; i++) {
                    sl.get(i).applyRange(ichart2.get(i), rh);
                }
                for (int i = 0; i < n; i++) {
                    final boolean paint = sl.get(i).drawBars(canvas, density, style, paintSettings.get(i), ichart2.get(i));
                    // Drawing stops at the first line that reports failure, and that false reaches
                    // paintChart.
                    if (!paint) return false;
                }
            }
        }
        return true;
    }

    /**
     * Inner class so its constructor can reach the enclosing painter's mainPainter as volume
     * source; the volume flag passed to the parent is the inverse of volumeOff.
     */
    public class AuxiliaryPainter extends BarGraphPainter {
        public AuxiliaryPainter(HistoryData h, boolean volumeOff) {
            super(h.getChartContext(), !volumeOff, mainPainterOf(ChartPainter.this));
        }

        @Override
        public void drawGrid(int left, int top, int width, int height, int width2, int height2) {

        }

        @Override
        public void drawItem(int item, int left, int top, int right, final ChartSeries series) {
            drawBackground(item, top, left + series.getCount(), top, false, false);
            drawBackground(left, top, left, right, false, true);
        }
    }
}
