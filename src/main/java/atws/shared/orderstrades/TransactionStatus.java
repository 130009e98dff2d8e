package atws.shared.orderstrades;

/**
 * The state of a transaction of the transaction history, as the server names it.
 */
public enum TransactionStatus {
    PENDING("Pending"),
    PROCESSED("Processed"),
    CONFIRMED("Confirmed"),
    CANCELLED("Cancelled"),
    REJECTED("Rejected");

    private final String displayName;

    TransactionStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The status of the server's name for it, in any case; null for none or an unknown one. */
    public static TransactionStatus fromString(String status) {
        if (status != null) {
            for (TransactionStatus s : values()) {
                if (s.name().equalsIgnoreCase(status.trim())) {
                    return s;
                }
            }
        }
        return null;
    }
}
