/*
 * Placeholder leaf shown under an account whose sub-accounts are not loaded yet. It is never
 * expandable and reports the FETCH_DATA row type. Its localized label serves as both its text and
 * its key, so all such placeholders share one key.
 */
package atws.shared.account;

import account.Account;

import androidx.annotation.NonNull;

import resources.StringIds;

import app.resources2.ResourceStrings;

public class FetchDataItem extends ExpandableAllocationBaseItem {

    public final Account account;

    public FetchDataItem(Account account, int level, @NonNull ExpandableAllocationDisplayMode displayMode) {
        super(false, level, displayMode);
        this.account = account;
    }

    @Override
    public String getKey() {
        return toString();
    }

    @Override
    public ExpandableAllocationItemType getItemType() {
        return ExpandableAllocationItemType.FETCH_DATA;
    }

    public Account getAccount() {
        return account;
    }

    @Override
    public String toString() {
        return ResourceStrings.getString(StringIds.fetch_data);
    }
}
