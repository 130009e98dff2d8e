package atws.activity.lorvavia.directdebit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.shared.util.DirectDebitUtils;

/**
 * The authenticator's direct debit screen on its own (from the menu, a link or a push). Plain
 * stand-in, as its page LorvaViaDdHostFragment: the authenticator service is not on this host. The
 * intent carries the page's arguments (LorvaViaDdArgsFactory keys) or the transaction to show.
 */
public class LorvaViaDdActivity extends LorvaViaActivity<LorvaViaDdHostFragment> {

    /** The screen for one transaction type; embedded tells whether its page is shown inside another screen. */
    public static Intent createStartIntent(Context context, int transactionType, boolean embedded) {
        return new Intent(context, LorvaViaDdActivity.class)
                .putExtra(LorvaViaDdArgsFactory.TRANSACTION_TYPE, transactionType)
                .putExtra(LorvaViaDdArgsFactory.EMBEDDED, embedded);
    }

    /** The screen for one transaction, e.g. from its push notification. */
    public static Intent createStartIntent(Context context, DirectDebitUtils.DirectDebitTransactionData data) {
        return new Intent(context, LorvaViaDdActivity.class).putExtras(DirectDebitUtils.createTransactionArgs(data));
    }

    @Override
    public LorvaViaDdHostFragment createHostFragment() {
        LorvaViaDdHostFragment fragment = new LorvaViaDdHostFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    /** A transaction that arrives while the screen is open: it becomes the one the screen is for. */
    public void handleIncomeTransData(DirectDebitUtils.DirectDebitTransactionData data) {
        Bundle extras = DirectDebitUtils.createTransactionArgs(data);
        getIntent().putExtras(extras);
        LOG.log("LorvaViaDdActivity.handleIncomeTransData " + data);
    }
}
