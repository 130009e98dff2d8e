package fenlemex;

/** What a scanner storage request does with the user's stored scanners; action() is the code it sends. */
public enum ScannerStorageAction {
    SAVE("save"),
    CLOSE("close"),
    GET("get"),
    LIST("list");

    private final String m_action;

    ScannerStorageAction(String action) {
        m_action = action;
    }

    public String action() {
        return m_action;
    }
}
