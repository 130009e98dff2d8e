/*
 * Defines the average volume column. It requests only the AVG_VOLUME field and shows the row
 * record's avgVolume string. Each cell's text is also set as its content description, tagged
 * AVG_DAILY_VOLUME_COLUMN.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.OrderEntryBase;
import control.Record;

import app.resources2.ResourceStrings;

import app.marketdata.MarketDataField;

import resources.StringIds;
import resources.ViewIds;

import app.sort.ValueComparator;

public class AvgVolumeColumn extends RecordTextColumn2 {
    public AvgVolumeColumn(int iWidth) {
        // Weight 5, and the header shows the short title; getTitle returns the full average volume
        // title.
        super("q.avg.vol", iWidth, 5, ViewIds.COLUMN_HEADER, new String[]{ResourceStrings.getString(StringIds.AVG_VOLUME_TITLE)});
    }

    public static TableColumn createAvgVolume() {
        // Default width and layout, with a double comparator for numeric filtering.
        return TableColumn.applyDefaultLayoutWithFilter(new AvgVolumeColumn(defaultWidth), ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.AVG_VOLUME_FULL_TITLE);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.AVG_VOLUME};
    }

    @Override
    public String formatValue(final OrderEntryBase oeb) {
        // Unchecked cast, so rows must be Records.
        return ((Record) oeb).avgVolume();
    }

    @Override
    public ColumnCell createViewHolder(final View v) {
        return new TextCellRenderer(v, getViewId(), getWeight()) {
            @Override
            public String getCellText(OrderEntryBase oeb) {
                // The formatted string is returned as is, with no placeholder for blanks.
                String retVal = formatValue(oeb);
                BaseUIUtil.setContentDescriptionByMode(v, retVal, "AVG_DAILY_VOLUME_COLUMN");
                return retVal;
            }
        };
    }
}
