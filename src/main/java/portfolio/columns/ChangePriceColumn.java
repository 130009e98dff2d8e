/*
 * Builds the price-change portfolio column, which takes its value from market data field 1 through
 * Record.change. The primary and secondary factories differ in key, id and layout step. The
 * constructor itself already applies the default layout to every instance. The cell holder
 * attaches pips keyed on the position's model code before the base update runs. It colors text
 * with a fixed value from getFixedValue when one exists, and otherwise with the base color or a
 * sign color taken from the cell text.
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

public class ChangePriceColumn extends PortfolioColumn {

  public static final int columnId = ResourceStrings.getColor(Colors.change);
  public static final int secondaryColumnId = ResourceStrings.getColor(Colors.change_secondary);

  public ChangePriceColumn(String columnName, int columnId) {
    super(columnName, columnId, Ids.change_value, new String[]{ResourceStrings.getString(Strings.change_name)});
    // Because the layout is applied here, an instance from createSecondaryColumn gets the default
    // layout before the factory calls applyDefaultWidths.
    TableColumn.applyDefaultLayout(this);
  }

  public static TableColumn createColumn() {
    TableColumn column = new ChangePriceColumn("p.ch", columnId);
    return TableColumn.applyDefaultLayout(column);
  }

  public static TableColumn createSecondaryColumn() {
    TableColumn column = new ChangePriceColumn("pp.ch", secondaryColumnId);
    return TableColumn.applyDefaultWidths(column);
  }

  @Override
  public String getTitle() {
    return ResourceStrings.getString(Strings.change_title);
  }

  @Override
  public CellHolder createCellRenderer(final View row) {
    return new CellHolder(row, getLayoutId(), getCellWidth()) {
      @Override
      public int getColorFor(ColumnModelBase c, int row) {
        int clr = getFixedValue(c);
        // Integer.MAX_VALUE from getFixedValue means no fixed color, so the base holder decides.
        // Any other value is used as it is.
        return clr == Integer.MAX_VALUE ? super.getColorFor(c, row) : clr;
      }

      @Override
      public void updateTextAndColor(ColumnModelBase c, int row) {
        TextView tv = getTextView();
        // Unlike most columns, the pips here are keyed on the model code rather than the cell
        // text, and they are set before super.updateTextAndColor.
        ColumnDecorations.setPips(ColoredTextColumn.asDataItem(c), tv, modelCodeOf(c));
        super.updateTextAndColor(c, row);
      }

      private String modelCodeOf(ColumnModelBase c) {
        PositionRecord record = PortfolioColumn.asPositionRecord(c);
        // When asPositionRecord yields null, an empty string goes to setPips instead of null.
        return record ==null ? "" : record.getModelCode();
      }

      @Override
      public String getDisplayText(PositionRecord data) {
        String displayText = ChangePriceColumn.this.getValueText(data);
        // The same text is also set as the row's content description, under this column's key.
        BaseUIUtil.setContentDescriptionByMode(row, displayText, "CHANGE_PRICE_COLUMN");
        return displayText;
      }

      @Override
      public int getDefaultColor(ColumnModelBase c) {
        int clr = getFixedValue(c);
        // With no fixed color set, the color is taken from the sign of the formatted cell text.
        return clr == Integer.MAX_VALUE ? BaseUIUtil.getSignColor(getCellText(c), getContext()) : clr;
      }
    };
  }

  @Override
  public String getPortfolioValue(PositionRecord record) {
    return record.getOrderRef();
  }

  @Override
  public Integer[] getFieldCodes() {
    return new Integer[]{MarketDataField.FIELD_1};
  }

  @Override
  public String getRecordValue(Record record) {
    return record.change();
  }
}
