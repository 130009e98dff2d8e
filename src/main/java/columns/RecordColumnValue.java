/*
 * Adapts a Record to a table column model together with its WebAppColumn. Each cell's text is the
 * record's snapshot text for the column id, or null when there is no record.
 */
package columns;

import atws.shared.columnchooser.ColumnDescriptor;
import atws.shared.columnchooser.WebAppColumn;

import control.Record;

import model2.ColumnModelBase;

import app.navigation.ColumnTitleProvider;

public class RecordColumnValue extends ColumnModelBase implements ColumnTitleProvider {

    public final Record m_record;
    public final WebAppColumn m_column;

    public RecordColumnValue(WebAppColumn column, Record data) {
        m_column = column;
        m_record = data;
    }

    public WebAppColumn webAppColumn() {
        return m_column;
    }

    @Override
    public String formatCell(int columnId, ColumnDescriptor column) {
        return m_record != null ? m_record.getSnapshotText(columnId) : null;
    }
}
