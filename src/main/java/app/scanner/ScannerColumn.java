package app.scanner;

import android.view.Gravity;
import android.view.View;

import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.CellTextProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextCell;

import model2.ColumnModelBase;

import resources.ViewIds;

/**
 * The one column of the scanners list: its header is the given title, and each row's text comes
 * from the provider (shown in the row's message_text view).
 */
public class ScannerColumn extends TableColumn {

    private final String m_title;
    private final CellTextProvider m_provider;

    public ScannerColumn(String title, CellTextProvider provider) {
        super(title, 100, Gravity.LEFT, 0, title);
        m_title = title;
        m_provider = provider;
    }

    @Override
    public String getHeaderText() {
        return m_title;
    }

    @Override
    public CellHolder createViewHolder(View view) {
        return new TextCell(view, ViewIds.message_text) {
            @Override
            public String getCellText(ColumnModelBase row) {
                return m_provider.getText(row);
            }
        };
    }
}
