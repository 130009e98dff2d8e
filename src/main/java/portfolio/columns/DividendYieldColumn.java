/*
 * Builds the dividend-yield portfolio column, which takes its value from market data field 35
 * through Record.dividendYield and uses the percent value layout id. The constructor applies the
 * default layout to every instance. createColumn registers it as "p.dvdnd.yld", and
 * createSecondaryColumn registers it as "pp.dvdnd.yld" with secondaryColumnId and the default
 * widths. The cell holder attaches pips from the cell text before the base update. It gets its
 * display text from getValueText and sets the row's content description.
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

public class DividendYieldColumn extends PortfolioColumn {

  public static final int columnId = ResourceStrings.getColor(Colors.dividend_yield);
  public static final int secondaryColumnId = ResourceStrings.getColor(Colors.dividend_yield_secondary);

  public DividendYieldColumn(String columnName, int columnId) {
    super(columnName, columnId, Ids.percent_value, new String[]{ResourceStrings.getString(Strings.dividend_yield_name)});
    // This layout step runs for both the primary and the secondary instance, before the factory's
    // own call.
    TableColumn.applyDefaultLayout(this);
  }

  public static TableColumn createColumn() {
    TableColumn column = new DividendYieldColumn("p.dvdnd.yld", columnId);
    return TableColumn.applyDefaultLayout(column);
  }

  public static TableColumn createSecondaryColumn() {
    TableColumn column = new DividendYieldColumn("pp.dvdnd.yld", secondaryColumnId);
    return TableColumn.applyDefaultWidths(column);
  }

  @Override
  public String getTitle() {
    return ResourceStrings.getString(Strings.dividend_yield_title);
  }

  @Override
  public CellHolder createCellRenderer(final View row) {
    return new CellHolder(row, getLayoutId(), getCellWidth()) {
      @Override
      public void updateTextAndColor(ColumnModelBase c, int row) {
        TextView tv = getTextView();
        // The pips are set from the current cell text ahead of super.updateTextAndColor.
        ColumnDecorations.setPips(ColoredTextColumn.asDataItem(c), tv, getCellText(c));
        super.updateTextAndColor(c, row);
      }

      @Override
      public String getDisplayText(PositionRecord data) {
        String displayText = DividendYieldColumn.this.getValueText(data);
        // The content description carries this column's key and the same text shown in the cell.
        BaseUIUtil.setContentDescriptionByMode(row, displayText, "DIV_YIELD_COLUMN");
        return displayText;
      }
    };
  }

  @Override
  public String getPortfolioValue(PositionRecord record) {
    return record.getGroup();
  }

  @Override
  public Integer[] getFieldCodes() {
    // This is the single field code this column relies on.
    return new Integer[]{MarketDataField.FIELD_35};
  }

  @Override
  public String getRecordValue(Record record) {
    return record.dividendYield();
  }
}
