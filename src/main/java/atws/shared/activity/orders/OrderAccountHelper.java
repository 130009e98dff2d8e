package atws.shared.activity.orders;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import account.AllocationDataHolder;
import orders.OrderRulesResponse;
import utils.Logger2;

/**
 * The accounts an order may go to, as its rules list them, and the choice among them.
 */
public final class OrderAccountHelper {

    private OrderAccountHelper() {
    }

    /** The login's accounts that the rules list (ORDER_ACCOUNTS); empty when the rules list none (any account). */
    public static List<Account> getAccounts(OrderRulesResponse rules) {
        List<Account> accounts = new ArrayList<>();
        if (rules != null) {
            for (String id : rules.accounts()) {
                Account account = AllocationDataHolder.findAccount(id);
                if (account != null) {
                    accounts.add(account);
                }
            }
        }
        return accounts;
    }

    /** getAccounts without the accounts that trade only on the web site. */
    public static List<Account> getNonWebOnlyAccounts(OrderRulesResponse rules) {
        List<Account> accounts = new ArrayList<>();
        for (Account account : getAccounts(rules)) {
            if (!account.isWebOnly()) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * The account an operation goes to when the given one is not acceptable: the default account when it is acceptable and
     * listed (or nothing is listed), else the first acceptable listed one; null when there is none. "All" (the allocation
     * over every account) is acceptable only with acceptAll, a web-only account only with acceptWebOnly.
     */
    public static Account chooseAccount(List<Account> accounts, Account account, Account defaultAccount, boolean acceptAll,
                                        boolean acceptWebOnly, String operationName) {
        if (isAcceptable(defaultAccount, acceptAll, acceptWebOnly) && (Logger2.isEmpty(accounts) || accounts.contains(defaultAccount))) {
            return defaultAccount;
        }
        if (accounts != null) {
            for (Account candidate : accounts) {
                if (isAcceptable(candidate, acceptAll, acceptWebOnly)) {
                    return candidate;
                }
            }
        }
        Logger2.warn("No account for " + operationName + " (given " + account + ", default " + defaultAccount + ")");
        return null;
    }

    private static boolean isAcceptable(Account account, boolean acceptAll, boolean acceptWebOnly) {
        return !Account.isEmpty(account) && (acceptAll || !account.isAllAccounts()) && (acceptWebOnly || !account.isWebOnly());
    }
}
