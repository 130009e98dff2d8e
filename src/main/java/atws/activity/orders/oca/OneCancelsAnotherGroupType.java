package atws.activity.orders.oca;

/**
 * How the other orders of a one-cancels-another group react when one of them fills, as the server
 * codes it in the order's oca type: 1 cancels the rest, 2 and 3 reduce them in size, with or
 * without overfill protection (block).
 */
public enum OneCancelsAnotherGroupType {
    CancelOnFillWBlock("1", true),
    ReduceOnFillWBlock("2", false),
    ReduceOnFillWOBlock("3", false);

    private final String m_codeName;
    private final boolean m_cancelOnFill;

    OneCancelsAnotherGroupType(String codeName, boolean cancelOnFill) {
        m_codeName = codeName;
        m_cancelOnFill = cancelOnFill;
    }

    public String codeName() {
        return m_codeName;
    }

    public boolean isCancelOnFill() {
        return m_cancelOnFill;
    }

    /**
     * The type of the given code; an unknown or null code gives the default, CancelOnFillWBlock.
     */
    public static OneCancelsAnotherGroupType getByCodeName(String codeName) {
        for (OneCancelsAnotherGroupType type : values()) {
            if (type.m_codeName.equals(codeName)) {
                return type;
            }
        }
        return CancelOnFillWBlock;
    }
}
