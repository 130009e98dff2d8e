/*
 * Static helpers that decorate table cell text views. Views implementing PipListener receive a pip
 * count, and FixedColumnTextView receives a frozen diamond flag and a tick direction. The
 * remaining helpers draw a diamond-shaped marker and a dot on a canvas. The setters leave views of
 * other types untouched. The drawing helpers move their shapes to the right edge when
 * BaseUIUtil.isRtl is true and draw with the view's own paint; drawDot restores the paint colour
 * afterwards.
 */
package atws.shared.ui.table;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.widget.TextView;

import app.resources2.ResourceStrings;

import atws.shared.util.BaseUIUtil;

import contract.Tick;

import resources.DimenRes;

import text.StringUtils;

public abstract class ColumnDecorations {

    public final static int positiveColor = ResourceStrings.getDimensionPixelSize(DimenRes.positive_decoration);
    public final static int negativeColor = ResourceStrings.getDimensionPixelSize(DimenRes.negative_decoration);
    /**
     * Pixel inset used by setDiamondDecoration and setTickDecoration, which pass no explicit
     * offset.
     */
    public static final int defaultDecorationOffset = ResourceStrings.getDimensionPixelSize(DimenRes.decoration_offset);

    /**
     * A null ctx gives 0 pips; otherwise ctx.size2() is the count subtracted from the characters
     * after the point.
     */
    public static int decimalPlacesFor(Sized ctx, String symbol) {
        return ctx != null ? decimalPlaces(symbol, ctx.size2()) : 0;
    }

    /**
     * Counts the characters after the first '.' and subtracts size, clamped at zero. Example:
     * "12.34567" with size 2 has the point at index 2, giving 8 - 2 - 2 = 4. Empty text, an unset
     * size, no point, or a point at index 0 all give 0. Every character after the point counts,
     * not only digits.
     */
    public static int decimalPlaces(CharSequence cs, int size) {
        int decimalPlaces = 0;
        if (StringUtils.isNotEmpty(cs) && !StringUtils.isUnset(size)) {
            int idx = cs.toString().indexOf('.');
            decimalPlaces = idx > 0 ? cs.length() - idx - size : 0;
            decimalPlaces = decimalPlaces < 0 ? 0 : decimalPlaces;
        }
        return decimalPlaces;
    }

    public static void setPips(Sized ctx, TextView tv, String symbol) {

        // Views that are not PipListener receive nothing, and the count is not even computed for
        // them.
        if (tv instanceof PipListener) {
            int pips = decimalPlacesFor(ctx, symbol);

            ((PipListener) tv).pips(pips);
        }
    }

    /**
     * Gives the view a known count of decimals (pips), when it takes one.
     */
    public static void setDecimals(TextView tv, int decimals) {
        if (tv instanceof PipListener) {
            ((PipListener) tv).pips(decimals);
        }
    }

    public static void setDiamondDecoration(TextView tv, int code) {
        applyDiamondDecoration(tv, code, defaultDecorationOffset);
    }

    public static void applyDiamondDecoration(TextView tv, int code, int offset) {
        if (tv instanceof FixedColumnTextView) {
            FixedColumnTextView fct = (FixedColumnTextView) tv;
            boolean setDecoration = false;
            CharSequence text = tv.getText();
            // The offset is applied whether or not the decoration ends up set.
            fct.diamondDecorationOffset(offset);
            // Only code 6 together with text that BaseUIUtil.hasMarker accepts turns the flag on;
            // null text is tested as "". Every other case clears the flag, so a reused view does
            // not keep an earlier diamond.
            if ((code == 6) && BaseUIUtil.hasMarker(text != null ? text.toString() : "")) {
                setDecoration = true;
            }
            fct.frozenDecoration(setDecoration);
        }
    }


    public static void setTickDecoration(TextView tv, int code) {
        applyTickDecoration(tv, code, defaultDecorationOffset);
    }

    public static void applyTickDecoration(TextView tv, int code, int offset) {
        if (tv instanceof FixedColumnTextView) {
            FixedColumnTextView fct = (FixedColumnTextView) tv;
            fct.tickDecorationOffset(offset);
            // The code is mapped through Tick.tickByDirection after the offset is applied.
            fct.tick(Tick.tickByDirection(code));
        }
    }

    /**
     * Traces four points offset pixels in from the leading edge, vertically centred, size wide and
     * high, using the view's text paint. Example: LTR with left 0, offset 4 and size 10 gives
     * (4,cy), (9,cy-5), (14,cy), (9,cy+5). An odd size loses a pixel to integer division.
     */
    public static void drawArrow(TextView tv, Canvas c, int size, int offset) {

        TextPaint tp = tv.getPaint();

        Rect r = new Rect();
        tv.getDrawingRect(r);

        Path path = new Path();
        if (BaseUIUtil.isRtl()) {
            int xx = r.right - offset;
            path.moveTo(xx, r.centerY());
            path.lineTo(xx - (size / 2), r.centerY() - (size / 2));
            path.lineTo(xx - size, r.centerY());
            path.lineTo(xx - (size / 2), r.centerY() + (size / 2));
        } else {
            int xx = r.left + offset;
            path.moveTo(xx, r.centerY());
            path.lineTo(xx + (size / 2), r.centerY() - (size / 2));
            path.lineTo(xx + size, r.centerY());
            path.lineTo(xx + (size / 2), r.centerY() + (size / 2));
        }

        path.close();
        c.drawPath(path, tp);
    }


    /**
     * The centre sits radius pixels past the offset, so the circle's edge touches the offset line;
     * for example left 0, offset 4 and radius 3 give centre x 7.
     */
    public static void drawDot(TextView tv, Canvas c, int radius, int color, int offset) {

        Paint paint = tv.getPaint();
        int oldColor = paint.getColor();
        paint.setColor(color);

        Rect r = new Rect();
        tv.getDrawingRect(r);

        if (BaseUIUtil.isRtl()) {
            c.drawCircle(r.right - offset - radius, r.centerY(), radius, paint);
        } else {
            c.drawCircle(r.left + offset + radius, r.centerY(), radius, paint);
        }
        // The paint belongs to the TextView, so its colour is put back for later text drawing.
        paint.setColor(oldColor);
    }


}
