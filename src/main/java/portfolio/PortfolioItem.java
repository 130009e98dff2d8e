/*
 * A portfolio row as a RowItem: identifying getters, a Context-based label, the backing
 * PositionRecord and whether the row is tradable.
 */
package portfolio;

import android.content.Context;

import app.contracts.SecType;

public interface PortfolioItem extends model.RowItem {
  String getSymbol();

  String getAccountId();

  SecType getSecType();

  String getDescription();

  String getExchange();
  
  CharSequence formatLabel(Context context);
  
  PositionRecord getDetails();
  
  String getCurrencyCode();

  boolean isTradable();
}
