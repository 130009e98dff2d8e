/*
 * Column that shows the last price of a position. The two factories differ in field name ("p.lst"
 * or "pp.lst"), in the width resource, and in whether applyDefaultLayout or applyDefaultWidths is
 * applied. It requests the LAST and LAST_ATTRIBUTES market data fields, and both record and
 * position values come from getLastPrice. On each update its cell holder sets pip, tick and
 * decimal decorations before the base update runs.
 */
package atws.activity.portfolio;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColoredTextColumn;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import portfolio.columns.PortfolioColumn;

import control.Record;

import app.items.InstrumentItem;

import app.marketdata.MarketDataField;

import model2.ColumnModelBase;

import portfolio.PositionRecord;

import app.resources2.ResourceStrings;

public class PortfolioLastColumn extends PortfolioColumn {

  /**
   * Both widths are read from integer resources once, when the class loads.
   */
  public final static int lastColumnWidth = ResourceStrings.getInteger(R.integer.portfolio_last_width_port);
  public final static int partitionLastColumnWidth = ResourceStrings.getInteger(R.integer.partition_portfolio_last_width_port);

  public PortfolioLastColumn(String aFieldName, int aWidth) {
    super(aFieldName, aWidth, R.id.column_1, new String[]{ResourceStrings.getString(R.string.LAST)});
  }

  public static TableColumn createLastColumn() {
    // The normal column gets the full default layout.
    return TableColumn.applyDefaultLayout(new PortfolioLastColumn("p.lst", lastColumnWidth));
  }

  public static TableColumn createPartitionLastColumn() {
    // The partition column only gets the default widths.
    return TableColumn.applyDefaultWidths(new PortfolioLastColumn("pp.lst", partitionLastColumnWidth));
  }

  @Override
  public CellHolder createCellHolder(View parentView) {
    return new CellHolder(parentView, getColumnId(), getAlignment()) {
      @Override
      public String formatPosition(PositionRecord pp) {
        String text = PortfolioLastColumn.this.getPositionText(pp);
        // The parent view's content description is set to the same text that is shown, tagged
        // "LAST_COLUMN".
        BaseUIUtil.setContentDescriptionByMode(parentView, text, "LAST_COLUMN");
        return text;
      }

      @Override
      public void updateCell(ColumnModelBase dataItem, int updateFlags) {
        final TextView tv = getTextView();
        ColumnDecorations.setPips(ColoredTextColumn.asDataItem(dataItem), tv, getCellText(dataItem));
        ColumnDecorations.setTickDecoration(tv, updateFlags);
        // The cast requires every row to be an InstrumentItem. A row without details gets 0
        // decimals.
        final PositionRecord rpp = ((InstrumentItem) dataItem).getDetails();
        ColumnDecorations.setDecimals(tv, rpp != null ? rpp.getDecimals() : 0);
        // The decorations are set first, then the base class updates the cell.
        super.updateCell(dataItem, updateFlags);
      }

      @Override
      public boolean isNumeric() {
        return true;
      }
    };
  }

  @Override
  public Integer[] getMarketDataFields() {
    return new Integer[]{MarketDataField.LAST, MarketDataField.LAST_ATTRIBUTES};
  }

  @Override
  public String getRecordValue(Record aItem) {
    return aItem.getLastPrice();
  }

  @Override
  public String getPositionValue(PositionRecord aItem) {
    return aItem.getLastPrice();
  }
}
