package command;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import app.tagging.FieldTags;

import messages.FixMessage;

import messaging.HeartbeatCallback;

import utils.Logger2;

/**
 * A request's reply handler that hands on the reply by its outcome: the values of a good reply,
 * tag by tag (each tag to the list of its values, in the order they came), the text of a reply
 * that carries an error, or the failure of the request itself.
 */
public abstract class BaseCommand implements HeartbeatCallback {

    @Override
    public void onMessage(FixMessage message) {
        String error = message.getValue(FieldTags.ERROR.tag());
        if (error != null) {
            reject(error, message);
        } else {
            onResult(message.getFieldData(), message);
        }
    }

    @Override
    public void onFail(String reason) {
        fail(reason);
    }

    /** The request failed before any reply: refused, dropped or timed out. */
    public void fail(String status) {
        Logger2.err(getClass().getSimpleName() + " failed: " + status);
    }

    /** The tags a reply of the request carries (their lists line up in onResult); none by default. */
    public Collection requestedFields() {
        return Collections.emptyList();
    }

    /** The tags a reply may carry besides those; none by default. */
    public Collection optionalFields() {
        return Collections.emptyList();
    }

    /** The reply carries an error text instead of the values. */
    public abstract void reject(String rejection, FixMessage request);

    /** The values of the reply: each tag to the list of its values. */
    public abstract void onResult(Map tagToValueList, FixMessage request);
}
