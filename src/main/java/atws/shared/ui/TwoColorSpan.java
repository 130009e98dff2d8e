/*
 * Replaces a text range with a rounded patch in the background colour and draws the same
 * characters over it in the text colour.
 */
package atws.shared.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Shows its part of a text as a badge: the text in one colour on a rounded patch of another.
 */
public class TwoColorSpan extends ReplacementSpan {

    private final int m_textColor;
    private final int m_backgroundColor;
    private final float m_cornerRadius;

    public TwoColorSpan(int textColor, int backgroundColor, float cornerRadius) {
        m_textColor = textColor;
        m_backgroundColor = backgroundColor;
        m_cornerRadius = cornerRadius;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The span is exactly as wide as the range's measured text, rounded to whole pixels, so
        // the badge adds no horizontal padding.
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The paint is shared with the rest of the line, so its colour is saved here and restored
        // at the end. Without that, text after the span would be drawn in the span's text colour.
        int color = paint.getColor();
        float width = paint.measureText(text, start, end);
        paint.setColor(m_backgroundColor);
        // The patch fills the line from top to bottom over the same width that getSize reported.
        canvas.drawRoundRect(new RectF(x, top, x + width, bottom), m_cornerRadius, m_cornerRadius, paint);
        paint.setColor(m_textColor);
        canvas.drawText(text, start, end, x, y, paint);
        paint.setColor(color);
    }
}
