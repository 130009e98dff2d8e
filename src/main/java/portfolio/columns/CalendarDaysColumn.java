/*
 * Builds the portfolio table column for calendar days to LTD, which takes its value from market
 * data field 60 through Record.calendarDaysToLtd. Both static factories create the same class with
 * the same columnId. createColumn uses the "p." key and the full default layout, while
 * createSecondaryColumn uses the "pp." key and only the default widths. The cell holder gets its
 * text from getValueText, sets the row's content description from that text, and adds pips after
 * the base text and color update.
 */
package portfolio.columns;

import android.view.View;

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

public class CalendarDaysColumn extends PortfolioColumn {
  public static final int columnId = ResourceStrings.getColor(Colors.calendar_days);

  public CalendarDaysColumn(String columnName, int columnId) {
    super(columnName, columnId, Ids.days_value, new String[]{ResourceStrings.getString(Strings.calendar_days_name)});
  }

  public static TableColumn createColumn() {
    TableColumn column = new CalendarDaysColumn("p.cldr.days", columnId);
    return TableColumn.applyDefaultLayout(column);
  }

  public static TableColumn createSecondaryColumn() {
    TableColumn column = new CalendarDaysColumn("pp.cldr.days", columnId);
    return TableColumn.applyDefaultWidths(column);
  }

  @Override
  public String getTitle() {
    return ResourceStrings.getString(Strings.calendar_days_title);
  }

  @Override
  public CellHolder createCellRenderer(final View row) {
    return new CellHolder(row, getLayoutId(), getCellWidth()) {
      @Override
      public void updateTextAndColor(ColumnModelBase c, int row) {
        // The base update runs first here and the pips are set after it, which is the reverse of
        // most other columns in this package.
        super.updateTextAndColor(c, row);
        ColumnDecorations.setPips(ColoredTextColumn.asDataItem(c), getTextView(), getCellText(c));
      }

      @Override
      public String getDisplayText(PositionRecord data) {
        String displayText = CalendarDaysColumn.this.getValueText(data);
        // Every text lookup also sets the row's content description, tagged with this column's
        // key, so that description follows the text shown in the cell.
        BaseUIUtil.setContentDescriptionByMode(row, displayText, "CALENDAR_DAYS_TO_LTD_COLUMN");
        return displayText;
      }
    };
  }

  @Override
  public String getPortfolioValue(PositionRecord record) {
    return record.getTimeZone();
  }

  @Override
  public Integer[] getFieldCodes() {
    // This single field code is the one this column depends on, and getRecordValue reads its value
    // back from the Record.
    return new Integer[]{MarketDataField.FIELD_60};
  }

  @Override
  public String getRecordValue(Record record) {
    return record.calendarDaysToLtd();
  }
}
