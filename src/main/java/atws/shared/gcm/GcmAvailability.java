package atws.shared.gcm;

/**
 * Whether push messages (FYI notifications) can reach this device, and why not when they cannot.
 */
public final class GcmAvailability {

    public static final GcmAvailability AVAILABLE = new GcmAvailability(true, "");

    private final boolean m_available;
    private final String m_reason;

    public GcmAvailability(boolean available, String reason) {
        m_available = available;
        m_reason = reason == null ? "" : reason;
    }

    public static GcmAvailability unavailable(String reason) {
        return new GcmAvailability(false, reason);
    }

    public boolean available() {
        return m_available;
    }

    /** Why push messages cannot arrive; "" when they can. */
    public String reason() {
        return m_reason;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GcmAvailability && ((GcmAvailability) o).m_available == m_available
                && ((GcmAvailability) o).m_reason.equals(m_reason);
    }

    @Override
    public int hashCode() {
        return (m_available ? 1 : 0) * 31 + m_reason.hashCode();
    }

    @Override
    public String toString() {
        return m_available ? "available" : "unavailable: " + m_reason;
    }
}
