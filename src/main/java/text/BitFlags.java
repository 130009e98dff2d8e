package text;

/**
 * A set of bit flags, guarded by its lock.
 */
public class BitFlags {

    private final Object m_lock = new Object();
    private long m_bits;

    public Object getLock() {
        return m_lock;
    }

    public void set(long mask) {
        synchronized (m_lock) {
            m_bits |= mask;
        }
    }

    public void clear(long mask) {
        synchronized (m_lock) {
            m_bits &= ~mask;
        }
    }

    public void clearAll() {
        synchronized (m_lock) {
            m_bits = 0;
        }
    }

    /** True when every bit of the mask is set. */
    public boolean isSet(long mask) {
        synchronized (m_lock) {
            return (m_bits & mask) == mask;
        }
    }

    /** The bits in binary. */
    @Override
    public String toString() {
        synchronized (m_lock) {
            return Long.toBinaryString(m_bits);
        }
    }
}
