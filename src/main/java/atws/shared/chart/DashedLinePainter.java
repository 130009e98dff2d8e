/*
 * Paints a price line series with a glowing end point, and for the "1d" period also a dashed
 * horizontal line at the record's last price. getLinePosition turns that price into axis units.
 * extendBounds adds the price to the value range so that the dashed line stays inside the axis,
 * and drawHorizontalLine draws it. Value labels get a currency added, and time labels use a date
 * format chosen from the period.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import app.study.ChartContext;
import app.study.ChartSeries;
import app.study.RangeAccumulator;
import app.study.ValueAxis;

import atws.shared.util.BaseUIUtil;

import chart.ChartPaintSettings;

import control.AllowedFeatures;
import control.PriceRule;
import control.Record;

import app.resources2.ResourceStrings;

import resources.StringIds;

import text.StringUtils;

import utils.DateUtils2;

import java.util.Date;

public class DashedLinePainter extends PathLinePainter {
    public final Record record;
    public final String period;
    /**
     * Anti-aliased 3-pixel stroke with a 5-on, 5-off dash; its colour is set again on each
     * drawHorizontalLine call.
     */
    public final Paint dashedPaint;
    public final boolean shadowEnabled;

    public DashedLinePainter(final ChartContext ctx, final Record r, final String period) {
        super(ctx, false, null);
        record = r;
        this.period = period;
        setLabel(ResourceStrings.getString(StringIds.LABEL_TEXT));
        dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashedPaint.setPathEffect(DASH_EFFECT);
        dashedPaint.setStrokeWidth(3);
        dashedPaint.setStyle(Paint.Style.STROKE);
        // Read once at construction, so a later change of style does not affect an existing
        // painter.
        shadowEnabled = !AllowedFeatures.isAlternateStyle();
    }

    @Override
    public void drawBackground(int x1, int y1, int x2, int y2, boolean low, boolean left) {
    }

    @Override
    public void drawHorizontalLine(int y1, int y2, ValueAxis na) {
        // Worked out again on every call from the record's current last price, so it follows price
        // updates without any cached state.
        Long linePosition = getLinePosition();
        if (linePosition != null) {
            int y = na.toPixel(linePosition);

            dashedPaint.setColor(getStyle().getShadowColor());
            // y1 and y2 are used as the horizontal start and end of the line, and y, the pixel of
            // the price on the axis, as its height.
            getCanvas().drawLine(y1, y, y2, y, dashedPaint);
        }
    }

    @Override
    public void extendBounds(RangeAccumulator b, int x1, int x2) {
        super.extendBounds(b, x1, x2);
        Long linePosition = getLinePosition();
        if (linePosition != null) {
            // Without this the axis range would follow only the series, and the dashed line could
            // fall outside the plotted area.
            b.extend(linePosition, linePosition);
        }
    }

    /**
     * Returns null unless the period is exactly "1d", a price rule exists and the price text is
     * non-blank and parses. The price is scaled by the chart's price factor and truncated: price 12.5
     * with factor 1000 gives 12500.
     */
    public final Long getLinePosition() {
        Long linePosition = null;
        if (StringUtils.equals(period, "1d")) {
            final ChartContext ctx = getContext();
            PriceRule rule = ctx.getPriceRule();
            if (rule != null) {
                String priceText = record.getLastPrice();
                if (StringUtils.isNotBlank(priceText)) {
                    Double price = rule.parseBoxed(priceText);
                    if (price != null) {
                        linePosition = (long) (price * ctx.getFactor());
                    }
                }
            }
        }
        return linePosition;
    }

    @Override
    public void paintLine(final ChartPaintSettings settings, final ChartSeries s, final boolean paintPoint) {
        int colorB = getStyle().getAccent();
        // The end marker needs paintPoint and a non-empty path. Two filled circles sit at lastX,
        // lastY: with radius 5 a halo of radius 14 at alpha 90, then a solid core of radius 8.
        // Afterwards the style goes back to STROKE for the line.
        if (paintPoint && !linePath.isEmpty()) {
            Canvas canvas = getCanvas();
            float radius = getRadius();
            float largeCircle = 2.8f * radius;
            float smallCircle = 1.6f * radius;
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(BaseUIUtil.colorWithAlpha(colorB, 90));
            canvas.drawOval(lastX - largeCircle, lastY - largeCircle, lastX + largeCircle, lastY + largeCircle, linePaint);

            linePaint.setColor(colorB);
            canvas.drawOval(lastX - smallCircle, lastY - smallCircle, lastX + smallCircle, lastY + smallCircle, linePaint);
            linePaint.setStyle(Paint.Style.STROKE);
        }

        if (shadowEnabled) {
            // Glow with blur 15 and offset (2, 10) in translucent accent; it is cleared after
            // painting so later drawing with linePaint has no shadow.
            linePaint.setShadowLayer(15f, 2f, 10f, BaseUIUtil.colorWithAlpha(colorB, 90));
            super.paintLine(settings, s, paintPoint);
            linePaint.setShadowLayer(0f, 0f, 0f, 0);
        } else {
            super.paintLine(settings, s, paintPoint);
        }
    }

    @Override
    public CharSequence formatValue(CharSequence v) {
        final String currency = record.getCurrency();
        // USD puts a "$" in front ("$12.5"); any other currency code follows the value ("12.5
        // EUR"), and the result is passed through wrapBidi.
        if (StringUtils.equals(currency, "USD")) {
            return BaseUIUtil.wrapBidi("$" + v);
        }
        return BaseUIUtil.wrapBidi(v + " " + currency);
    }

    @Override
    public String formatTime(final long t) {
        // Periods ending in "d" or "w", or exactly "1m", show day, month and year; any other
        // period, such as "1h", shows day, month and time.
        if (!period.endsWith("d") && !period.endsWith("w") && !period.equals("1m")) {
            return DateUtils2.dayMonthTimeFormat.format(new Date(t));
        }
        return DateUtils2.dayMonthYearFormat.format(new Date(t));
    }

    public static final DashPathEffect DASH_EFFECT = new DashPathEffect(new float[]{5, 5}, 0);
}
