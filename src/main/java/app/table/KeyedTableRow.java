package app.table;

import atws.shared.ui.table.ToggleState;

/**
 * Table row identified by a key.
 */
public interface KeyedTableRow extends ToggleState {
    /**
     * Returns the key that identifies this row; toggle state comes from ToggleState.
     */
    String getKey();
}
