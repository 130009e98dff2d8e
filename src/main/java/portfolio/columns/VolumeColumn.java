/*
 * Defines the volume column. Its value is the position's multiplier converted to text or the
 * record's volume, and it subscribes to the volume field. Its cell holder displays the column's
 * display value and sets the same string as a content description tagged "VOLUME_COLUMN". The
 * factories build a standalone column with the default layout and a pair-table column with only
 * the default widths.
 */
package portfolio.columns;

import android.view.View;

import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import control.Record;
import app.resources2.ResourceStrings;
import app.marketdata.MarketDataField;
import portfolio.PositionRecord;
import resources.ColorIds;
import resources.StringIds;
import resources.ViewIds;

/**
 * Volume Column in Portfolio tables.
 */
public class VolumeColumn extends PortfolioColumn {
    public static final int columnId = ResourceStrings.getInteger(ColorIds.volume_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.volume_pair_column);

    /**
     * This constructor applies no layout; each factory method applies its own.
     */
    public VolumeColumn(String id, int titleId) {
        super(id, titleId, ViewIds.column_value, new String[]{ResourceStrings.getString(StringIds.volume_header)});
    }

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new VolumeColumn("p.volume", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new VolumeColumn("pp.volume", pairColumnId));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.volume_title);
    }

    @Override
    public CellHolder createCellHolder(View view) {
        return new CellHolder(view, getKey(), getWeight()) {
            @Override
            public String getDisplayText(PositionRecord position) {
                // The text comes from the outer column and doubles as the accessibility
                // description.
                String string = VolumeColumn.this.getDisplayValue(position);
                BaseUIUtil.setContentDescriptionByMode(view, string, "VOLUME_COLUMN");
                return string;
            }
        };
    }

    @Override
    public String getValue(PositionRecord pos) {
        // String.valueOf turns the position's multiplier into the text value.
        return String.valueOf(pos.getMultiplier());
    }

    @Override
    public Integer[] getFieldIds() {
        // Only the volume field is requested.
        return new Integer[]{MarketDataField.VOLUME};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.volume();
    }
}
