/*
 * Builds the high portfolio column, which takes its value from market data field 8 through
 * Record.high. createColumn registers it under "p.high" with columnId and the full default layout.
 * createSecondaryColumn registers it under "pp.high" with secondaryColumnId and only the default
 * widths. TableColumn is written with its full package name because it is not imported here. The
 * cell holder attaches pips from the cell text before the base update. It takes its display text
 * from getValueText and also sets the row's content description. No title override is defined.
 */
package portfolio.columns;

import android.view.View;
import android.widget.TextView;

import app.marketdata.MarketDataField;
import app.resources2.ResourceStrings;
import atws.shared.ui.table.ColoredTextColumn;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.util.BaseUIUtil;
import control.Record;
import model2.ColumnModelBase;
import portfolio.PositionRecord;
import resources.Colors;
import resources.Ids;
import resources.Strings;

public class HighColumn extends PortfolioColumn {

  public static final int columnId = ResourceStrings.getColor(Colors.high);
  public static final int secondaryColumnId = ResourceStrings.getColor(Colors.high_secondary);

  public HighColumn(String columnName, int columnId) {
    super(columnName, columnId, Ids.price_value, new String[]{ResourceStrings.getString(Strings.high_name)});
  }

  public static atws.shared.ui.table.TableColumn createColumn() {
    atws.shared.ui.table.TableColumn column = new HighColumn("p.high", columnId);
    return atws.shared.ui.table.TableColumn.applyDefaultLayout(column);
  }

  public static atws.shared.ui.table.TableColumn createSecondaryColumn() {
    atws.shared.ui.table.TableColumn column = new HighColumn("pp.high", secondaryColumnId);
    return atws.shared.ui.table.TableColumn.applyDefaultWidths(column);
  }

  @Override
  public CellHolder createCellRenderer(final View row) {
    return new CellHolder(row, getLayoutId(), getCellWidth()) {
      @Override
      public void updateTextAndColor(ColumnModelBase c, int row) {
        TextView tv = getTextView();
        // The pips use the text already in the cell and are set before super.updateTextAndColor.
        ColumnDecorations.setPips(ColoredTextColumn.asDataItem(c), tv, getCellText(c));
        super.updateTextAndColor(c, row);
      }

      @Override
      public String getDisplayText(PositionRecord data) {
        String displayText = HighColumn.this.getValueText(data);
        // Each display-text lookup sets the row's content description under this column's key.
        BaseUIUtil.setContentDescriptionByMode(row, displayText, "HIGH_COLUMN");
        return displayText;
      }
    };
  }

  @Override
  public String getPortfolioValue(PositionRecord record) {
    return record.getOptionType();
  }

  @Override
  public Integer[] getFieldCodes() {
    // This is the single field code this column relies on.
    return new Integer[]{MarketDataField.FIELD_8};
  }

  @Override
  public String getRecordValue(Record record) {
    return record.high();
  }
}
