/*
 * Builds the change-percent portfolio column, which takes its value from market data field 2
 * through Record.changePercent. The two factories differ in name key ("p.ch.pct" or "pp.ch.pct"),
 * in id (columnId or secondaryColumnId), and in whether the full default layout or only the
 * default widths is applied. The cell holder picks a color in two layers. A value from
 * getFixedValue is used when present. Otherwise it falls back to the base holder's color or to a
 * color derived from the sign of the text.
 */
package portfolio.columns;

import android.view.View;

import app.marketdata.MarketDataField;
import app.resources2.ResourceStrings;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import control.Record;
import model2.ColumnModelBase;
import portfolio.PositionRecord;
import resources.Colors;
import resources.Ids;
import resources.Strings;

public class ChangePercentColumn extends PortfolioColumn {

  public static final int columnId = ResourceStrings.getColor(Colors.change_percent);
  public static final int secondaryColumnId = ResourceStrings.getColor(Colors.change_percent_secondary);

  public ChangePercentColumn(String columnName, int columnId) {
    super(columnName, columnId, Ids.percent_value, new String[]{ResourceStrings.getString(Strings.change_percent_name)});
  }

  public static TableColumn createColumn() {
    TableColumn column = new ChangePercentColumn("p.ch.pct", columnId);
    return TableColumn.applyDefaultLayout(column);
  }

  public static TableColumn createSecondaryColumn() {
    TableColumn column = new ChangePercentColumn("pp.ch.pct", secondaryColumnId);
    return TableColumn.applyDefaultWidths(column);
  }

  @Override
  public String getTitle() {
    return ResourceStrings.getString(Strings.change_percent_title);
  }

  @Override
  public CellHolder createCellRenderer(final View row) {
    return new CellHolder(row, getLayoutId(), getCellWidth()) {
      @Override
      public int getColorFor(ColumnModelBase c, int row) {
        // Integer.MAX_VALUE marks that no fixed color is set. Any other value, including 0, is
        // returned unchanged as the color.
        int clr = getFixedValue(c);
        return clr == Integer.MAX_VALUE ? super.getColorFor(c, row) : clr;
      }

      @Override
      public String getDisplayText(PositionRecord data) {
        String displayText = ChangePercentColumn.this.getValueText(data);
        // Getting the text also sets the row's content description, so both stay in step.
        BaseUIUtil.setContentDescriptionByMode(row, displayText, "CHANGE_PERCENT_COLUMN");
        return displayText;
      }

      @Override
      public int getDefaultColor(ColumnModelBase c) {
        int clr = getFixedValue(c);
        // When no fixed color is set, the default color comes from the formatted cell text through
        // BaseUIUtil.getSignColor, not from a numeric value.
        return clr == Integer.MAX_VALUE ? BaseUIUtil.getSignColor(getCellText(c), getContext()) : clr;
      }
    };
  }

  @Override
  public String getPortfolioValue(PositionRecord record) {
    return record.getSymbolRoot();
  }

  @Override
  public Integer[] getFieldCodes() {
    return new Integer[]{MarketDataField.FIELD_2};
  }

  @Override
  public String getRecordValue(Record record) {
    return record.changePercent();
  }
}
