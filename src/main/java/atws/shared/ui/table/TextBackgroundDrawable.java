/*
 * Fills a coloured rectangle behind a text view's text. The drawable's bounds are cut down by the
 * view's padding and, for START or END gravity, narrowed to the width the TextBackgroundSource
 * reports, anchored on the side the text hugs for the layout direction.
 */
package atws.shared.ui.table;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import atws.shared.ui.BaseDrawable;
import atws.shared.util.BaseUIUtil;

public class TextBackgroundDrawable extends BaseDrawable {

    /**
     * Zero means nothing is drawn.
     */
    public int color;

    public final Rect bounds = new Rect();

    public final TextBackgroundSource textSource;

    /**
     * Null until the first draw, then holds BaseUIUtil.isRtl() for all later draws.
     */
    public Boolean rtl;

    public TextBackgroundDrawable(TextBackgroundSource source) {
        textSource = source;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (rtl == null) {
            rtl = BaseUIUtil.isRtl();
        }
        if (color != 0) {
            copyBounds(bounds);
            if (textSource != null && textSource.getTextViewForBg() != null) {
                TextView textViewForBg = textSource.getTextViewForBg();
                bounds.right -= textViewForBg.getPaddingRight();
                bounds.left += textViewForBg.getPaddingLeft();
                bounds.bottom -= textViewForBg.getPaddingBottom();
                bounds.top += textViewForBg.getPaddingTop();
                // Both masks carry the relative-direction bit, so a plain LEFT or RIGHT gravity
                // matches neither branch and the whole padded rectangle is filled.
                if ((textViewForBg.getGravity() & Gravity.END) == Gravity.END) {
                    if (rtl) {
                        bounds.right = Math.max((int) (bounds.left + textSource.textWidth()), 0);
                    } else {
                        // Example: bounds 0..200 with 10px side padding become 10..190; with a
                        // textWidth of 50 in LTR, left becomes 140, so the fill covers 140..190.
                        bounds.left = Math.max((int) (bounds.right - textSource.textWidth()), 0);
                    }

                } else if ((textViewForBg.getGravity() & Gravity.START) == Gravity.START) {
                    if (rtl) {
                        bounds.left = Math.max((int) (bounds.right - textSource.textWidth()), 0);
                    } else {
                        bounds.right = Math.max((int) (bounds.left + textSource.textWidth()), 0);
                    }
                }
                // Padding or text width can push the edges past each other; they are collapsed to
                // an empty rectangle instead of an inverted one.
                if (bounds.right < bounds.left) {
                    bounds.right = bounds.left;
                }
                if (bounds.bottom < bounds.top) {
                    bounds.bottom = bounds.top;
                }
            }
            Paint paint = sharedPaint;
            paint.setColor(color);
            canvas.drawRect(bounds, paint);
        }
    }

    public interface TextBackgroundSource {
        @Nullable
        TextView getTextViewForBg();

        float textWidth();
    }
}
