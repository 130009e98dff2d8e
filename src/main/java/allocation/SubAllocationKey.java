package allocation;

import java.util.Objects;

/**
 * Names one sub allocation of an account: the account and the allocation's id within it. Equal
 * keys name the same sub allocation, so a key can index the cached allocation names.
 */
public final class SubAllocationKey {

    private final String m_account;
    private final String m_id;

    public SubAllocationKey(String account, String id) {
        m_account = account;
        m_id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SubAllocationKey)) {
            return false;
        }
        SubAllocationKey other = (SubAllocationKey) o;
        return Objects.equals(m_account, other.m_account) && Objects.equals(m_id, other.m_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_account, m_id);
    }

    @Override
    public String toString() {
        return m_account + "/" + m_id;
    }
}
