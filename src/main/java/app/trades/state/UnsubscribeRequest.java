package app.trades.state;

/**
 * Asks the connection to drop the command of a trades subscription; a null id drops the trades
 * command whatever its id.
 */
public class UnsubscribeRequest {
    private final String m_subscriptionId;

    public UnsubscribeRequest(String subscriptionId) {
        m_subscriptionId = subscriptionId;
    }

    public String getSubscriptionId() {
        return m_subscriptionId;
    }
}
