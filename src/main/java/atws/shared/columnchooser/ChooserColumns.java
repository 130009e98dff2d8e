package atws.shared.columnchooser;

import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.TableColumn;

import column.WebAppColumnsDescriptorWrapper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import utils.Logger2;

/**
 * The column chooser's own columns (the "+" column that opens the chooser, at the end or, alternately, at the start of
 * a table) and the check of a restored list of web app columns.
 */
public final class ChooserColumns {
    public static final TableColumn chooserColumn = new WebAppColumn(WebAppColumn.ADD_COLUMN_ID, LayoutType.DEFAULT);
    public static final TableColumn alternateChooserColumn = new WebAppColumn("add_first", LayoutType.DEFAULT);

    private ChooserColumns() {
    }

    public static boolean isChooserColumn(Object column) {
        return chooserColumn.equals(column) || alternateChooserColumn.equals(column);
    }

    /**
     * Drops repeated columns and the ones that the column descriptor no longer knows (the chooser columns are kept),
     * logging each with the caller.
     */
    public static void validateColumns(List columns, String typeId, String caller) {
        if (columns == null) {
            return;
        }
        Set<Object> seen = new HashSet<>();
        for (Iterator it = columns.iterator(); it.hasNext(); ) {
            Object column = it.next();
            String reason = null;
            if (!seen.add(column)) {
                reason = "repeated";
            } else if (column instanceof WebAppColumn && !isChooserColumn(column)
                    && WebAppColumnsDescriptorWrapper.getInstance() != null
                    && !WebAppColumnsDescriptorWrapper.hasColumn(((WebAppColumn) column).columnId())) {
                reason = "unknown to the descriptor";
            }
            if (reason != null) {
                Logger2.err(String.format("%s: column %s of layout type %s dropped (%s)", caller, column, typeId, reason));
                it.remove();
            }
        }
    }
}
