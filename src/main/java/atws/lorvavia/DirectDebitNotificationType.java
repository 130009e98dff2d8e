package atws.lorvavia;

/**
 * Why the direct debit notification sheet is shown.
 */
public enum DirectDebitNotificationType {
    /** Direct debit transactions wait for the user's review. */
    REVIEW_DIRECT_DEBITS
}
