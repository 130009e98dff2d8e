package account;

import app.tagging.FieldTags;
import messages.FixMessage;
import messaging.HeartbeatCallback;

/**
 * The reply callback of a default account request: an ERROR_TEXT reply, a failure or a timeout
 * rejects it, any other reply is the answer.
 */
public class AccountResponseProcessor implements HeartbeatCallback {

    private final AccountResponseListener m_listener;

    public AccountResponseProcessor(AccountResponseListener listener) {
        m_listener = listener;
    }

    @Override
    public void onMessage(FixMessage message) {
        String error = FieldTags.ERROR_TEXT.getString(message.getFields());
        if (error != null) {
            m_listener.rejected(error);
        } else {
            m_listener.onOk(message);
        }
    }

    @Override
    public void onFail(String reason) {
        m_listener.rejected(reason);
    }

    @Override
    public void onTimeout() {
        m_listener.rejected("timeout");
    }
}
