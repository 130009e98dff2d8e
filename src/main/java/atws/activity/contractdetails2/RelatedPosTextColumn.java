/*
 * Base for text columns in the related-positions table. Subclasses supply the text, an optional
 * color and an automation id, and the inner holder binds them onto a TextView. The constructor
 * stores the cell layout through setMinWidth and the text view id through setMaxWidth. The holder
 * reads getMaxWidth back to locate its TextView.
 */
package atws.activity.contractdetails2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ResourceIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import model2.ColumnModelBase;

import app.sort.ValueComparator;

public abstract class RelatedPosTextColumn extends TableColumn implements ResourceIdsProvider {

    public RelatedPosTextColumn(String title, int size, int weight, String... visibilitySwitchTitles) {
        super(title, size, weight, R.id.COLUMN_0, visibilitySwitchTitles);
        setMinWidth(R.layout.related_pos_text_cell);
        // The value stored here is the view id that each holder searches for.
        setMaxWidth(R.id.TEXT);
        setFilter2(ValueComparator.STRING_COMPARATOR);
    }

    public abstract String getAutomationId();

    public abstract CharSequence getText(RelatedPositionRow row, Context context);

    public Integer getTextColor(RelatedPositionRow row, Context context) {
        // The default null makes the cell use its standard text color.
        return null;
    }

    @Override
    public ColumnCell createViewHolder(View r) {
        return new RelatedPosTextHolder(r, getAutomationId());
    }

    public class RelatedPosTextHolder extends ColumnCell {
        public final TextView textView;

        public RelatedPosTextHolder(View root, String automationId) {
            super(root);
            // Searches upward from the root for the id stored through setMaxWidth.
            textView = (TextView) BaseUIUtil.findViewUpwards(root, RelatedPosTextColumn.this.getMaxWidth());
            textView.setTextColor(getCellTextColor());
            BaseUIUtil.setContentDescriptionByMode(textView, null, automationId);
        }

        @Override
        public void bind(ColumnModelBase modelForPos) {
            // Other model types are left unbound and keep their previous text.
            if (modelForPos instanceof RelatedPositionRow) {
                RelatedPositionRow current = (RelatedPositionRow) modelForPos;
                textView.setText(getText(current, textView.getContext()));
                final Integer tc = getTextColor(current, textView.getContext());
                // The color is set on every bind, so a recycled view never keeps the previous
                // row's color.
                textView.setTextColor(tc != null ? tc : getCellTextColor());
            }
        }
    }
}
