package atws.shared.fyi;

/**
 * The tabs of the notifications screen: FYI messages, bulletins and the broker's push messages. The code name is
 * passed as "atws.fyi.notification_mode".
 */
public enum NotificationMode {
    FYI("fyi"),
    BULLETIN("bulletin"),
    TWS_PUSH("tws_push");

    private final String m_codeName;

    NotificationMode(String codeName) {
        m_codeName = codeName;
    }

    public String codeName() {
        return m_codeName;
    }

    /** The mode of the code name, null when none matches. */
    public static NotificationMode getByCodeName(String codeName) {
        for (NotificationMode m : values()) {
            if (m.m_codeName.equals(codeName)) {
                return m;
            }
        }
        return null;
    }
}
