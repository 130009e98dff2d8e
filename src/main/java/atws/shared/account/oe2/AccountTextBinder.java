package atws.shared.account.oe2;

import android.view.View;
import android.widget.TextView;

import account.Account;
import text.StringUtils;

/**
 * Writes an account into a pair of texts: the main one shows its name (its alias, else its id), the
 * secondary one its id when the alias hides it.
 */
public final class AccountTextBinder {

    public static final AccountTextBinder instance = new AccountTextBinder();

    private AccountTextBinder() {
    }

    /**
     * With prefix, it goes before the name. With the HSBC gate open the account is shown by its id
     * alone.
     */
    public void bind(TextView secondary, TextView main, Account account, CharSequence prefix, boolean hsbcGateOpen) {
        String id = account != null ? StringUtils.notNull(account.getId()) : "";
        String name = account == null ? "" : hsbcGateOpen ? id : StringUtils.notNull(account.getDisplayName());
        if (main != null) {
            main.setText(prefix != null ? prefix + " " + name : name);
        }
        if (secondary != null) {
            boolean showId = !hsbcGateOpen && !id.isEmpty() && !id.equals(name);
            secondary.setText(showId ? id : "");
            secondary.setVisibility(showId ? View.VISIBLE : View.GONE);
        }
    }
}
