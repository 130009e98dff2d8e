/*
 * Builds the cost-basis portfolio column, which takes its value from market data field 40 through
 * Record.costBasis. The two factories choose the key, the id, and either the full default layout
 * or only the default widths. The cell holder turns off auto-scaling and color codes and turns on
 * the placeholder. It attaches pips from the cell text before the base update. Its default color
 * is a fixed value from getFixedValue when one is set, and otherwise a sign color from the cell
 * text. getColorFor is not overridden here.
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

public class CostBasisColumn extends PortfolioColumn {

  public static final int columnId = ResourceStrings.getColor(Colors.cost_basis);
  public static final int secondaryColumnId = ResourceStrings.getColor(Colors.cost_basis_secondary);

  public CostBasisColumn(String columnName, int columnId) {
    super(columnName, columnId, Ids.price_value, new String[]{ResourceStrings.getString(Strings.cost_basis_name)});
  }

  public static TableColumn createColumn() {
    TableColumn column = new CostBasisColumn("p.cost.basis", columnId);
    return TableColumn.applyDefaultLayout(column);
  }

  public static TableColumn createSecondaryColumn() {
    TableColumn column = new CostBasisColumn("pp.cost.basis", secondaryColumnId);
    return TableColumn.applyDefaultWidths(column);
  }

  @Override
  public String getTitle() {
    return ResourceStrings.getString(Strings.cost_basis_title);
  }

  @Override
  public CellHolder createCellRenderer(final View row) {
    return new CellHolder(row, getLayoutId(), getCellWidth()) {

      @Override
      public boolean isAutoScaled() {
        return false;
      }

      @Override
      public boolean usesColorCodes() {
        return false;
      }

      @Override
      public boolean isPlaceholderEnabled() {
        return true;
      }

      @Override
      public void updateTextAndColor(ColumnModelBase c, int row) {
        TextView tv = getTextView();
        // The pips are set from the cell text before super.updateTextAndColor runs.
        ColumnDecorations.setPips(ColoredTextColumn.asDataItem(c), tv, getCellText(c));
        super.updateTextAndColor(c, row);
      }

      @Override
      public String getDisplayText(PositionRecord data) {
        String displayText = CostBasisColumn.this.getValueText(data);
        // Getting the display text also sets the row's content description under this column's
        // key.
        BaseUIUtil.setContentDescriptionByMode(row, displayText, "COST_BASIS_COLUMN");
        return displayText;
      }

      @Override
      public int getDefaultColor(ColumnModelBase c) {
        int clr = getFixedValue(c);
        // Integer.MAX_VALUE means no fixed color, so BaseUIUtil.getSignColor picks a color from
        // the formatted cell text. Any other value is returned as it is.
        return clr == Integer.MAX_VALUE ? BaseUIUtil.getSignColor(getCellText(c), getContext()) : clr;
      }
    };
  }

  @Override
  public String getPortfolioValue(PositionRecord record) {
    return record.getNote();
  }

  @Override
  public Integer[] getFieldCodes() {
    return new Integer[]{MarketDataField.FIELD_40};
  }

  @Override
  public String getRecordValue(Record record) {
    return record.costBasis();
  }
}
