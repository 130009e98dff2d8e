/*
 * Column that shows the VOLUME market data field of a record, at a wide or narrow width from
 * resources, sorts by double value and sets the cell's content description to the shown text.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.OrderEntryBase;
import control.Record;

import app.resources2.ResourceStrings;

import app.marketdata.MarketDataField;

import resources.ColorIds;
import resources.StringIds;
import resources.ViewIds;

import app.sort.ValueComparator;

public class VolumeColumn extends BaseColumn {

    /**
     * Both widths are read from resources once, when the class is loaded.
     */
    public static final int wideWidth = ResourceStrings.getInteger(ColorIds.volume_wide_width);
    public static final int narrowWidth = ResourceStrings.getInteger(ColorIds.volume_narrow_width);

    public VolumeColumn(boolean wide) {
        super("q.volume", wide ? wideWidth : narrowWidth, 5, ViewIds.volume_column, new String[]{ResourceStrings.getString(StringIds.volume_header)});
    }

    @Override
    public String getText() {
        // The title string differs from the header string passed to the constructor.
        return ResourceStrings.getString(StringIds.volume_title);
    }

    @Override
    public Integer[] getResourceIds() {
        return new Integer[] {MarketDataField.VOLUME};
    }

    public static TableColumn createVolumeColumn() {
        // The factory always uses the wide width.
        return TableColumn.applyDefaultWidthsWithFilter(new VolumeColumn(true), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public String formatValue(OrderEntryBase obj) {
        // Assumes a Record; any other OrderEntryBase throws ClassCastException.
        return ((Record)obj).volume();
    }

    @Override
    public CellHolder createViewHolder(View view) {
        int width = getViewId();
        // A non-positive view id is replaced by ViewIds.default_volume_width before it goes to the
        // renderer.
        if (width <= 0)
            width = ViewIds.default_volume_width;
        return new TextCellRenderer(view, width, getWeight()) {
            @Override
            public String getCellText(OrderEntryBase rec) {
                String text = VolumeColumn.this.formatValue(rec);
                // The content description is refreshed each time the text is computed, so
                // accessibility reads the volume currently shown.
                BaseUIUtil.setContentDescriptionByMode(view, text, "VOLUME_COLUMN");
                return text;
            }
        };
    }
}
