package atws.activity.navmenu;

import account.Account2;

import atws.shared.ui.ExpandableTreeAdapter;

import java.util.Collections;

/**
 * The impact menu's account selector row, shown when the user has more than one account: it carries
 * the account the menu shows now.
 */
public final class AccountSelectorNavMenuItem extends ExpandableTreeAdapter.BaseTreeNode implements NavMenuItem {

    public final Account2 account;

    public AccountSelectorNavMenuItem(Account2 account) {
        super(Collections.emptyList());
        this.account = account;
    }

    @Override
    public NavMenuItem.Type getType() {
        return NavMenuItem.Type.ACCOUNT_SELECTOR;
    }
}
