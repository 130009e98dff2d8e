package currency;

/** The two currencies of a conversion: the one converted from and the one converted to. */
public class CurrencyPair {
    private final Currency2 m_from;
    private final Currency2 m_to;

    public CurrencyPair(Currency2 from, Currency2 to) {
        m_from = from;
        m_to = to;
    }

    @Override
    public String toString() {
        return m_from + "/" + m_to;
    }
}
