/*
 * Defines the portfolio column that shows a position's last traded size. Two factories exist: the
 * regular column and the partitioned one, which differ in tag, width resource and whether default
 * layout or default widths are applied. The column requests the LAST_SIZE market data field, shows
 * Record.lastSize as its value, and sorts by ticker. Its cells set the accessibility description
 * from the same text they display.
 */
package atws.activity.portfolio;

import android.view.View;

import atws.app.R;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import portfolio.columns.PortfolioColumn;

import control.Record;

import app.resources2.ResourceStrings;

import app.marketdata.MarketDataField;

import portfolio.PositionRecord;

/**
 * Last Sz column
 */
public class LastSizeColumn extends PortfolioColumn {

    /**
     * Both widths are read from integer resources once, when the class is initialized.
     */
    public static final int LAST_SIZE_WIDTH = ResourceStrings.getInteger(R.integer.portfolio_last_size_width);
    public static final int PARTITION_LAST_SIZE_WIDTH = ResourceStrings.getInteger(R.integer.partition_portfolio_last_size_width_port);

    public LastSizeColumn(String tagName, int width) {
        super(tagName, width, R.id.COLUMN_6, new String[]{ResourceStrings.getString(R.string.LAST_SIZE)});
    }

    public static TableColumn createLastSizeColumn() {
        // The regular variant uses tag "p.lst.sz" with applyDefaultLayout; the partitioned one
        // below uses "pp.lst.sz" with applyDefaultWidths.
        return TableColumn.applyDefaultLayout(new LastSizeColumn("p.lst.sz", LAST_SIZE_WIDTH));
    }

    public static TableColumn createPartitionLastSizeColumn() {
        return TableColumn.applyDefaultWidths(new LastSizeColumn("pp.lst.sz", PARTITION_LAST_SIZE_WIDTH));
    }

    @Override
    public String getShortTitle() {
        return ResourceStrings.getString(R.string.LAST_SZ);
    }

    @Override
    public CellHolder createCellHolder(View v) {
        return new CellHolder(v, getMaxWidth(), getWeight()) {
            @Override
            public String getCellText(PositionRecord record) {
                String positionText = LastSizeColumn.this.getPositionText(record);
                // v is the view captured by createCellHolder, so its description is refreshed on
                // every getCellText call, keeping it equal to the shown text.
                BaseUIUtil.setContentDescriptionByMode(v, positionText, "LAST_SIZE_COLUMN");
                return positionText;
            }
        };
    }

    @Override
    public String getSortKey(PositionRecord r) {
        return r.getTicker();
    }

    @Override
    public Integer[] getMarketDataFields() {
        return new Integer[]{MarketDataField.LAST_SIZE};
    }

    @Override
    public String getDisplayValue(Record record) {
        return record.lastSize();
    }
}
