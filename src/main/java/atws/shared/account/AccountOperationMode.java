package atws.shared.account;

/**
 * What the account field of the order entry does: pick the account of this order, or set the default account.
 */
public enum AccountOperationMode {
    SELECT_ACCOUNT,
    SET_DEFAULT_ACCOUNT
}
