/*
 * A progress bar that draws a single line of text over itself. The constructor sets progress to 50
 * and a default message, and setText replaces the text, using an empty string when
 * StringUtils.isNull reports the message, then requests a redraw. onDraw centers the text
 * vertically, and horizontally when centerText is set; otherwise the text starts at the
 * progress_text_margin offset.
 */
package atws.shared.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import colors.ColorUtils;

import resources.DimenRes;

import app.resources2.ResourceStrings;

import text.StringUtils;

public class TextProgressBar extends ProgressBar {

    public String text = "";
    public float textSize = ResourceStrings.getDimensionPixelSize(DimenRes.progress_text_size);
    public int textStyle = Typeface.NORMAL;

    public final Paint paint = new Paint();
    public final Rect textBounds = new Rect();
    public int textColor = ColorUtils.DEFAULT_TEXT_COLOR;

    public boolean centerText = true;

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setProgress(50);
        text = "Please m_wait while connecting";
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create((String) null, textStyle));
        paint.getTextBounds(text, 0, text.length(), textBounds);
        int x = ResourceStrings.getDimensionPixelSize(DimenRes.progress_text_margin);

        if (centerText) {
            // Subtracting the bounds' center puts the text's measured middle on the view's middle;
            // for example, width 400 with text bounds centered at 60 gives x = 140.
            x = (getWidth() / 2) - textBounds.centerX();
        }

        // Bounds are measured from the baseline, so centerY is negative for text above it; for
        // example, height 100 and centerY -10 give y = 60, with the glyphs' middle on the
        // midpoint.
        int y = (getHeight() / 2) - textBounds.centerY();

        canvas.drawText(text, x, y, paint);
    }

    /**
     * Synchronized like onDraw, so the text cannot be swapped while a frame is measuring it;
     * postInvalidate lets this be called from any thread.
     */
    public synchronized void setText(String msg) {
        text = StringUtils.isNull(msg) ? "" : msg;
        postInvalidate();
    }
}
