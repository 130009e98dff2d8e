/*
 * Table column that shows the message of an ErrorItem row in a text view and hides its container
 * for any other row.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import model2.ColumnModelBase;
import model2.ErrorItem;

import resources.ViewIds;

public class ErrorColumn extends TableColumn {

    @Override
    public int getHeaderId() {
        return -1;
    }

    public ErrorColumn() {
        super(90, 3, ViewIds.error_column, new String[]{"error"});
    }

    @Override
    public CellHolder createViewHolder(View view) {
        return new ErrorHolder(view, 90);
    }

    public class ErrorHolder extends CellHolder {

        public TextCell textView;
        public View errorView;
        public int columnWidth2;

        public ErrorHolder(View view, int percent) {
            super(view);
            // Twice the given share of the display width: on a 1080-pixel display at 90 percent
            // this is 972 * 2 = 1944 pixels, the width the message is fitted to.
            columnWidth2 = (BaseUIUtil.getDisplayMetricsFor(view.getContext()).widthPixels * percent / 100) * 2;
            textView = new TextCell(view, ViewIds.error_text) {
                @Override
                public String getCellText(ColumnModelBase cm) {
                    // Returns null because bind writes the message into the text view itself.
                    return null;
                }
            };
            errorView = view.findViewById(ViewIds.error_container);
        }

        @Override
        public void bind(ColumnModelBase baseItem) {
            if (!(baseItem instanceof ErrorItem)) {
                errorView.setVisibility(View.GONE);
                return;
            }

            ErrorItem errorItem = (ErrorItem)baseItem;
            // The text is fitted to the doubled width before the message is set.
            BaseUIUtil.fitTextSimple(textView.getTextView(), errorItem.getMessage(), columnWidth2);
            textView.getTextView().setText(errorItem.getMessage());
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
