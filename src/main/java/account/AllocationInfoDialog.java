package account;

import control.ConnectionController;
import utils.Logger2;

import java.util.List;

/**
 * Waits for the session's account list. While subscribed (subscribe(), start() or register()), every
 * change of the accounts reaches onAccountsChanged(), then onDataChanged() and onUpdate(), whichever
 * the user overrides; show() runs onLoad() once the list is there (at once when it already is),
 * cancel() drops a pending onLoad().
 */
public class AllocationInfoDialog implements AccountListener {
    private final String m_name;
    private boolean m_subscribed;
    private boolean m_pendingLoad;
    private boolean m_loadSubscription;

    public AllocationInfoDialog(String name) {
        m_name = name;
    }

    /** The accounts changed. */
    public void onAccountsChanged() {
        onDataChanged();
    }

    /** The accounts or the accounts under groups and models changed. */
    public void onDataChanged() {
        onUpdate();
    }

    /** The account data changed: the chooser of the user is built again. */
    public void onUpdate() {
    }

    /** The session's account list is there. */
    public boolean isPrimaryDataReady() {
        return !ConnectionController.getInstance().getAllocationDataHolder().getAllocations().isEmpty();
    }

    /** The accounts under each group and model of the list are loaded too. */
    public boolean isSecondaryDataReady() {
        List<Account> allocations = ConnectionController.getInstance().getAllocationDataHolder().getAllocations();
        if (allocations.isEmpty()) {
            return false;
        }
        for (Account account : allocations) {
            if (account.canFetchSubAccounts() && !account.subAccountsLoaded()) {
                return false;
            }
        }
        return true;
    }

    /** The account list is there: all allocations are received. */
    public void onLoad() {
        notifyAllAllocationsReceived();
    }

    /** All the session's accounts, groups and models are received. */
    public void notifyAllAllocationsReceived() {
    }

    public synchronized void subscribe() {
        m_loadSubscription = false;
        if (!m_subscribed) {
            m_subscribed = true;
            ConnectionController.getInstance().addAccountListener(this);
        }
    }

    public synchronized void unsubscribe() {
        m_loadSubscription = false;
        if (m_subscribed) {
            m_subscribed = false;
            ConnectionController.getInstance().removeAccountListener(this);
        }
    }

    public void start() {
        subscribe();
    }

    public void stop() {
        unsubscribe();
    }

    public void register() {
        subscribe();
    }

    public void unregister() {
        unsubscribe();
    }

    public void show() {
        synchronized (this) {
            m_pendingLoad = true;
            if (!m_subscribed) {
                subscribe();
                m_loadSubscription = true;
            }
        }
        checkLoaded();
    }

    public void cancel() {
        synchronized (this) {
            m_pendingLoad = false;
            if (m_loadSubscription) {
                unsubscribe();
            }
        }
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
