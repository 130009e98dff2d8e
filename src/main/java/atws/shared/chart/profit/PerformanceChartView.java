/*
 * Draws a profit curve over price, or a centred status text when there is no curve to draw.
 * setLabel and setChartData each clear the other's value and call invalidate(), so onDraw shows
 * whichever was set last. onDraw scales all points into the padded area and draws a horizontal
 * line at zero profit under the curve. Measuring takes the full width offered and a height of
 * DEFAULT_HEIGHT_DP unless the parent's height spec overrides it.
 */
package atws.shared.chart.profit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.List;

import chartdata.PerformanceChartData;
import performance.PerformancePoint;

/**
 * The profit and loss curve of a position over the underlying's price (x: price, y: profit, with the zero line), or a
 * status text instead of the curve (setLabel).
 */
public class PerformanceChartView extends View {
    private static final int DEFAULT_HEIGHT_DP = 160;

    private final Paint m_curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PerformanceChartData m_data;
    private String m_label;

    public PerformanceChartView(Context context) {
        this(context, null);
    }

    public PerformanceChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // density converts dp to pixels: the curve is 2dp wide and the axis 1dp.
        float density = getResources().getDisplayMetrics().density;
        m_curvePaint.setStyle(Paint.Style.STROKE);
        m_curvePaint.setStrokeWidth(2 * density);
        m_curvePaint.setColor(Color.rgb(0x1E, 0x6F, 0xD9));
        m_axisPaint.setStrokeWidth(density);
        m_axisPaint.setColor(Color.GRAY);
        m_textPaint.setColor(Color.DKGRAY);
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        m_textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    /** Shows the text (a status such as "no data") instead of the curve. */
    public void setLabel(String label) {
        m_label = label;
        m_data = null;
        invalidate();
    }

    /** Draws the curve of the data's points. */
    public void setChartData(PerformanceChartData data) {
        m_data = data;
        // With the label cleared, data of fewer than two points makes onDraw draw nothing at all.
        m_label = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps 160dp for an UNSPECIFIED spec, takes the parent's size for EXACTLY,
        // and caps at it for AT_MOST.
        int height = (int) (DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<PerformancePoint> points = m_data != null ? m_data.getPoints() : null;
        // A path needs at least two points, so the label is drawn only in this case.
        if (points == null || points.size() < 2) {
            if (m_label != null) {
                // ascent is negative and descent positive, so subtracting half their sum moves the
                // baseline down until the text is centred vertically on the middle of the view.
                canvas.drawText(m_label, getWidth() / 2f, getHeight() / 2f - (m_textPaint.ascent() + m_textPaint.descent()) / 2, m_textPaint);
            }
            return;
        }
        // minY and maxY start at 0 so the profit range always includes zero and the zero line
        // stays in the plot; for profits from 20 to 80 the range is 0..80.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = 0, maxY = 0;
        for (PerformancePoint p : points) {
            minX = Math.min(minX, p.getPrice());
            maxX = Math.max(maxX, p.getPrice());
            minY = Math.min(minY, p.getProfit());
            maxY = Math.max(maxY, p.getProfit());
        }
        float left = getPaddingLeft(), top = getPaddingTop();
        float width = getWidth() - getPaddingRight() - left, height = getHeight() - getPaddingBottom() - top;
        // A span of 1 avoids dividing by zero. With equal prices every x is at the left edge; with
        // all profits zero both the zero line and the curve lie on the top edge.
        double spanX = maxX > minX ? maxX - minX : 1, spanY = maxY > minY ? maxY - minY : 1;
        // The zero line sits maxY/spanY of the height below the top: for profits -50..150, spanY
        // is 200 and zero is at top + 0.75 * height.
        float zeroY = (float) (top + (maxY / spanY) * height);
        canvas.drawLine(left, zeroY, left + width, zeroY, m_axisPaint);
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PerformancePoint p = points.get(i);
            float x = (float) (left + (p.getPrice() - minX) / spanX * width);
            // y grows downward, so higher profits are drawn higher. Points are joined in list
            // order, not sorted by price.
            float y = (float) (top + (maxY - p.getProfit()) / spanY * height);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, m_curvePaint);
    }
}
