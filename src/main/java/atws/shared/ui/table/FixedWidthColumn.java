/*
 * A text cell whose text view, when it is a FixedColumnTextView, gets the cell's text size and a
 * percentage width at construction, with the row view as its measurable parent when that row is an
 * IdProvider; setFixedLayoutWidth later pins a fixed layout width on the same view.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import text.StringUtils;

public abstract class FixedWidthColumn extends TextCell {

    public FixedWidthColumn(View itemView, int id, int textWidth) {
        super(itemView, id);
        applyTextStyle(itemView, textWidth, getTextSize(), getTextView());
    }

    static public void applyTextStyle(View itemView, int textWidth, float textSize, TextView textView) {
        // Any other kind of text view, or a width that StringUtils.isUnset reports as unset, is
        // left untouched.
        if (textView instanceof FixedColumnTextView && !StringUtils.isUnset(textWidth)) {
            ((FixedColumnTextView) textView).textSize(textSize);
            ((FixedColumnTextView) textView).fieldWidthPercentage(textWidth);
            if (itemView instanceof IdProvider) {
                ((FixedColumnTextView) textView).mesurableParent((IdProvider) itemView);
            }
        }
    }

    public void setFixedLayoutWidth(int width) {
        TextView textView = getTextView();
        if (textView instanceof FixedColumnTextView) {
            ((FixedColumnTextView) textView).fixedLayoutWidth(width);
        }
    }
}
