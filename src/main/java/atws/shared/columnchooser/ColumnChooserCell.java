package atws.shared.columnchooser;

import android.view.View;
import android.widget.TextView;

import app.combo.ui.IndexMapper;

import atws.shared.ui.table.CellHolder;

import model2.ColumnModelBase;

/**
 * The cell of a web app column: shows the text that the row formats for the column's id (with the side's descriptor,
 * in an option chain). The view is the cell's text view, or holds one.
 */
public class ColumnChooserCell extends CellHolder {
    private final TextView m_text;
    private final WebAppColumn m_column;
    private ColumnDescriptor m_descriptor;
    private IndexMapper m_colorMapper;

    public ColumnChooserCell(View view, WebAppColumn column) {
        super(view);
        m_column = column;
        m_text = view instanceof TextView ? (TextView) view : findText(view);
    }

    private static TextView findText(View view) {
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView t = findText(group.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return view instanceof TextView ? (TextView) view : null;
    }

    public void setDescriptor(ColumnDescriptor descriptor) {
        m_descriptor = descriptor;
    }

    /** Maps the cell's row to the colour of its background (option chain sides). */
    public void setColorMapper(IndexMapper colorMapper) {
        m_colorMapper = colorMapper;
    }

    public IndexMapper colorMapper() {
        return m_colorMapper;
    }

    @Override
    public void bind(ColumnModelBase row) {
        if (m_text == null) {
            return;
        }
        Integer[] tags = m_column.getFieldIds();
        String text = row == null || tags.length == 0 ? null : row.getCellText(tags[0], m_descriptor);
        m_text.setText(text == null ? "" : text);
    }
}
