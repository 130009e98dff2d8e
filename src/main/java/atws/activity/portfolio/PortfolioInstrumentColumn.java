/*
 * Abstract, start-aligned table column in COLUMN_0 that shows a portfolio row's instrument. Its
 * cell holder binds only PortfolioItem rows that have details. It writes the row text, the symbol
 * by default, in the default colour, then calls onPositionBound, and subclasses may override both.
 * Without a title, the header is the INSTRUMENT string.
 */
package atws.activity.portfolio;

import android.view.Gravity;
import android.view.View;

import atws.app.R;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextCellHolder;

import app.items.PortfolioRowItem;

import model2.ColumnModelBase;

import portfolio.PortfolioItem;

import app.resources2.ResourceStrings;

import utils.Logger2;

public abstract class PortfolioInstrumentColumn extends TableColumn {
  public static class PortfolioRowHolder extends TextCellHolder {

    public PortfolioRowHolder(View parentView) {
      super(parentView);
    }

    @Override
    public final void bind(ColumnModelBase data) {
      // Data of any other type leaves the cell as it was, keeping its earlier text.
      if (!(data instanceof PortfolioItem)) {
        return;
      }

      final PortfolioItem pi = (PortfolioItem) data;
      // A row without details logs a warning and keeps its earlier text, and onPositionBound is
      // not called.
      if (pi.getDetails() == null) {
        Logger2.warning("no position for row: " + data);
        return;
      }

      setSymbolText(getRowText(pi));
      setSymbolTextColor(getDefaultColor());
      onPositionBound(pi);
    }

    public void onPositionBound(PortfolioItem aPi) {
    }

    public CharSequence getRowText(PortfolioItem aPi) {
      return aPi.getSymbol();
    }
  }

  public PortfolioInstrumentColumn(final String aFieldName, final int aWeight, final int aDefIndex, final int aMinWidth) {
    this(aFieldName, aWeight, aDefIndex, aMinWidth, ResourceStrings.getString(R.string.INSTRUMENT));
  }

  public PortfolioInstrumentColumn(final String aFieldName, final int aWeight, final int aDefIndex, final int aMinWidth, String aHeaderTitle) {
    super(aFieldName, aWeight, Gravity.START, R.id.COLUMN_0, new String[]{aHeaderTitle});
    setMinWidth(aMinWidth);
    setMaxWidth(R.id.SYMBOL);
    setDefaultIndex(aDefIndex);
  }

  public String getActionTitle() {
    return ResourceStrings.getString(R.string.CONTRACT_DETAILS);
  }

  @Override
  public Object getExtra(ColumnModelBase dataItem) {
    // This checks PortfolioRowItem, a different type from the PortfolioItem that bind checks, and
    // returns null for anything else.
    if (!(dataItem instanceof PortfolioRowItem)) {
      return null;
    }

    final PortfolioRowItem ai = (PortfolioRowItem) dataItem;
    return ai.getSymbol();
  }
}
