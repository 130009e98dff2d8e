package atws.shared.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import account.Account;

import resources.ViewIds;

/**
 * Dresses an account row of a chooser list: the account text follows the privacy mode (masked but
 * for its last digits), and a restricted account shows dimmed.
 */
public class AccountItemDecorator {

    static final float RESTRICTED_ALPHA = 0.5f;

    public AccountItemDecorator(Context context) {
    }

    public void decorate(View row, Account account) {
        View text = row.findViewById(ViewIds.accountText);
        if (text == null && row instanceof TextView) {
            text = row;
        }
        if (text instanceof TextView) {
            PrivacyModeTextView.adjustPrivacyModeForAccount((TextView) text, account != null ? account.getAccountId() : null);
        }
        row.setAlpha(account != null && account.isRestricted() ? RESTRICTED_ALPHA : 1f);
    }
}
