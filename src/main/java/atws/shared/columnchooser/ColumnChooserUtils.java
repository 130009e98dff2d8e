package atws.shared.columnchooser;

import atws.shared.ui.table.LayoutType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.Logger2;

/**
 * Helpers of the web app column chooser: the check of the columns that the user chose, and the page type that the
 * chooser page is told for a table layout (the layout type's id, which also keys the descriptor's default columns).
 */
public final class ColumnChooserUtils {

    private ColumnChooserUtils() {
    }

    /**
     * Keeps the chosen columns for the layout type: repeated columns and the ones the descriptor no longer knows are
     * dropped from the list in place (logged under the caller's tag), so the layout and the saved config get the same
     * list.
     */
    public static void storeColumns(List selectedColumns, String layoutId, String logTag) {
        ChooserColumns.validateColumns(selectedColumns, layoutId, logTag);
        Logger2.log(String.format("%s: columns of %s: %s", logTag, layoutId, selectedColumns), true);
    }

    /** Layout type name -> page type text of the chooser page, for every registered layout type. */
    public static Map<String, String> getTablePageTypes() {
        Map<String, String> types = new HashMap<>();
        for (String id : LayoutType.ids()) {
            types.put(id, id);
        }
        return types;
    }
}
