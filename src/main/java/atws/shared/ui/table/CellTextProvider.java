package atws.shared.ui.table;

import model2.ColumnModelBase;

/**
 * Supplies the text shown for an item.
 */
public interface CellTextProvider {
    /**
     * Returns the text a cell displays for the given row item.
     */
    String getText(ColumnModelBase item);
}
