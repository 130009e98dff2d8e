package app.alerts;

import java.util.ArrayList;
import java.util.List;

import app.tagging.FieldTags;
import control.ConnectionController;
import messages.BaseRequest;
import messages.FixMessage;
import messaging.HeartbeatCallback;
import utils.Logger2;

/**
 * Sends one alert request and tells the listener how it ended. The reply's SUCCESS decides: a
 * reply with SUCCESS 1 (or with no SUCCESS field but no error TEXT) is a success; otherwise the
 * reply's TEXT is the error. A refused or timed out request fails with the reason.
 * One command object serves one request at a time; the last reply stays readable.
 */
public abstract class AlertCommand {

    private final String m_name;
    /** The reply fields this command reads (their labels are used in the log). */
    protected final List<Field> fields = new ArrayList<Field>();
    /** The fields of the last reply, or null before it came. */
    protected Object record;
    private String m_error;

    protected AlertCommand(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    /** Sends the request; the listener hears onSuccess or onFailure once. */
    public void send(BaseRequest request, final AlertListener listener) {
        record = null;
        m_error = null;
        ConnectionController controller = ConnectionController.getInstance();
        if (controller == null) {
            fail("not connected", listener);
            return;
        }
        controller.sendMessage(request, new HeartbeatCallback() {
            private boolean m_done;

            @Override
            public void onMessage(FixMessage message) {
                if (m_done) {
                    return;
                }
                m_done = true;
                onReply(message.getFields(), listener);
            }

            @Override
            public void onFail(String reason) {
                if (m_done) {
                    return;
                }
                m_done = true;
                fail(reason, listener);
            }
        });
    }

    /** Handles a reply (the reply's fields, anything FieldTags reads). */
    protected void onReply(Object reply, AlertListener listener) {
        record = reply;
        if (Logger2.isDebugEnabled()) {
            StringBuilder text = new StringBuilder(m_name).append(" reply:");
            for (Field field : fields) {
                text.append(' ').append(field.getLabel()).append('=').append(field.read(reply));
            }
            Logger2.debug(text.toString());
        }
        if (isSuccess(reply)) {
            onSucceeded(reply);
            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            String text = FieldTags.TEXT.getString(reply);
            fail(text != null && text.length() > 0 ? text : m_name + " failed", listener);
        }
    }

    /** Success by the reply: SUCCESS when present, otherwise the absence of an error text. */
    public static boolean isSuccess(Object reply) {
        Boolean success = FieldTags.SUCCESS.getBoolean(reply);
        if (success != null) {
            return success.booleanValue();
        }
        String text = FieldTags.TEXT.getString(reply);
        return text == null || text.length() == 0;
    }

    /** Called before the listener hears of a successful reply. */
    protected void onSucceeded(Object reply) {
    }

    private void fail(String reason, AlertListener listener) {
        m_error = reason;
        Logger2.error(m_name + " failed: " + reason);
        if (listener != null) {
            listener.onFailure();
        }
    }

    /** The error text of the last request, or null after a success. */
    public String getError() {
        return m_error;
    }

    public String getErrorMessage() {
        return m_error;
    }

    /** The fields of the last reply, or null. */
    public Object getRecord() {
        return record;
    }
}
