/*
 * Immutable value pairing a row's list index with its key. Two instances are equal only when both
 * the index and the key match, and two null keys count as equal. The hash combines the same two
 * fields, and toString gives, for example, 3:abc.
 */
package i8;

import java.util.Objects;

/**
 * Where an expanded row is: its index in the list and its key.
 */
public class AppState {

    private final int m_index;
    private final String m_key;

    public AppState(int index, String key) {
        m_index = index;
        m_key = key;
    }

    public int index() {
        return m_index;
    }

    public String key() {
        return m_key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppState && ((AppState) o).m_index == m_index && Objects.equals(((AppState) o).m_key, m_key);
    }

    @Override
    public int hashCode() {
        return m_index * 31 + (m_key == null ? 0 : m_key.hashCode());
    }

    @Override
    public String toString() {
        return m_index + ":" + m_key;
    }
}
