/*
 * Builds the dividend-amount portfolio column, which takes its value from market data field 34
 * through Record.dividendAmount. The constructor applies the default layout itself. createColumn
 * then applies it again under "p.dvdnd.amt", while createSecondaryColumn adds the default widths
 * under "pp.dvdnd.amt" with secondaryColumnId. The cell holder attaches pips from the cell text
 * before the base update. Its display text comes from getValueText, and it also sets the row's
 * content description.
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

public class DividendAmountColumn extends PortfolioColumn {

  public static final int columnId = ResourceStrings.getColor(Colors.dividend_amount);
  public static final int secondaryColumnId = ResourceStrings.getColor(Colors.dividend_amount_secondary);

  public DividendAmountColumn(String columnName, int columnId) {
    super(columnName, columnId, Ids.dividend_amount_value, new String[]{ResourceStrings.getString(Strings.dividend_amount_name)});
    // Because the default layout is applied in the constructor, every instance has it, including
    // the secondary one, before any factory step.
    TableColumn.applyDefaultLayout(this);
  }

  public static TableColumn createColumn() {
    TableColumn column = new DividendAmountColumn("p.dvdnd.amt", columnId);
    return TableColumn.applyDefaultLayout(column);
  }

  public static TableColumn createSecondaryColumn() {
    TableColumn column = new DividendAmountColumn("pp.dvdnd.amt", secondaryColumnId);
    return TableColumn.applyDefaultWidths(column);
  }

  @Override
  public String getTitle() {
    return ResourceStrings.getString(Strings.dividend_amount_title);
  }

  @Override
  public CellHolder createCellRenderer(final View row) {
    return new CellHolder(row, getLayoutId(), getCellWidth()) {
      @Override
      public void updateTextAndColor(ColumnModelBase c, int row) {
        TextView tv = getTextView();
        // The pips are attached before super.updateTextAndColor, using the text already in the
        // cell.
        ColumnDecorations.setPips(ColoredTextColumn.asDataItem(c), tv, getCellText(c));
        super.updateTextAndColor(c, row);
      }

      @Override
      public String getDisplayText(PositionRecord data) {
        String displayText = DividendAmountColumn.this.getValueText(data);
        // The content description uses this column's key and the same text the cell shows.
        BaseUIUtil.setContentDescriptionByMode(row, displayText, "DIV_AMOUNT_COLUMN");
        return displayText;
      }
    };
  }

  @Override
  public String getPortfolioValue(PositionRecord record) {
    return record.getExpiry();
  }

  @Override
  public Integer[] getFieldCodes() {
    // This is the single field code this column relies on.
    return new Integer[]{MarketDataField.FIELD_34};
  }

  @Override
  public String getRecordValue(Record record) {
    return record.dividendAmount();
  }
}
