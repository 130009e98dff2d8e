/*
 * Symbol column keyed "q.sy", sized by the contract-column width percentage read from the
 * resources.
 */
package atws.activity.quotes;

import atws.app.R;
import atws.shared.ui.table.TextColumn;
import app.resources2.ResourceStrings;

public class SymbolColumn extends TextColumn {
    public final static int contractColumnWidth = ResourceStrings.getInteger(R.integer.contract_column_width_percent);

    public SymbolColumn() {
        super("q.sy", contractColumnWidth);
    }
}
