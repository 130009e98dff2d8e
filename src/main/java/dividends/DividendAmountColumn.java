/*
 * Defines a table column that shows a dividend row's amount, optionally preceded by a caption in a
 * separate text style. The column supplies the header text, gravity and layouts, and its holder
 * builds each cell's styled text from a DividendRow. Any other model type yields no text.
 */
package dividends;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.FixedWidthColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.WidthAdjustable;

import model2.ColumnModelBase;

import app.resources2.ResourceStrings;

import text.StringUtils;

public final class DividendAmountColumn extends TableColumn {

    private static final String ID = "idh.da";

    public DividendAmountColumn( ) {
        // Uses weight 33 and the same cell and header layouts as DividendDateColumn, but binds to
        // view id COLUMN_2 instead of COLUMN_1.
        super(ID, 33, Gravity.START, R.id.COLUMN_2, new String[]{ResourceStrings.getString(R.string.DIVIDEND_AMOUNT)});
        setCellLayout(R.layout.impact_dividend_cell);
        setHeaderLayout(R.layout.impact_dividend_table_header_cell);
    }

    @Override
    public void applyTo(TextView tview) {
        // A null view is skipped; otherwise the header text and gravity set in the constructor are
        // applied.
        if (tview != null) {
            tview.setText(getText());
            tview.setGravity(getGravity());
        }
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return new DividendAmountHolder(view, getWeight());
    }

    public static final class DividendAmountHolder extends FixedWidthColumn implements WidthAdjustable {

        public DividendAmountHolder(View v, int w) {
            super(v, R.id.TEXT, w);
        }

        @Override
        public String getCellText(ColumnModelBase m) {
            // No plain cell text is provided; the shown text is built in formatText.
            return null;
        }

        @Override
        public void setExtraWidth(int width) {
            // Extra width is passed on only when the cell's text view is a FixedColumnTextView;
            // other views ignore it.
            TextView tv = getTextView();
            if (tv instanceof FixedColumnTextView) {
                ((FixedColumnTextView) tv).extraWidth(width);
            }
        }

        @Override
        public CharSequence formatText(ColumnModelBase model) {
            CharSequence res = null;
            if (model instanceof DividendRow) {
                DividendRow row = ((DividendRow) model);
                if (row.hasAmountCaption()) {
                    // Caption and amount are joined with one space, so caption "Gross" and amount
                    // "1.25" give "Gross 1.25".
                    SpannableString sp = new SpannableString(StringUtils.notNull(row.getAmountCaption()) + " " + StringUtils.notNull(row.getAmount()));
                    res = sp;
                    // the caption part is drawn in the caption text style
                    TextAppearanceSpan textAppSpan = new TextAppearanceSpan(getContext(), R.style.CaptionTextAppearance);
                    String caption = row.getAmountCaption();
                    // The span covers only the caption characters, indices 0 to the caption
                    // length: in the example that is 0 to 5, which leaves the space and the amount
                    // in the default style. A null caption gives an empty span.
                    sp.setSpan(textAppSpan, 0, caption != null ? caption.length() : 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // Without a caption, the amount is returned as is, with no styling.
                    res = row.getAmount();
                }
            }
            return res;
        }
    }
}
