package contracts;

import java.util.Collections;
import java.util.List;

import app.tagging.FieldTags;

import messages.BaseRequest;

/**
 * A prompt of the server about an order (shown by AbstractOrderDialog): the id of its message and
 * the ids to fall back on, its HTML text, the ids of its buttons and the account it concerns; and
 * the answer to one ("OR"): the account and the id of the button the user pressed.
 */
public class OrderRequest extends BaseRequest {

    public static final String TYPE = "OR";

    private final String m_accountId;
    private final String m_ids;
    private final List m_fallbackIds;
    private final String m_message;
    private final List m_buttons;

    /** A prompt as the server sent it. */
    public OrderRequest(String accountId, String ids, List fallbackIds, String message, List buttons) {
        super(TYPE);
        m_accountId = accountId;
        m_ids = ids;
        m_fallbackIds = fallbackIds != null ? fallbackIds : Collections.emptyList();
        m_message = message;
        m_buttons = buttons != null ? buttons : Collections.emptyList();
    }

    /** The answer to a prompt: the button pressed for the account. */
    public OrderRequest(String accountId, String buttonId) {
        this(accountId, null, null, null, null);
        set(FieldTags.ACCOUNT_ID.of(accountId));
        set(FieldTags.ID.of(buttonId));
    }

    public String getAccountId() {
        return m_accountId;
    }

    /** The id of the prompt's message. */
    public String getIds() {
        return m_ids;
    }

    public List getFallbackIds() {
        return m_fallbackIds;
    }

    /** The prompt's text, in HTML. */
    public String getMessage() {
        return m_message;
    }

    /** The ids of the prompt's buttons. */
    public List getButtons() {
        return m_buttons;
    }
}
