/*
 * Draws a horizontal price band: a light gray line across the width less the insets, a coloured
 * segment between two prices, up to two dot markers with labels under them, a caption at the top
 * left, and end texts at the bottom corners. The setters only store values and invalidate. onDraw
 * reads them all and maps each price to an x position by a linear scale from min to max through
 * x(). Any price that valid() rejects is skipped. When the range is unusable or the band is
 * restricted, only the restriction text, if there is one, is drawn centred.
 */
package atws.impact.contractdetails3.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import text.StringUtils;

/**
 * A price range band: the line from the low to the high of the period, the span between two prices
 * shaded (green when it rises, red when it falls), and up to two marked prices with their labels.
 * Double.MAX_VALUE marks an absent price. A restricted band with a restriction text shows that text
 * instead of the band.
 */
public class HighLowTodayBand extends View {

    /**
     * The insets use the system display density, not the view's resources; they are public so that
     * other code can line up with the band.
     */
    public static final int HORIZONTAL_INSET = Math.round(16 * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    public static final int BOTTOM_INSET = Math.round(4 * android.content.res.Resources.getSystem().getDisplayMetrics().density);

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float m_density;
    /**
     * Double.MAX_VALUE, NaN and infinities all count as absent (see valid); every price starts
     * absent.
     */
    private double m_min = Double.MAX_VALUE;
    private double m_max = Double.MAX_VALUE;
    private double m_from = Double.MAX_VALUE;
    private double m_to = Double.MAX_VALUE;
    private double m_marker1 = Double.MAX_VALUE;
    private double m_marker2 = Double.MAX_VALUE;
    private CharSequence m_label1;
    private CharSequence m_label2;
    private CharSequence m_minText;
    private CharSequence m_maxText;
    private boolean m_restricted;
    private String m_text;

    public HighLowTodayBand(Context context, AttributeSet set) {
        super(context, set);
        m_density = getResources().getDisplayMetrics().density;
    }

    /** Range min..max, shaded span from..to, two markers with labels, and the caption (or restriction text). */
    public void setBandData(double min, double max, double from, double to, double marker1, CharSequence label1,
                            double marker2, CharSequence label2, boolean restricted, String text) {
        // setBandValues takes from and to before min and max, so the arguments are reordered here.
        setBandValues(from, to, min, max, marker1, label1, marker2, label2, restricted, text);
    }

    public void update(double min, double max, double from, double to, double marker1, CharSequence label1,
                       double marker2, CharSequence label2, boolean restricted, String text) {
        setBandData(min, max, from, to, marker1, label1, marker2, label2, restricted, text);
    }

    /** As setBandData, with the texts shown under the two ends of the band. */
    public void setTexts(double min, CharSequence minText, double max, CharSequence maxText, double from, double to,
                         double marker1, CharSequence label1, double marker2, CharSequence label2, boolean restricted, String text) {
        m_minText = minText;
        m_maxText = maxText;
        setBandData(min, max, from, to, marker1, label1, marker2, label2, restricted, text);
    }

    public void setBandValues(double from, double to, double min, double max, double marker1, CharSequence label1,
                              double marker2, CharSequence label2, boolean restricted, String text) {
        m_from = from;
        m_to = to;
        m_min = min;
        m_max = max;
        m_marker1 = marker1;
        m_label1 = label1;
        m_marker2 = marker2;
        m_label2 = label2;
        m_restricted = restricted;
        m_text = text;
        invalidate();
    }

    /** A one-line layout of the text at the given width, for labels drawn beside the band. */
    public static StaticLayout.Builder createLayoutBuilder(CharSequence text, int width, TextPaint paint) {
        // A width of zero or less becomes 1, which keeps the layout width positive; text must not
        // be null.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(width, 1)).setMaxLines(1);
    }

    private static boolean valid(double v) {
        return v != Double.MAX_VALUE && !Double.isNaN(v) && !Double.isInfinite(v);
    }

    public boolean hasValues() {
        // Requiring max > min also keeps the division in x() away from zero. For example, min 5
        // with max 5 draws no band.
        return valid(m_min) && valid(m_max) && m_max > m_min;
    }

    public boolean isRestricted() {
        return m_restricted;
    }

    public String restrictionText() {
        return m_restricted ? m_text : null;
    }

    public boolean hasInsets() {
        return true;
    }

    public boolean useExternalLabels() {
        return false;
    }

    public boolean shouldDrawBand() {
        return hasValues() && !m_restricted;
    }

    public int textColor() {
        TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.DKGRAY);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the height is not exact, the view asks for 56dp; at a density of 2 that is 112 px.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
            ? MeasureSpec.getSize(heightMeasureSpec) : Math.round(56 * m_density);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    private float x(double v, float left, float right) {
        // Prices outside the range are pinned to its ends. For example, with min 10, max 20, left
        // 0 and right 100, a price of 15 maps to 50 and a price of 25 maps to 100.
        double clamped = Math.max(m_min, Math.min(m_max, v));
        return (float) (left + (clamped - m_min) / (m_max - m_min) * (right - left));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float textSize = 12 * m_density;
        m_paint.setTextSize(textSize);
        m_paint.setColor(textColor());
        String restriction = restrictionText();
        // restrictionText() is null unless the band is restricted, so an unrestricted band without
        // a usable range draws nothing.
        if (!shouldDrawBand()) {
            if (StringUtils.isNotEmpty(restriction)) {
                m_paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(restriction, getWidth() / 2f, getHeight() / 2f, m_paint);
            }
            return;
        }
        float inset = hasInsets() ? HORIZONTAL_INSET : 0;
        float left = inset;
        float right = getWidth() - inset;
        float y = getHeight() / 2f;
        // The caption's baseline sits one text height down from the top, at the left inset.
        if (!m_restricted && StringUtils.isNotEmpty(m_text)) {
            m_paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(m_text, left, textSize, m_paint);
        }
        m_paint.setStrokeWidth(4 * m_density);
        m_paint.setColor(Color.LTGRAY);
        canvas.drawLine(left, y, right, y, m_paint);
        if (valid(m_from) && valid(m_to)) {
            // Green when the price rose or stayed the same, red when it fell. Equal prices draw a
            // zero-length segment.
            m_paint.setColor(m_to >= m_from ? Color.rgb(46, 125, 50) : Color.rgb(211, 47, 47));
            canvas.drawLine(x(m_from, left, right), y, x(m_to, left, right), y, m_paint);
        }
        // Centre alignment set here applies to both marker labels, so each label sits centred
        // under its dot.
        m_paint.setTextAlign(Paint.Align.CENTER);
        drawMarker(canvas, m_marker1, m_label1, left, right, y, textSize);
        drawMarker(canvas, m_marker2, m_label2, left, right, y, textSize);
        if (!useExternalLabels()) {
            m_paint.setColor(textColor());
            // The end texts sit on a baseline BOTTOM_INSET above the bottom edge, aligned to the
            // band's two ends.
            float bottom = getHeight() - (hasInsets() ? BOTTOM_INSET : 0);
            if (StringUtils.isNotEmpty(m_minText)) {
                m_paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(m_minText.toString(), left, bottom, m_paint);
            }
            if (StringUtils.isNotEmpty(m_maxText)) {
                m_paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(m_maxText.toString(), right, bottom, m_paint);
            }
        }
    }

    private void drawMarker(Canvas canvas, double value, CharSequence label, float left, float right, float y, float textSize) {
        if (!valid(value)) {
            return;
        }
        float mx = x(value, left, right);
        m_paint.setColor(textColor());
        // The dot has a radius of 4dp and uses the text colour. The paint still has the band's
        // stroke width but keeps its default fill style.
        canvas.drawCircle(mx, y, 4 * m_density, m_paint);
        if (StringUtils.isNotEmpty(label)) {
            // The label's baseline is 6dp plus one text height below the band line.
            canvas.drawText(label.toString(), mx, y + 6 * m_density + textSize, m_paint);
        }
    }
}
