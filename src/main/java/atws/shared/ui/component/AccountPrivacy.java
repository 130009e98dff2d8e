package atws.shared.ui.component;

import android.content.Context;
import android.widget.Toast;

import account.Account;
import app.resources2.ResourceStrings;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PrivacyUtil;
import resources.StringIds;

/**
 * Tells the user which account the chooser's header switched to: a short toast with the account's name, masked
 * (all but its last characters) while the activity is in privacy mode. Without an account it names all accounts
 * when the chooser offers them, else no default account.
 */
public final class AccountPrivacy {

    private AccountPrivacy() {
    }

    public static void show(Account account, boolean showAll, Context context) {
        if (context == null) {
            return;
        }
        final CharSequence text;
        if (account != null) {
            final boolean privacy = PrivacyUtil.isPrivacyMode(BaseUIUtil.findActivity(context));
            text = privacy ? PrivacyDisplayMode.MASK.getFormattedText(account.displayName()) : account.displayName();
        } else {
            text = ResourceStrings.getString(showAll ? StringIds.all_accounts : StringIds.noDefaultAccount);
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
