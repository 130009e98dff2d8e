package atws.shared.activity.base;

import atws.activity.base.ActivityHost;

/**
 * A subscription that keeps the host bound to it, so a result arriving later reaches whichever host is shown then
 * (and is only kept while none is).
 */
public abstract class HostedSubscription extends BaseSubscription {

    /** The bound host, or null. */
    private volatile ActivityHost m_host;

    public HostedSubscription(SubscriptionKey key) {
        super(key);
    }

    @Override
    public void bindHost(ActivityHost host) {
        m_host = host;
    }

    @Override
    public void unbindHost(ActivityHost host) {
        if (m_host == host) {
            m_host = null;
        }
    }

    public ActivityHost getHost() {
        return m_host;
    }
}
