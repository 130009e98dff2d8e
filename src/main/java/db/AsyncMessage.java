package db;

import org.json.JSONObject;

/**
 * A message that the server pushes to be shown in a dialog: its id and text, an optional button
 * and link, an optional service request to run for it, and how it may be shown (important first,
 * updatable in place, suppressible by the user, cancelable).
 */
public class AsyncMessage {
    private final String m_id;
    private final String m_text;
    private final String m_buttonText;
    private final String m_linkUrl;
    private final String m_request;
    private final JSONObject m_requestParams;
    private final boolean m_important;
    private final boolean m_updatable;
    private final boolean m_suppressible;
    private final Boolean m_suppressDefault;
    private final boolean m_cancelable;

    public AsyncMessage(String id, String text, String buttonText, String linkUrl, String request, JSONObject requestParams,
                        boolean important, boolean updatable, boolean suppressible, Boolean suppressDefault, boolean cancelable) {
        m_id = id;
        m_text = text;
        m_buttonText = buttonText;
        m_linkUrl = linkUrl;
        m_request = request;
        m_requestParams = requestParams;
        m_important = important;
        m_updatable = updatable;
        m_suppressible = suppressible;
        m_suppressDefault = suppressDefault;
        m_cancelable = cancelable;
    }

    public String getId() { return m_id; }

    public String getText() { return m_text; }

    public String getButtonText() { return m_buttonText; }

    public String getLinkUrl() { return m_linkUrl; }

    /** A service request is to be run before the message can be shown. */
    public boolean needsRequest() { return m_request != null && m_request.length() > 0; }

    /** The id of the service to request. */
    public String getRequest() { return m_request; }

    public JSONObject getRequestParams() { return m_requestParams; }

    public boolean isImportant() { return m_important; }

    /** A later message with the same id replaces this one while it shows. */
    public boolean isUpdatable() { return m_updatable; }

    public boolean isSuppressible() { return m_suppressible; }

    /** Whether the "don't show again" box starts checked, or null for unchecked. */
    public Boolean getSuppressDefault() { return m_suppressDefault; }

    public boolean isCancelable() { return m_cancelable; }

    @Override
    public String toString() {
        return "AsyncMessage[id=" + m_id + ", important=" + m_important + ", request=" + m_request + "]";
    }
}
