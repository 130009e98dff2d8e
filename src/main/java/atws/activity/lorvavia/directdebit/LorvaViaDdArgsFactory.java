package atws.activity.lorvavia.directdebit;

import android.os.Bundle;

/**
 * Arguments of the two authenticator banking pages of the orders screen (direct debits and check
 * history): one bundle each, in that order, with its transaction type and the two display flags.
 */
public final class LorvaViaDdArgsFactory {

    public static final String EMBEDDED = "atws.activity.lorvavia.dd.embedded";
    public static final String SHOW_HEADER = "atws.activity.lorvavia.dd.showHeader";
    public static final String TRANSACTION_TYPE = "atws.activity.lorvavia.dd.transactionType";

    private LorvaViaDdArgsFactory() {
    }

    public static Bundle[] createArgs(boolean embedded, boolean showHeader, int firstTransactionType, int secondTransactionType) {
        return new Bundle[]{create(embedded, showHeader, firstTransactionType), create(embedded, showHeader, secondTransactionType)};
    }

    private static Bundle create(boolean embedded, boolean showHeader, int transactionType) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EMBEDDED, embedded);
        bundle.putBoolean(SHOW_HEADER, showHeader);
        bundle.putInt(TRANSACTION_TYPE, transactionType);
        return bundle;
    }
}
