package atws.shared.ui.table;

import java.util.List;

import model2.ColumnModelBase;

/**
 * A row expander that a table keeps its expanded row by key with: the key of the expanded row is
 * read to be saved, and a saved key expands its row again in a newly built table.
 */
public abstract class RowAdapter extends RowExpander {

    /** The key of the expanded row; null when none is expanded. */
    public String getExpandedKey() {
        return getCurrentKeyName();
    }

    /** Forgets the expanded row for a new list of rows, which all show as plain rows. */
    public void reset(List<ColumnModelBase> rows) {
        currentKey = null;
        for (ColumnModelBase row : rows) {
            if (row.getFilter()) {
                row.setHidden(false);
            }
        }
    }

    /** Expands the row of the key; false when no row has it or it is already expanded. */
    public boolean expandByKey(String key, List<ColumnModelBase> rows) {
        ColumnModelBase row = findRow(key, rows, false);
        int index = row != null ? rows.indexOf(row) : -1;
        return index >= 0 && expand(index, rows);
    }
}
