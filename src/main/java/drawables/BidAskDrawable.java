package drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.text.TextPaint;

import android.graphics.drawable.Drawable;

import combo.model.ComboModel;

/**
 * Background layer of a bid/ask cell: draws the size type label (of the cell's ComboTypeInfo) in the narrow strip at
 * the start edge, which AlraFenBidAskCell keeps free with half a text size of start padding.
 */
public class BidAskDrawable extends Drawable {

    private final TextPaint m_textPaint;
    private final Context m_context;
    private ComboModel.ComboTypeInfo m_sizeInfo;

    public BidAskDrawable(TextPaint textPaint, Context context) {
        m_textPaint = textPaint;
        m_context = context;
        m_textPaint.setAntiAlias(true);
    }

    public TextPaint getTextPaint() {
        return m_textPaint;
    }

    public ComboModel.ComboTypeInfo getSizeInfo() {
        return m_sizeInfo;
    }

    public void setInfo(ComboModel.ComboTypeInfo sizeInfo) {
        m_sizeInfo = sizeInfo;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        String label = m_sizeInfo != null ? m_sizeInfo.getTypeLabel() : null;
        if (label == null || label.isEmpty()) {
            return;
        }
        Rect bounds = getBounds();
        float stripWidth = (float) Math.ceil(m_textPaint.getTextSize() / 2);
        boolean rtl = m_context.getResources().getConfiguration().getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL;
        // the label is written at half the cell's text size, centred in the strip
        TextPaint paint = new TextPaint(m_textPaint);
        paint.setTextSize(m_textPaint.getTextSize() / 2);
        paint.setTextAlign(TextPaint.Align.CENTER);
        float x = rtl ? bounds.right - stripWidth / 2 : bounds.left + stripWidth / 2;
        float y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(label, x, y, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        m_textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
