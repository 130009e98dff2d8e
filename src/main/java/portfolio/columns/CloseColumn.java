/*
 * Builds the close portfolio column, which takes its value from market data field 44 through
 * Record.close. createColumn registers it under "p.close" with columnId and the full default
 * layout. createSecondaryColumn registers it under "pp.close" with secondaryColumnId and only the
 * default widths. The cell holder attaches pips based on the cell text before the base text and
 * color update. Its display text comes from getValueText, and it also sets the row's content
 * description. No title or color override is defined here.
 */
package portfolio.columns;

import android.view.View;
import android.widget.TextView;

import app.marketdata.MarketDataField;
import app.resources2.ResourceStrings;
import atws.shared.ui.table.ColoredTextColumn;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import control.Record;
import model2.ColumnModelBase;
import portfolio.PositionRecord;
import resources.Colors;
import resources.Ids;
import resources.Strings;

public class CloseColumn extends PortfolioColumn {

  public static final int columnId = ResourceStrings.getColor(Colors.close);
  public static final int secondaryColumnId = ResourceStrings.getColor(Colors.close_secondary);

  public CloseColumn(String columnName, int columnId) {
    super(columnName, columnId, Ids.price_value, new String[]{ResourceStrings.getString(Strings.close_name)});
  }

  public static TableColumn createColumn() {
    TableColumn column = new CloseColumn("p.close", columnId);
    return TableColumn.applyDefaultLayout(column);
  }

  public static TableColumn createSecondaryColumn() {
    TableColumn column = new CloseColumn("pp.close", secondaryColumnId);
    return TableColumn.applyDefaultWidths(column);
  }

  @Override
  public CellHolder createCellRenderer(final View row) {
    return new CellHolder(row, getLayoutId(), getCellWidth()) {

      @Override
      public void updateTextAndColor(ColumnModelBase c, int row) {
        TextView tv = getTextView();
        // The pips are set from the current cell text before the base update.
        ColumnDecorations.setPips(ColoredTextColumn.asDataItem(c), tv, getCellText(c));
        super.updateTextAndColor(c, row);
      }

      @Override
      public String getDisplayText(PositionRecord data) {
        String displayText = CloseColumn.this.getValueText(data);
        // Each lookup of the display text also sets the row's content description, under this
        // column's key.
        BaseUIUtil.setContentDescriptionByMode(row, displayText, "CLOSE_COLUMN");
        return displayText;
      }
    };
  }

  @Override
  public String getPortfolioValue(PositionRecord record) {
    return record.getOrderStatus();
  }

  @Override
  public Integer[] getFieldCodes() {
    // This is the only market data field code the column declares, and getRecordValue reads it
    // back through Record.close.
    return new Integer[]{MarketDataField.FIELD_44};
  }

  @Override
  public String getRecordValue(Record record) {
    return record.close();
  }
}
