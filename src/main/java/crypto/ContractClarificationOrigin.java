package crypto;

/**
 * Where a contract clarification was asked for; origin() is the code sent with the request.
 */
public enum ContractClarificationOrigin {
    POSITION("P"),
    CONTRACT("C"),
    ORDER("O");

    private final String m_origin;

    ContractClarificationOrigin(String origin) {
        m_origin = origin;
    }

    public String origin() {
        return m_origin;
    }
}
