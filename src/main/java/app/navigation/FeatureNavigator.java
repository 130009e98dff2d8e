package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import atws.shared.util.DirectDebitUtils;

/**
 * Creates intents and handles navigation for a feature area.
 */
public interface FeatureNavigator {
    Intent createIntent(Context context);

    /**
     * Variant of createIntent that also carries direct debit transaction data.
     */
    Intent createIntentFor(Context context, DirectDebitUtils.DirectDebitTransactionData transactionData);

    void setFragmentVisible(Fragment fragment, boolean visible);

    /**
     * Applies two independent flags to the Context together.
     */
    void applySettings(Context context, boolean directDebitEnabled, boolean showCrypto);

    /** The authenticator settings: a UUID recovery, else a recovery, else the enrollment (applySettings). */
    default void openSettings(Context context, boolean uuidRecovery, boolean recovery) {
        applySettings(context, uuidRecovery, recovery);
    }

    boolean canShowFrom(Activity activity);

    /**
     * canShowFrom takes the same activity, so it can be queried before showing.
     */
    void showFrom(Activity activity, DirectDebitUtils.DirectDebitTransactionData transactionData);
}
