package atws.shared.activity.login;

import account.Account;
import account.AllocationDataHolder;
import login.UserCredentials;

/**
 * The account check of the login: checks that the account set (the session's default account)
 * is among the accounts of the session, and tells the listener.
 */
public class AccountInfoLoader {
    private static final AccountInfoLoader INSTANCE = new AccountInfoLoader();

    private UserCredentials m_account;

    public static AccountInfoLoader instance() {
        return INSTANCE;
    }

    /** The account to check (its id as the credentials' login), or null for none. */
    public synchronized void setAccount(UserCredentials account) {
        m_account = account;
    }

    public void load(AccountCheckListener listener) {
        UserCredentials credentials;
        synchronized (this) {
            credentials = m_account;
        }
        if (credentials == null) {
            listener.onCancelled();
            return;
        }
        String accountId = credentials.getLogin();
        Account account = AllocationDataHolder.findAccount(accountId);
        if (account == null) {
            listener.onError("Account " + accountId + " is not an account of this session");
        } else {
            listener.onResult(account.getAccountId());
        }
    }
}
