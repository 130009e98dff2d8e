package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import model2.ColumnModelBase;

/**
 * Generic table cell viewHolder descedent that render cell as text
 */
public abstract class TextCell extends CellHolder {
    public final TextView textView;
    public final float textSize;
    public ColumnModelBase row;

    public TextCell(View convertView, int idNormal) {
        super(convertView);
        textView = BaseUIUtil.findTextView(convertView, idNormal);
        // Captured once at construction, so later size changes on the view are not seen by
        // getTextSize.
        textSize = getTextView().getTextSize();
    }

    /**
     * Formats text
     *
     * @param row - table row which holds data for cell
     */
    public abstract String getCellText(ColumnModelBase row);

    /**
     * gets row
     */
    public ColumnModelBase getRow() {
        return this.row;
    }

    @Override
    public void bind(ColumnModelBase row) {
        // The row is stored before the text is set, so getRow() returns the new row during
        // formatting.
        this.row = row;
        textView.setText(formatText(row));
    }

    /**
     * Formats text
     *
     * @param row - table row which holds data for cell
     */
    public CharSequence formatText(ColumnModelBase row) {
        return getCellText(row);
    }

    public float getTextSize() {
        return textSize;
    }

    public TextView getTextView() {
        return textView;
    }
}
