/*
 * Builds the last-NBBO portfolio column, which takes its value through Record.lastNbbo from two
 * market data fields, 71 and 73. createColumn registers it under "p.lst.nbbo.ec" with columnId and
 * the full default layout. createSecondaryColumn registers it under "pp.lst.nbbo.ec" with
 * secondaryColumnId and only the default widths. Unlike the other columns here, its cell holder is
 * an AbstractLinkHolder. That holder builds the cell text in formatValue, which gets the value
 * from getValueText and sets the row's content description.
 */
package portfolio.columns;

import android.view.View;

import app.marketdata.MarketDataField;
import app.resources2.ResourceStrings;
import atws.shared.ui.table.AbstractLinkHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import control.Record;
import portfolio.PositionRecord;
import resources.Colors;
import resources.Ids;
import resources.Strings;

public class LastNbboColumn extends PortfolioColumn {

  public static final int columnId = ResourceStrings.getColor(Colors.last_nbbo);
  public static final int secondaryColumnId = ResourceStrings.getColor(Colors.last_nbbo_secondary);

  public LastNbboColumn(String columnName, int columnId) {
    super(columnName, columnId, Ids.price_value, new String[]{ResourceStrings.getString(Strings.last_nbbo_name)});
  }

  public static TableColumn createColumn() {
    TableColumn column = new LastNbboColumn("p.lst.nbbo.ec", columnId);
    return TableColumn.applyDefaultLayout(column);
  }

  public static TableColumn createSecondaryColumn() {
    TableColumn column = new LastNbboColumn("pp.lst.nbbo.ec", secondaryColumnId);
    return TableColumn.applyDefaultWidths(column);
  }

  @Override
  public String getTitle() {
    return ResourceStrings.getString(Strings.last_nbbo_title);
  }

  @Override
  public CellHolder createCellRenderer(final View row) {
    // AbstractLinkHolder gets its text through formatValue rather than getDisplayText, so the text
    // logic is placed there.
    return new AbstractLinkHolder(row, getLayoutId(), getCellWidth()) {
      @Override
      public String formatValue(PositionRecord data) {
        String displayText = LastNbboColumn.this.getValueText(data);
        // Every call to formatValue also sets the row's content description under this column's
        // key.
        BaseUIUtil.setContentDescriptionByMode(row, displayText, "LAST_NBBO_COLUMN");
        return displayText;
      }
    };
  }

  @Override
  public String getPortfolioValue(PositionRecord record) {
    return record.getBookValue();
  }

  @Override
  public Integer[] getFieldCodes() {
    // Both field codes are declared, so this column depends on two market data fields, and
    // Record.lastNbbo reads them.
    return new Integer[]{MarketDataField.FIELD_71, MarketDataField.FIELD_73};
  }

  @Override
  public String getRecordValue(Record record) {
    return record.lastNbbo();
  }
}
