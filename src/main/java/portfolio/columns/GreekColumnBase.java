/*
 * Provides a shared base for the four option greek portfolio columns: delta, theta, gamma and
 * vega. All four use defaultColumnId and the percent value layout id, and each takes its title
 * from the first header string. The static factories map a GreekColumn.GreekColumnType to the
 * matching nested subclass. createColumn uses a "p." key and the full default layout.
 * createSecondaryColumn uses a "pp." key and only the default widths. Any other type gives null.
 * The shared cell holder attaches pips from the cell text before the base update, and it sets the
 * row's content description under one key for all four greeks. Each nested subclass supplies its
 * own market data field and Record getter.
 */
package portfolio.columns;

import android.view.View;
import android.widget.TextView;

import app.marketdata.MarketDataField;
import app.resources2.ResourceStrings;
import atws.shared.ui.table.ColoredTextColumn;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.GreekColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import control.Record;
import model2.ColumnModelBase;
import portfolio.PositionRecord;
import resources.Colors;
import resources.Ids;
import resources.Strings;

public abstract class GreekColumnBase extends PortfolioColumn {

  /**
   * All greek columns, primary and secondary, share this one id. There is no separate secondary
   * id.
   */
  public static final int defaultColumnId = ResourceStrings.getColor(Colors.greek);
  /**
   * This is the title returned by getTitle. It is set from the first header string and is public,
   * so callers can change it.
   */
  public String title;

  public GreekColumnBase(String columnName, String... columnTitle) {
    super(columnName, defaultColumnId, Ids.percent_value, columnTitle);
    // At least one title must be passed. An empty varargs array would throw
    // ArrayIndexOutOfBoundsException here.
    title = columnTitle[0];
  }

  public static TableColumn createColumn(GreekColumn.GreekColumnType type) {
    // Each case builds a new instance with a "p." key and the full default layout. For example,
    // DELTA gives a DeltaColumn named "p.delta".
    switch (type) {
      case DELTA:
        return TableColumn.applyDefaultLayout(new DeltaColumn("p.delta"));
      case THETA:
        return TableColumn.applyDefaultLayout(new ThetaColumn("p.theta"));
      case GAMMA:
        return TableColumn.applyDefaultLayout(new GammaColumn("p.gamma"));
      case VEGA:
        return TableColumn.applyDefaultLayout(new VegaColumn("p.vega"));
    }
    // This is reached for any type without a case above, so callers get null and must check for
    // it.
    return null;
  }

  public static TableColumn createSecondaryColumn(GreekColumn.GreekColumnType type) {
    // Each case mirrors createColumn but uses a "pp." key and applies only the default widths.
    switch (type) {
      case DELTA:
        return TableColumn.applyDefaultWidths(new DeltaColumn("pp.delta"));
      case THETA:
        return TableColumn.applyDefaultWidths(new ThetaColumn("pp.theta"));
      case GAMMA:
        return TableColumn.applyDefaultWidths(new GammaColumn("pp.gamma"));
      case VEGA:
        return TableColumn.applyDefaultWidths(new VegaColumn("pp.vega"));
    }
    // As in createColumn, any unmatched type gives null.
    return null;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public CellHolder createCellRenderer(final View row) {
    return new CellHolder(row, getLayoutId(), getCellWidth()) {


      @Override
      public void updateTextAndColor(ColumnModelBase c, int row) {
        TextView tv = getTextView();
        ColumnDecorations.setPips(ColoredTextColumn.asDataItem(c), tv, getCellText(c));
        super.updateTextAndColor(c, row);
      }

      @Override
      public String getDisplayText(PositionRecord data) {
        String displayText = GreekColumnBase.this.getValueText(data);
        // All four greeks share the "GREEK_COLUMN" key for the content description, so the column
        // cannot be told apart by that key.
        BaseUIUtil.setContentDescriptionByMode(row, displayText, "GREEK_COLUMN");
        return displayText;
      }
    };
  }

  /**
   * Delta column: market data field 65, read through Record.delta.
   */
  public static class DeltaColumn extends GreekColumnBase {
    public DeltaColumn(String columnName) {
      super(columnName, ResourceStrings.getString(Strings.delta));
    }

    @Override
    public String getPortfolioValue(PositionRecord record) {
      return record.getCountry();
    }

    @Override
    public Integer[] getFieldCodes() {
      return new Integer[]{MarketDataField.FIELD_65};
    }

    @Override
    public String getRecordValue(Record record) {
      return record.delta();
    }
  }

  /**
   * Theta column: market data field 68, read through Record.theta.
   */
  public static class ThetaColumn extends GreekColumnBase {
    public ThetaColumn(String columnName) {
      super(columnName, ResourceStrings.getString(Strings.theta));
    }

    @Override
    public String getPortfolioValue(PositionRecord record) {
      return record.getCusip();
    }

    @Override
    public Integer[] getFieldCodes() {
      return new Integer[]{MarketDataField.FIELD_68};
    }

    @Override
    public String getRecordValue(Record record) {
      return record.theta();
    }
  }

  /**
   * Gamma column: market data field 66, read through Record.gamma.
   */
  public static class GammaColumn extends GreekColumnBase {
    public GammaColumn(String columnName) {
      super(columnName, ResourceStrings.getString(Strings.gamma));
    }

    @Override
    public String getPortfolioValue(PositionRecord record) {
      return record.getMarket();
    }

    @Override
    public Integer[] getFieldCodes() {
      return new Integer[]{MarketDataField.FIELD_66};
    }

    @Override
    public String getRecordValue(Record record) {
      return record.gamma();
    }
  }

  /**
   * Vega column: market data field 67, read through Record.vega.
   */
  public static class VegaColumn extends GreekColumnBase {
    public VegaColumn(String columnName) {
      super(columnName, ResourceStrings.getString(Strings.vega));
    }

    @Override
    public String getPortfolioValue(PositionRecord record) {
      return record.getMaturity();
    }

    @Override
    public Integer[] getFieldCodes() {
      return new Integer[]{MarketDataField.FIELD_67};
    }

    @Override
    public String getRecordValue(Record record) {
      return record.vega();
    }
  }
}
