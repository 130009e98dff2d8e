/*
 * Builds the dividend-date portfolio column, which takes its value from market data field 36
 * through Record.dividendDate. The constructor already applies the default layout. The primary
 * factory applies it again under "p.dvdnd.date", and the secondary factory adds the default widths
 * under "pp.dvdnd.date" with secondaryColumnId. The cell holder attaches pips based on the cell
 * text before the base text and color update. It gets its display text from getValueText and sets
 * the row's content description along with it.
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

public class DividendDateColumn extends PortfolioColumn {

  public static final int columnId = ResourceStrings.getColor(Colors.dividend_date);
  public static final int secondaryColumnId = ResourceStrings.getColor(Colors.dividend_date_secondary);

  public DividendDateColumn(String columnName, int columnId) {
    super(columnName, columnId, Ids.dividend_date_value, new String[]{ResourceStrings.getString(Strings.dividend_date_name)});
    // Every instance gets the default layout here, so the secondary column has it as well as the
    // widths.
    TableColumn.applyDefaultLayout(this);
  }

  public static TableColumn createColumn() {
    TableColumn column = new DividendDateColumn("p.dvdnd.date", columnId);
    return TableColumn.applyDefaultLayout(column);
  }

  public static TableColumn createSecondaryColumn() {
    TableColumn column = new DividendDateColumn("pp.dvdnd.date", secondaryColumnId);
    return TableColumn.applyDefaultWidths(column);
  }

  @Override
  public String getTitle() {
    return ResourceStrings.getString(Strings.dividend_date_title);
  }

  @Override
  public CellHolder createCellRenderer(final View row) {
    return new CellHolder(row, getLayoutId(), getCellWidth()) {
      @Override
      public void updateTextAndColor(ColumnModelBase c, int row) {
        TextView tv = getTextView();
        // The pips come from the existing cell text and are set before the base update.
        ColumnDecorations.setPips(ColoredTextColumn.asDataItem(c), tv, getCellText(c));
        super.updateTextAndColor(c, row);
      }

      @Override
      public String getDisplayText(PositionRecord data) {
        String displayText = DividendDateColumn.this.getValueText(data);
        // The content description is tagged with this column's key and matches the shown text.
        BaseUIUtil.setContentDescriptionByMode(row, displayText, "DIV_DATE_COLUMN");
        return displayText;
      }
    };
  }

  @Override
  public String getPortfolioValue(PositionRecord record) {
    return record.getFeed();
  }

  @Override
  public Integer[] getFieldCodes() {
    // This is the single field code this column relies on.
    return new Integer[]{MarketDataField.FIELD_36};
  }

  @Override
  public String getRecordValue(Record record) {
    return record.dividendDate();
  }
}
