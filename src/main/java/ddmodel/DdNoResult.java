package ddmodel;

/**
 * The row shown instead of requests when there are none: the string resource of its message, 0 for
 * none.
 */
public class DdNoResult extends DdItem {

    private final int m_messageId;

    public DdNoResult(int messageId) {
        super(NO_RESULT);
        m_messageId = messageId;
    }

    public int getMessageId() {
        return m_messageId;
    }
}
