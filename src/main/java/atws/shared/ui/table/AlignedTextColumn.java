package atws.shared.ui.table;

import android.view.Gravity;

import h5.StringIds;
import h5.ViewIds;

import app.resources2.ResourceStrings;

/**
 * Table column with left aligned cells and with static header.
 */
public abstract class AlignedTextColumn extends TableColumn {

    public AlignedTextColumn() {
        // The default column is named "no", with width 95.
        this("no", 95);
    }

    public AlignedTextColumn(String name, int width) {
        // START follows layout direction, so cells align right in right-to-left layouts.
        super(name, width, Gravity.NO_GRAVITY | Gravity.START, ViewIds.aligned_text, new String[]{ResourceStrings.getString(StringIds.no_header)});
    }
}
