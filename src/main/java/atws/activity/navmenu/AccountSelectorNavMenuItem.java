package atws.activity.navmenu;

import account.Account2;

import java.util.Collections;
import java.util.List;

/**
 * The impact menu's account selector row, shown when the user has more than one account: it carries
 * the account the menu shows now.
 */
public final class AccountSelectorNavMenuItem implements NavMenuItem {

    public final Account2 account;

    public AccountSelectorNavMenuItem(Account2 account) {
        this.account = account;
    }

    @Override
    public NavMenuItem.Type getType() {
        return NavMenuItem.Type.ACCOUNT_SELECTOR;
    }

    @Override
    public List getChildren() {
        return Collections.emptyList();
    }

    @Override
    public int getChildCount() {
        return 0;
    }
}
