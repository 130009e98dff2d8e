package x9;

import messages.FixMessage;

/**
 * Hears the end of a request's reply stream beside its replies: a failure that came with the backend's reply message,
 * and the close of the stream.
 */
public interface Subscriber {

    void onFailure(String error, FixMessage message);

    void onClose();
}
