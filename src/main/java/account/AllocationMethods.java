package account;

/**
 * How an advisor's order is split over the accounts of an allocation group; the key is the
 * character the backend uses (ALLOCATION_METHOD, order subtype).
 */
public enum AllocationMethods {
    EqualQuantity('E', "Equal Quantity"),
    NetLiq('N', "Net Liquidation Value"),
    AvailableEquity('A', "Available Equity"),
    PctChange('P', "Percent Change"),
    INVALID('?', "");

    private final char key;
    private final String displayValue;

    AllocationMethods(char key, String displayValue) {
        this.key = key;
        this.displayValue = displayValue;
    }

    public char getKey() {
        return key;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    /** The method of the key; INVALID for an unknown one. */
    public static AllocationMethods findByKey(char key) {
        for (AllocationMethods m : values()) {
            if (m.key == key && m != INVALID) {
                return m;
            }
        }
        return INVALID;
    }

    /** The method shown or named so; INVALID for other text. */
    public static AllocationMethods findByString(String text) {
        for (AllocationMethods m : values()) {
            if (m != INVALID && (m.displayValue.equalsIgnoreCase(text) || m.name().equalsIgnoreCase(text))) {
                return m;
            }
        }
        return INVALID;
    }

    @Override
    public String toString() {
        return displayValue;
    }
}
