package messaging;

import messages.FixMessage;

/**
 * Takes the messages that the backend sends for a request, each as it comes.
 */
public interface MessageHandler {
    void onMessage(FixMessage message);
}
