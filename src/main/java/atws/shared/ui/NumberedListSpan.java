/*
 * Leading-margin span that, besides the standard indent, draws its number text at the margin edge
 * on the first line of the spanned text. The text is "0" until setNumber turns it into "N.".
 */
package atws.shared.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class NumberedListSpan extends LeadingMarginSpan.Standard {
    public String mNumberText;

    public NumberedListSpan(int offset) {
        super(offset);
        mNumberText = "0";
    }

    public void setNumber(int number) {
        mNumberText = Integer.toString(number) + ".";
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top,
                                  int baseline, int bottom, CharSequence text, int start, int end,
                                  boolean first, Layout layout) {
        if (((Spanned) text).getSpanStart(this) == start) {
            Paint.Align align = null;
            // For right-to-left paragraphs the text is right-aligned so that it ends at x. The
            // paint's alignment is put back afterwards when it was LEFT.
            if (dir < 0) {
                Paint.Align textAlign = p.getTextAlign();
                if (Paint.Align.LEFT == textAlign) {
                    align = textAlign;
                }
                p.setTextAlign(Paint.Align.RIGHT);
            }
            c.drawText(mNumberText, x, baseline, p);
            if (align != null) {
                p.setTextAlign(align);
            }
        }
    }
}
