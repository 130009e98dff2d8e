/*
 * Defines the average-volume column. Its value is the position's security id or the record's
 * average volume, and it subscribes to the average-volume field. The cell holder displays the
 * column's display value and sets a content description tagged "AVG_DLY_VOLUME_COLUMN". The two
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
 * Avg Volume Column in Portfolio tables.
 */
public class AvgVolumeColumn extends PortfolioColumn {
    /**
     * Both ids are read from resources once at class load, one for each variant.
     */
    public static final int columnId = ResourceStrings.getInteger(ColorIds.avg_volume_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.avg_volume_pair_column);

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new AvgVolumeColumn("p.avg.vol", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new AvgVolumeColumn("pp.avg.vol", pairColumnId));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.avg_volume_title);
    }

    @Override
    public CellHolder createCellHolder(View view) {
        return new CellHolder(view, getKey(), getWeight()) {
            @Override
            public String getDisplayText(PositionRecord position) {
                // The text and the content description are the same string, produced by the outer
                // column.
                String string = AvgVolumeColumn.this.getDisplayValue(position);
                BaseUIUtil.setContentDescriptionByMode(view, string, "AVG_DLY_VOLUME_COLUMN");
                return string;
            }
        };
    }

    @Override
    public String getValue(PositionRecord pos) {
        // The position's security id serves as this column's value.
        return pos.getSecId();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.AVG_VOLUME};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.avgVolume();
    }

    /**
     * The constructor applies no layout, so the factories decide between the default layout and
     * the default widths.
     */
    public AvgVolumeColumn(String id, int titleResId) {
        super(id, titleResId, ViewIds.column_value, new String[]{ResourceStrings.getString(StringIds.avg_volume_header)});
    }
}
