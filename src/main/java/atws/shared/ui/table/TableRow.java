package atws.shared.ui.table;

import android.content.Context;

import app.contracts.ConidExchange;

/**
 * TextColumn renders rows of this type: symbol, plus exchange text for non-special rows.
 */
public interface TableRow {

    ConidExchange getConidExchange();

    String getKey();

    String getUid();

    CharSequence getExchangeText(Context context);

    String getName();

    String getTitle();

    String getSymbol();

    boolean isPlaceholder();
}
