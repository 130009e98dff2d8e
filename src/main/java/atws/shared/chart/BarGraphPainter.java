package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import app.study.ChartContext;
import app.study.ChartSeries;
import app.study.ChartType;
import app.study.RangeAccumulator;
import app.study.Tick2;
import app.study.TimeRange;
import app.study.TimeRangeFactory;
import app.study.ValueAxis;

import chart.BaseBarPainter;
import chart.ChartPaintSettings;
import chart.ChartParser;

import control.PriceRule;

import java.util.Date;
import java.util.Locale;

import utils.DateUtils2;

/**
 * Paints one series of a chart: its bars (or, in the line painters that extend it, its points), the background
 * and grid of its area, and its time and price labels. A painting pass is draw/drawBars: it takes the canvas and
 * style, lays the bounds out (prepare/setBounds) and runs drawContent, which renders the visible bars through
 * drawItem or addPoint and then completeDrawing, drawSeries, draw and paintLine, the hooks that the line painters
 * override. A painter made with another painter as its source lays its bars out like that one (the volume under the
 * prices).
 */
public class BarGraphPainter extends BaseBarPainter {

    private static final Paint TEXT_MEASURE = new Paint();
    private static final float TEXT_SIZE_DP = 11f;
    private static final int GRID_LINES = 4;

    /** The texts of the crosshair: the price and the time under it. */
    public static class CrossHairData {
        private final String m_priceText;
        private final String m_timeText;

        public CrossHairData(String priceText, String timeText) {
            m_priceText = priceText;
            m_timeText = timeText;
        }

        public String priceText() {
            return m_priceText;
        }

        public String timeText() {
            return m_timeText;
        }
    }

    /** A bar that the user picked, with the texts of its values. */
    public static class Bar {
        private final int m_index;
        private final BarText m_barText;

        public Bar(int index, BarText barText) {
            m_index = index;
            m_barText = barText;
        }

        public int getIndex() {
            return m_index;
        }

        public BarText getBarText() {
            return m_barText;
        }

        /** The values of a bar as the balloon shows them. */
        public static class BarText {
            private final String m_open;
            private final String m_close;
            private final String m_high;
            private final String m_low;
            private final String m_changePercent;
            private final String m_volume;

            public BarText(String open, String close, String high, String low, String changePercent, String volume) {
                m_open = open;
                m_close = close;
                m_high = high;
                m_low = low;
                m_changePercent = changePercent;
                m_volume = volume;
            }

            public String getOpen() {
                return m_open;
            }

            public String getClose() {
                return m_close;
            }

            public String getHigh() {
                return m_high;
            }

            public String getLow() {
                return m_low;
            }

            public String getChangePercent() {
                return m_changePercent;
            }

            public String getVolume() {
                return m_volume;
            }
        }
    }

    /** The titles of the two axes (value, time); none by default. */
    public static class AxisLabels {
        private String m_valueLabel;
        private String m_timeLabel;

        public void setLabels(String valueLabel, String timeLabel) {
            m_valueLabel = valueLabel;
            m_timeLabel = timeLabel;
        }

        public String valueLabel() {
            return m_valueLabel;
        }

        public String timeLabel() {
            return m_timeLabel;
        }

        public boolean isEmpty() {
            return m_valueLabel == null && m_timeLabel == null;
        }
    }

    private final boolean m_labelsOn;
    private final ChartParser m_source;
    private final AxisLabels m_axisLabels = new AxisLabels();
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Canvas m_canvas;
    private ChartTraderStyle m_style = ChartTraderStyle.DEFAULT_STYLE;
    private ChartSeries m_series;
    private ChartLegendPainter m_legend;
    private TimeRange m_timeRange;
    private String m_label = "";
    private float m_density = 1f;
    private float m_barWidth;
    private int m_minLineWidth;
    private boolean m_autoScale;
    private int m_left;
    private int m_top;
    private int m_right;
    private int m_bottom;

    /**
     * @param labelsOn whether the painter draws its time and price labels
     * @param source   the painter whose bar layout this one follows; null for none
     */
    public BarGraphPainter(ChartContext context, boolean labelsOn, ChartParser source) {
        super(context);
        m_labelsOn = labelsOn;
        m_source = source;
    }

    /** Sets a paint up for chart texts of the given size, in pixels. */
    public static void initTextPaint(Paint paint, int textSize) {
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(textSize);
    }

    /** The width of a text in a chart font of the given height, in whole pixels. */
    public static int textWidth(String text, int fontHeight) {
        synchronized (TEXT_MEASURE) {
            initTextPaint(TEXT_MEASURE, fontHeight);
            return (int) Math.ceil(TEXT_MEASURE.measureText(text));
        }
    }

    // ---------- state

    public ChartContext getContext() {
        return context;
    }

    /** The series this painter paints (its bars). */
    public ChartContext getData() {
        return context;
    }

    public Canvas getCanvas() {
        return m_canvas;
    }

    public Canvas canvas() {
        return getCanvas();
    }

    public ChartTraderStyle getStyle() {
        return m_style;
    }

    public ChartTraderStyle getTheme() {
        return getStyle();
    }

    public void setDensity(float density) {
        m_density = density;
    }

    public void attachSeries(ChartSeries series) {
        m_series = series;
    }

    public void setAutoScale(boolean autoScale) {
        m_autoScale = autoScale;
    }

    public boolean isAutoScale() {
        return m_autoScale;
    }

    public void setLabel(String label) {
        m_label = label;
    }

    public String getLabel() {
        return m_label;
    }

    public AxisLabels getAxisLabels() {
        return m_axisLabels;
    }

    /** A time strip with axis titles takes two rows. */
    public boolean isDoubleHeight() {
        return !m_axisLabels.isEmpty();
    }

    public boolean isDataLoaded() {
        return context != null && context.size() > 0;
    }

    /** All bars of the series are laid out (none are scrolled away). */
    public boolean isFullRange() {
        return true;
    }

    /** Forgets the series and layout of the last pass, so that the next pass lays out anew. */
    public void resetState() {
        m_series = null;
        m_timeRange = null;
        m_barWidth = 0;
    }

    public void reset() {
        resetState();
    }

    @Override
    public float getBarWidth() {
        if (m_series != null && m_series.getData() != null) {
            return m_series.getData().getBarWidth();
        }
        if (m_barWidth > 0) {
            return m_barWidth;
        }
        return m_source != null ? m_source.getBarWidth() : 0f;
    }

    public void setMinLineWidth(int minLineWidth) {
        m_minLineWidth = minLineWidth;
    }

    /** The stroke of lines: the style's, at least one density pixel and the minimum set. */
    public float getLineWidth() {
        float styled = m_style != null ? m_style.getStrokeWidth() : 0;
        return Math.max(Math.max(styled, m_density), m_minLineWidth);
    }

    /** The radius of a point's dot. */
    public float getRadius() {
        return Math.max(getLineWidth(), 2f * m_density);
    }

    public ChartLegendPainter getSeriesFormatter() {
        if (m_legend == null && context != null && context.getOption() != null) {
            m_legend = new ChartLegendPainter(context.getOption());
        }
        return m_legend;
    }

    // ---------- layout

    /** The width that the price labels of a pane of the given height take; none without labels. */
    public int measureWidth(int height, boolean secondary) {
        if (!m_labelsOn || context == null || context.size() == 0) {
            return 0;
        }
        int fontHeight = (int) (TEXT_SIZE_DP * m_density);
        String widest = formatPrice(context.getUpperBound());
        String lowest = formatPrice(context.getLowerBound());
        if (lowest.length() > widest.length()) {
            widest = lowest;
        }
        return textWidth(widest, fontHeight) + (int) (4 * m_density);
    }

    /** Gives each bar its share of the width that the settings leave after the label offset. */
    public void layoutBars(ChartPaintSettings settings, int height, boolean secondary) {
        int count = context != null ? context.size() : 0;
        int width = settings.getWidth() - settings.getStartIndex();
        m_barWidth = count > 0 && width > 0 ? (float) width / count : 0f;
    }

    /**
     * The series of a pane: bar index to x over the pane's width (after the label offset), values to y from the
     * bottom up over the given height; the time range min..max is the one the time labels cover.
     */
    public ChartSeries createSeries(ChartPaintSettings settings, long min, long max, boolean stacked, int height) {
        int count = context != null ? context.size() : 0;
        int left = settings.getLeft() + settings.getStartIndex();
        int right = settings.getLeft() + settings.getWidth();
        int top = settings.getTop();
        int bottom = top + height;
        int visible = isFullRange() ? count : Math.min(count, Math.max(1, (int) ((right - left) / Math.max(1f, getBarWidth()))));
        ValueAxis data = new ValueAxis(Math.max(visible, 1), 0, right, left, false);
        ValueAxis cursor = new ValueAxis(context != null ? context.getUpperBound() : 1, context != null ? context.getLowerBound() : 0,
                top, bottom, true);
        m_timeRange = createRange(min, max);
        return new ChartSeries(left, right, right - left, bottom, top, height, context != null ? context.getDuration() : 0L, count,
                stacked, settings.getStep(), settings.getSelectedIndex(), settings.getLineThickness(), (int) settings.getLineWidth(), 0,
                data, cursor);
    }

    /** The series of a pane that the settings give alone; null while there are no bars. */
    public ChartSeries createSeriesFor(ChartPaintSettings settings) {
        if (context == null || context.size() == 0) {
            return null;
        }
        return createSeries(settings, context.getMinTime(), context.getMaxTime(), false, settings.getHeight());
    }

    public TimeRange createRange(long start, long end) {
        return TimeRangeFactory.create(start, end, null);
    }

    public void extendRange(RangeAccumulator accumulator, int start, int end) {
        extendBounds(accumulator, start, end);
    }

    /** Takes the lows and highs of the bars from..to (line types: their values) into the range. */
    public void extendBounds(RangeAccumulator accumulator, int from, int to) {
        if (context == null) {
            return;
        }
        boolean line = context.getType() == ChartType.LINE || context.getType() == ChartType.ZBAR;
        int end = Math.min(to, context.size() - 1);
        for (int i = Math.max(0, from); i <= end; i++) {
            if (line) {
                long value = context.getValue(i);
                if (value != Long.MAX_VALUE) {
                    accumulator.extend(value, value);
                }
            } else {
                Tick2 tick = context.getTick(i);
                if (tick != null && tick.getHigh() != Long.MAX_VALUE) {
                    accumulator.extend(tick.getLow(), tick.getHigh());
                }
            }
        }
    }

    /** The value scale of the series becomes the range. */
    public void applyRange(ChartSeries series, RangeAccumulator range) {
        series.advance(range);
    }

    // ---------- painting

    public boolean drawBars(Canvas canvas, float density, ChartTraderStyle style, ChartPaintSettings settings, ChartSeries series) {
        return draw(canvas, density, style, settings, series);
    }

    /** One painting pass over the series; false when the painter stopped (or a step failed) on the way. */
    public boolean draw(Canvas canvas, float density, ChartTraderStyle style, ChartPaintSettings settings, ChartSeries series) {
        if (canvas == null || series == null) {
            return false;
        }
        m_canvas = canvas;
        if (style != null) {
            m_style = style;
        }
        m_density = density;
        attachSeries(series);
        prepare(series.getLeft(), series.getTop(), series.getRight(), series.getBottom(), density);
        return drawContent(density, settings, series);
    }

    public void prepare(int left, int top, int right, int bottom, float axisWidth) {
        setBounds(left, top, right, bottom, getBarWidth());
        initTextPaint(m_textPaint, (int) (TEXT_SIZE_DP * m_density));
    }

    /** The bounds of the pane; the last value is the width of one bar. */
    public void setBounds(int left, int top, int right, int bottom, float barWidth) {
        setBounds(left, top, right, bottom);
    }

    public void setBounds(int left, int top, int right, int bottom) {
        m_left = left;
        m_top = top;
        m_right = right;
        m_bottom = bottom;
    }

    public boolean drawContent(float axisWidth, ChartPaintSettings settings, ChartSeries series) {
        drawBackground(settings, m_style.getBackground(), series);
        if (settings.isShowGrid() || m_style.isGridLineVisible()) {
            drawGrid(series.getLeft(), series.getTop(), series.getWidth(), series.getHeight(), series.getRight(), series.getBottom());
        }
        drawHorizontalLine(series.getLeft(), series.getRight(), series.getCursor());
        if (!render(settings, settings.getRenderer(), series)) {
            return false;
        }
        if (!drawTimeAxis(settings, axisWidth, getData().getDuration(), series)) {
            return false;
        }
        if (!drawPriceAxis(settings, axisWidth, series)) {
            return false;
        }
        ChartLegendPainter legend = settings.isShowLegend() ? getSeriesFormatter() : null;
        if (legend != null) {
            legend.draw(m_canvas, m_style, series.getLeft(), -1, !m_labelsOn);
        }
        return true;
    }

    /**
     * Renders the visible bars: a bar type through drawItem, a line through addPoint (a bar without value makes a
     * gap: y Integer.MAX_VALUE); then completeDrawing.
     */
    public boolean render(ChartPaintSettings settings, ChartType type, ChartSeries series) {
        boolean bars = type != null && type != ChartType.LINE;
        ValueAxis data = series.getData();
        ValueAxis cursor = series.getCursor();
        int last = Math.min(series.getVisibleEnd(), context.size() - 1);
        for (int i = Math.max(0, series.getVisibleStart()); i <= last; i++) {
            if (!isActive()) {
                return false;
            }
            float left = data.getX(i);
            float right = data.getX(i + 1);
            if (bars) {
                Tick2 tick = context.getTick(i);
                if (tick != null && tick.getHigh() != Long.MAX_VALUE) {
                    drawItem(i, (int) left, cursor.toPixel(tick.getHigh()), (int) right, series);
                }
            } else {
                float center = (left + right) / 2;
                long value = context.getValue(i);
                if (value == Long.MAX_VALUE) {
                    addPoint(center, i, Integer.MAX_VALUE);
                } else if (shouldDrawPoint(center, settings, series)) {
                    addPoint(center, i, cursor.toPixel(value));
                }
            }
        }
        completeDrawing(settings, series, bars);
        return isActive();
    }

    /** Draws bar item: its high-low line and its open-close body, in the up or down color. */
    public void drawItem(int item, int left, int top, int right, ChartSeries series) {
        Tick2 tick = context.getTick(item);
        ValueAxis cursor = series.getCursor();
        boolean down = tick.getClose() < tick.getOpen();
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(getBarColor(tick, down));
        float center = (left + right) / 2f;
        int low = cursor.toPixel(tick.getLow());
        m_paint.setStrokeWidth(Math.max(1f, m_density));
        m_canvas.drawLine(center, top, center, low, m_paint);
        int open = cursor.toPixel(tick.getOpen());
        int close = cursor.toPixel(tick.getClose());
        float gap = Math.max(1f, (right - left) * 0.15f);
        m_canvas.drawRect(left + gap, Math.min(open, close), right - gap, Math.max(Math.max(open, close), Math.min(open, close) + 1), m_paint);
    }

    /** A point of a line at x, y (the index of its bar between); the bar painter draws no lines. */
    public void addPoint(float x, int index, int y) {
    }

    public boolean shouldDrawPoint(float x, ChartPaintSettings settings, ChartSeries series) {
        return isPointInRange(settings, x, series);
    }

    /** The x lies within the pane. */
    public boolean isPointInRange(ChartPaintSettings settings, float x, ChartSeries series) {
        return x >= series.getLeft() && x <= series.getRight();
    }

    /** Ends the rendering: what the points collected is drawn. */
    public void completeDrawing(ChartPaintSettings settings, ChartSeries series, boolean isBarSeries) {
        drawSeries(settings, series, !isBarSeries);
    }

    public void drawSeries(ChartPaintSettings settings, ChartSeries series, boolean shouldClear) {
        draw(settings, series, shouldClear);
    }

    /** Draws the collected line; settings and series may be null (a redraw of the line alone). */
    public void draw(ChartPaintSettings settings, ChartSeries series, boolean visible) {
        paintLine(settings, series, visible);
    }

    /** The end of the line (its last point); the bar painter has none. */
    public void paintLine(ChartPaintSettings settings, ChartSeries series, boolean paintPoint) {
    }

    /** Fills the rectangle between the two corners in the bar color (low: the down color). */
    public void drawBackground(int x1, int y1, int x2, int y2, boolean low, boolean left) {
        if (m_canvas == null) {
            return;
        }
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(low ? m_style.getNegativeColor() : m_style.getPositiveColor());
        m_canvas.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + (left ? 1 : 0), Math.max(y1, y2), m_paint);
    }

    /** Fills the pane with the color, unless the style is transparent. */
    public void drawBackground(ChartPaintSettings settings, int color, ChartSeries series) {
        if (m_canvas == null || m_style.isTransparent() || settings.isAutoScale()) {
            return;
        }
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(color);
        m_canvas.drawRect(series.getLeft(), series.getTop(), series.getRight(), series.getBottom(), m_paint);
    }

    /** Horizontal grid lines across the pane. */
    public void drawGrid(int left, int top, int width, int height, int right, int bottom) {
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(1);
        m_paint.setColor(m_style.getGridLineColor());
        for (int i = 1; i < GRID_LINES; i++) {
            float y = top + (float) height * i / GRID_LINES;
            m_canvas.drawLine(left, y, right, y, m_paint);
        }
    }

    /** A line across the pane at a value of the axis; the bar painter draws none. */
    public void drawHorizontalLine(int x1, int x2, ValueAxis axis) {
    }

    /** A line in the style's line color (dashed: in its divider color). */
    public void drawLine(int x1, int y1, int x2, int y2, boolean dashed, boolean solid) {
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(Math.max(1f, m_density));
        m_paint.setColor(dashed ? m_style.getDividerColor() : m_style.getLineColor());
        m_canvas.drawLine(x1, y1, x2, y2, m_paint);
    }

    /** The times of the first and the last visible bar under the pane. */
    public boolean drawTimeAxis(ChartPaintSettings settings, float axisWidth, long duration, ChartSeries series) {
        if (!m_labelsOn || context.size() == 0) {
            return true;
        }
        int first = Math.max(0, series.getVisibleStart());
        int last = Math.min(series.getVisibleEnd(), context.size() - 1);
        if (last < first) {
            return true;
        }
        m_textPaint.setColor(m_style.getLabelColor());
        float y = series.getBottom() - m_textPaint.descent();
        m_canvas.drawText(formatTime(context.getTime(first)), series.getLeft(), y, m_textPaint);
        String lastText = formatTime(context.getTime(last));
        m_canvas.drawText(lastText, series.getRight() - m_textPaint.measureText(lastText), y, m_textPaint);
        String timeLabel = m_axisLabels.timeLabel();
        if (timeLabel != null) {
            m_canvas.drawText(timeLabel, (series.getLeft() + series.getRight() - m_textPaint.measureText(timeLabel)) / 2, y, m_textPaint);
        }
        return true;
    }

    /** The upper and lower value of the scale at the pane's left edge. */
    public boolean drawPriceAxis(ChartPaintSettings settings, float axisWidth, ChartSeries series) {
        ValueAxis cursor = series.getCursor();
        if (!m_labelsOn || cursor == null) {
            return true;
        }
        m_textPaint.setColor(m_style.getLabelColor());
        float x = settings.getLeft();
        m_canvas.drawText(formatValue(formatPrice((long) cursor.getMax())).toString(), x, series.getTop() - m_textPaint.ascent(), m_textPaint);
        m_canvas.drawText(formatValue(formatPrice((long) cursor.getMin())).toString(), x, series.getBottom() - m_textPaint.descent(), m_textPaint);
        String valueLabel = m_axisLabels.valueLabel();
        if (valueLabel != null) {
            m_canvas.drawText(valueLabel, x, (series.getTop() + series.getBottom()) / 2f, m_textPaint);
        }
        return true;
    }

    /** Bars that rose take the style's positive color, bars that fell (alt) its negative one. */
    public int getBarColor(Tick2 tick, boolean alt) {
        if (m_style == null) {
            return Color.GRAY;
        }
        return alt ? m_style.getNegativeColor() : m_style.getPositiveColor();
    }

    // ---------- texts

    /** A value as the labels show it; the decimals come from the series' price rule (its values are scaled by 10^decimals). */
    public String formatPrice(long value) {
        PriceRule rule = context != null ? context.getPriceRule() : null;
        int decimals = rule != null ? Math.max(0, rule.getDecimals()) : 2;
        return String.format(Locale.US, "%." + decimals + "f", value / Math.pow(10, decimals));
    }

    public CharSequence formatValue(CharSequence value) {
        return value;
    }

    /** Bars of a day or longer show their date, shorter ones their day and time. */
    public String formatTime(long time) {
        long duration = context != null ? context.getDuration() : 0L;
        return (duration >= 24L * 60 * 60 * 1000 ? DateUtils2.dayMonthYearFormat : DateUtils2.dayMonthTimeFormat).format(new Date(time));
    }

    /** The time and value of the bar under the touch; null away from the bars. */
    public String getTouchLabel(MotionEvent event, PointF primary) {
        ChartSeries series = m_series;
        if (series == null || context == null || context.size() == 0) {
            return null;
        }
        int index = (int) series.getData().pixelToIndex(event.getX());
        if (index < 0 || index >= context.size()) {
            return null;
        }
        long value = context.getValue(index);
        String time = formatTime(context.getTime(index));
        return value == Long.MAX_VALUE ? time : time + " " + formatValue(formatPrice(value));
    }
}
