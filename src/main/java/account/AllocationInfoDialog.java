package account;

import control.ConnectionController;
import utils.Logger2;

/**
 * Waits for the session's account list. While subscribed, every change of the accounts reaches
 * onAccountsChanged(); show() runs onLoad() once the list is there (at once when it already is),
 * cancel() drops a pending onLoad().
 */
public class AllocationInfoDialog implements AccountListener {
    private final String m_name;
    private boolean m_subscribed;
    private boolean m_pendingLoad;

    public AllocationInfoDialog(String name) {
        m_name = name;
    }

    /** The accounts changed. */
    public void onAccountsChanged() {
    }

    /** The account list is there: all allocations are received. */
    public void onLoad() {
        notifyAllAllocationsReceived();
    }

    /** All the session's accounts, groups and models are received. */
    public void notifyAllAllocationsReceived() {
    }

    public synchronized void subscribe() {
        if (!m_subscribed) {
            m_subscribed = true;
            ConnectionController.getInstance().addAccountListener(this);
        }
    }

    public synchronized void unsubscribe() {
        if (m_subscribed) {
            m_subscribed = false;
            ConnectionController.getInstance().removeAccountListener(this);
        }
    }

    public void show() {
        synchronized (this) {
            m_pendingLoad = true;
            subscribe();
        }
        checkLoaded();
    }

    public void cancel() {
        synchronized (this) {
            m_pendingLoad = false;
        }
        unsubscribe();
    }

    public boolean isLoading() {
        return m_pendingLoad;
    }

    @Override
    public void onAccountChanged() {
        onAccountsChanged();
        checkLoaded();
    }

    private void checkLoaded() {
        synchronized (this) {
            if (!m_pendingLoad || ConnectionController.getInstance().getAllocationDataHolder().getAllocations().isEmpty()) {
                return;
            }
            m_pendingLoad = false;
        }
        Logger2.logMessage(m_name + ": accounts loaded", false);
        onLoad();
    }
}
