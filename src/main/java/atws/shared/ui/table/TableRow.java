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

    /** The symbol without the exchange. */
    default String getSymbolOnlyString() {
        return getSymbol();
    }

    /** The exchange the row's contract is shown on. */
    default String getSymbolCode() {
        ConidExchange ce = getConidExchange();
        return ce != null ? ce.getExchange() : null;
    }

    /** The security type code of the row, where the row knows it. */
    default String getExchangeCode() {
        return null;
    }

    /** A house bond row: its exchange is never shown. */
    default boolean isSpecial() {
        return false;
    }

    default CharSequence getExchangeSpannable(Context context) {
        return getExchangeText(context);
    }

    /** The status label of the row (e.g. an external position holder), or null. */
    default String getStatusText() {
        return null;
    }

    /** The label of the row, or null. */
    default String getLabel() {
        return null;
    }
}
