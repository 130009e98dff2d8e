package app.orders;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import atws.shared.orders.OrderStatus;
import control.ConnectionController;
import model2.ColumnModelBase;
import model2.ListViewModel;
import orders.JaltaVioSubscription;
import orders.OrderRecord3;
import utils.BaseDataRecord;
import utils.ValueComparator;

/**
 * The logic behind a list of live orders: it owns the list's view model, starts and stops the
 * order subscription with the screen, and answers the questions of the table about its rows.
 */
public abstract class OrderListBase {

    private final ListViewModel m_viewModel;
    private final OrderIdentity m_identity;
    private final boolean m_autoUpdateParentOrder;
    private final Handler m_uiHandler = new Handler(Looper.getMainLooper());
    private boolean m_running;

    public OrderListBase(ListViewModel model, OrderIdentity identity, boolean autoUpdateParentOrder) {
        m_viewModel = model;
        m_identity = identity;
        m_autoUpdateParentOrder = autoUpdateParentOrder;
    }

    public ListViewModel getViewModel() {
        return m_viewModel;
    }

    /** The owner of the list, which makes the row of each order. */
    public OrderIdentity getIdentity() {
        return m_identity;
    }

    /** Whether a change of a child order refreshes the texts of its parent order. */
    public boolean isAutoUpdateParentOrder() {
        return m_autoUpdateParentOrder;
    }

    public ConnectionController getController() {
        return ConnectionController.getInstance();
    }

    /** The order of the rows; null keeps the order in which the orders arrive. */
    public abstract ValueComparator getComparator(List list);

    public abstract JaltaVioSubscription getOrdersSubscription();

    /** How many rows show the order of the given key. */
    public abstract int countFor(Object key);

    public abstract boolean isFilteredOut(BaseDataRecord record, ColumnModelBase row);

    public abstract boolean isRefreshEnabled();

    public void subscribe() {
        onStart();
    }

    public void unsubscribe() {
        onStop();
    }

    public void onStart() {
        m_running = true;
    }

    public void onStop() {
        m_running = false;
    }

    /** Runs the task on the UI thread once the list runs; a task for a stopped list is dropped. */
    public void runWhenReady(final Runnable task) {
        m_uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (m_running) {
                    task.run();
                }
            }
        });
    }

    /** The subscription that stores the orders of the list. */
    public JaltaVioSubscription getStorage() {
        return getOrdersSubscription();
    }

    /** Whether at least one order of the list can still be cancelled. */
    public boolean hasCancellableOrders() {
        JaltaVioSubscription subscription = getOrdersSubscription();
        Map orders = subscription != null ? subscription.getOrders() : null;
        if (orders != null) {
            for (Object order : orders.values()) {
                if (order instanceof OrderRecord3 && OrderStatus.cancellationAllowed(((OrderRecord3) order).getStatus())) {
                    return true;
                }
            }
        }
        return false;
    }
}
