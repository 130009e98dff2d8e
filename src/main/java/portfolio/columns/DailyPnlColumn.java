/*
 * Builds the daily P&L portfolio column, which takes its value from market data field 54 through
 * Record.getDailyPnl. The factories differ in key ("p." or "pp."), in id, and in layout step. The
 * cell holder lets a fixed value from getFixedValue decide both the text color and the default
 * color. It uses Integer.MAX_VALUE as the marker for none and then falls back to the base color or
 * a sign color from the cell text. getColumnName returns the localized name instead of the key
 * passed to the constructor.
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

public class DailyPnlColumn extends PortfolioColumn {

  public static final int columnId = ResourceStrings.getColor(Colors.daily_pnl);
  public static final int secondaryColumnId = ResourceStrings.getColor(Colors.daily_pnl_secondary);

  public DailyPnlColumn(String columnName, int columnId) {
    super(columnName, columnId, Ids.price_value, new String[]{ResourceStrings.getString(Strings.daily_pnl_name)});
  }

  public static TableColumn createColumn() {
    TableColumn column = new DailyPnlColumn("p.daily.pnl", columnId);
    return TableColumn.applyDefaultLayout(column);
  }

  public static TableColumn createSecondaryColumn() {
    TableColumn column = new DailyPnlColumn("pp.daily.pnl", secondaryColumnId);
    return TableColumn.applyDefaultWidths(column);
  }

  @Override
  public String getTitle() {
    return ResourceStrings.getString(Strings.daily_pnl_title);
  }

  @Override
  public CellHolder createCellRenderer(final View row) {
    return new CellHolder(row, getLayoutId(), getCellWidth()) {
      @Override
      public int getColorFor(ColumnModelBase c, int row) {
        int clr = getFixedValue(c);
        // When getFixedValue returns Integer.MAX_VALUE, no fixed color is set, so the base holder
        // picks the color.
        return clr == Integer.MAX_VALUE ? super.getColorFor(c, row) : clr;
      }

      @Override
      public String getDisplayText(PositionRecord data) {
        String displayText = DailyPnlColumn.this.getValueText(data);
        // The row's content description is refreshed on every text lookup.
        BaseUIUtil.setContentDescriptionByMode(row, displayText, "DAILY_PNL_COLUMN");
        return displayText;
      }

      @Override
      public int getDefaultColor(ColumnModelBase c) {
        int clr = getFixedValue(c);
        // When no fixed color is set, the color comes from the sign of the formatted cell text.
        return clr == Integer.MAX_VALUE ? BaseUIUtil.getSignColor(getCellText(c), getContext()) : clr;
      }
    };
  }

  @Override
  public String getPortfolioValue(PositionRecord record) {
    return record.getAccount();
  }

  @Override
  public Integer[] getFieldCodes() {
    return new Integer[]{MarketDataField.FIELD_54};
  }

  @Override
  public String getRecordValue(Record record) {
    return record.getDailyPnl();
  }

  @Override
  public String getColumnName() {
    return ResourceStrings.getString(Strings.daily_pnl_name);
  }
}
