package atws.shared.activity.base;

import atws.shared.ui.table.BitmapItem;

/**
 * A screen that shows an expanded row drawn as a bitmap: it gets the row's new data.
 */
public interface ExpandedRowListener {

    void onExpandedRowDataUpdate(BitmapItem row);
}
