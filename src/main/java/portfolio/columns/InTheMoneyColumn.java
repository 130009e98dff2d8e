/*
 * Builds the in-the-money portfolio column, which takes its value from market data field 87
 * through Record.inTheMoney, formatted with BaseUIUtil.formatDouble. The constructor applies the
 * default layout, and the factories then add the primary layout or the secondary widths with their
 * own keys and ids. createCellRenderer looks up the row's text view and resolves the highlight
 * color once, and the holder reuses both on every update. After the base text and color update,
 * the holder sets the cell background to the highlight when the display text is non-empty, and to
 * 0 otherwise.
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
import resources.Attrs;
import resources.Colors;
import resources.Ids;
import resources.Strings;
import text.StringUtils;

/**
 * IN THE MONEY column
 */
public class InTheMoneyColumn extends PortfolioColumn {

  public static final int columnId = ResourceStrings.getColor(Colors.in_the_money);
  public static final int secondaryColumnId = ResourceStrings.getColor(Colors.in_the_money_secondary);

  public InTheMoneyColumn(String columnName, int columnId) {
    super(columnName, columnId, Ids.price_value, new String[]{ResourceStrings.getString(Strings.in_the_money_name)});
    // Every instance gets the default layout here, including the secondary one.
    TableColumn.applyDefaultLayout(this);
  }

  public static TableColumn createColumn() {
    TableColumn column = new InTheMoneyColumn("p.in.the.money", columnId);
    return TableColumn.applyDefaultLayout(column);
  }

  public static TableColumn createSecondaryColumn() {
    TableColumn column = new InTheMoneyColumn("pp.in.the.money", secondaryColumnId);
    return TableColumn.applyDefaultWidths(column);
  }

  @Override
  public String getTitle() {
    return ResourceStrings.getString(Strings.in_the_money_title);
  }

  @Override
  public CellHolder createCellRenderer(final View row) {

    // The view is found once per renderer and then captured, so updates reuse it instead of
    // calling getTextView.
    final TextView tv = ((TextView) row.findViewById(getLayoutId()));
    // The theme color is resolved once from the view's context, and every update of this row
    // reuses it.
    final int inTheMoneyColor = BaseUIUtil.resolveColor(tv.getContext(), Attrs.in_the_money_background);

    return new CellHolder(row, getLayoutId(), getCellWidth()) {

      @Override
      public void updateTextAndColor(ColumnModelBase c, int row) {
        ColumnDecorations.setPips(ColoredTextColumn.asDataItem(c), tv, getCellText(c));
        super.updateTextAndColor(c, row);
        PositionRecord tableRecord = PortfolioColumn.asPositionRecord(c);
        // The highlight needs both a PositionRecord and non-empty text. Calling getDisplayText
        // here also sets the content description again.
        if (tableRecord != null && StringUtils.isNotEmpty(getDisplayText(tableRecord))) {
          setCellBackground(inTheMoneyColor);
        } else {
          // A background of 0 is set for empty text or a non-position row, which clears any
          // highlight left by an earlier value.
          setCellBackground(0);
        }
      }

      @Override
      public String getDisplayText(PositionRecord data) {
        String displayText = InTheMoneyColumn.this.getValueText(data);
        BaseUIUtil.setContentDescriptionByMode(row, displayText, "IN_THE_MONEY_COLUMN");
        return displayText;
      }
    };
  }

  @Override
  public String getPortfolioValue(PositionRecord record) {
    return BaseUIUtil.formatDouble(record.getStrike());
  }

  @Override
  public Integer[] getFieldCodes() {
    return new Integer[]{MarketDataField.FIELD_87};
  }

  @Override
  public String getRecordValue(Record record) {
    // The raw value from Record.inTheMoney is formatted here, so getValueText gets a string.
    return BaseUIUtil.formatDouble(record.inTheMoney());
  }
}
