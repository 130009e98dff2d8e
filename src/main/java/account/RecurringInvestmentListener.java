package account;

/**
 * Hears that the accounts of the session changed (atws.shared.recurringinvestment.RecurringInvestmentManager).
 */
public interface RecurringInvestmentListener {
    void onAccountsUpdated();
}
