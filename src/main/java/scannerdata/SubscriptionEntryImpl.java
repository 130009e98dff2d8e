/*
 * An immutable code and label pair that is compared by value.
 */
package scannerdata;

/** A plain code and label pair; for a filter, its key and value. */
public class SubscriptionEntryImpl implements SubscriptionEntry {
    private final String m_code;
    private final String m_label;

    public SubscriptionEntryImpl(String code, String label) {
        m_code = code;
        m_label = label;
    }

    @Override
    public String getCode() { return m_code; }

    @Override
    public String getLabel() { return m_label; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SubscriptionEntryImpl)) {
            return false;
        }
        SubscriptionEntryImpl other = (SubscriptionEntryImpl) o;
        // Both parts must match, with null matching only null.
        return ScannerUtils.equal(m_code, other.m_code) && ScannerUtils.equal(m_label, other.m_label);
    }

    @Override
    public int hashCode() {
        // Hashes the same two parts that equals compares, with 0 for a null part, so equal pairs
        // hash alike; a pair with a null code and a null label hashes to 0.
        return (m_code == null ? 0 : m_code.hashCode()) * 31 + (m_label == null ? 0 : m_label.hashCode());
    }

    @Override
    public String toString() { return m_code + "=" + m_label; }
}
