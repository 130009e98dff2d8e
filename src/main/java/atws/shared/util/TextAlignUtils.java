/*
 * Draws text on a canvas from x and a baseline y. Gravity bits shift it to right-align or center
 * it within areaWidth, or move it up by the full or half text size for the vertical cases.
 */
package atws.shared.util;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class TextAlignUtils {

    public static void drawAlignedText(Canvas canvas, Paint textPaint, String text, final int gravity, final float x, final float y, final int areaWidth) {
        float alignedX = x;
        float alignedY = y;

        // horizontal alignment bits: 5 = right, 6 = centered
        int alignment = gravity & 7;
        // Example: with areaWidth 100 and text measuring 40, centering gives x + 30 and right
        // alignment gives x + 60.
        if (alignment == 5) {
            alignedX = alignedX + areaWidth - textPaint.measureText(text);
        } else if (alignment == 6) {
            alignedX = alignedX + ((areaWidth - textPaint.measureText(text)) / 2);
        }

        // vertical alignment bits: 40 = bottom, 32 = centered
        alignment = gravity & 0x38;
        if (alignment == 40) {
            alignedY = alignedY - textPaint.getTextSize();
        } else if (alignment == 32) {
            alignedY = alignedY - (textPaint.getTextSize() / 2);
        }
        textPaint.setAntiAlias(true);
        canvas.drawText(text, alignedX, alignedY, textPaint);

        textPaint.setAntiAlias(true);
    }
}
