/*
 * Shows the user's alerts as a table on an Android screen and hands most behaviour to an
 * AlertsController. The controller is created in onViewCreatedGuarded, so the lifecycle, adapter
 * and list-id methods check it for null before using it. Pausing and resuming stop and restart its
 * updates. Table data comes from an AlertsSubscription whose AlertsTableModel arrives as the first
 * creation parameter, and getModel reads that model back through locateSubscription. Activate,
 * deactivate and delete each find the selected list position in the adapter's active rows and pass
 * that row's order id to the controller.
 */
package atws.activity.alerts;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.ActivityHost;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.ConfigMenuCallback;
import atws.shared.ui.table.ModelTableAdapter;
import atws.ui.table.TableListFragment;

import core.FileSinkImpl;

import app.orders.AlertRow;

import java.util.ArrayList;
import java.util.List;

import app.alerts2.ConditionsViewProvider;
import app.alerts2.OrderSubscription;
import app.alerts2.AlertsController;
import app.alerts2.AlertsTableModel;

import utils.Logger2;

import atws.shared.subscription.AlertsSubscription;

import app.resources2.ResourceStrings;

public class AlertsListFragment extends TableListFragment<AlertsSubscription> implements ConditionsViewProvider, RootContainerActivity.RootFragment {

    /**
     * Null until onViewCreatedGuarded runs, then shared by every callback and lambda below.
     */
    private AlertsController m_logic;

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alerts, container, false);
    }

    @Override
    public boolean supportsWideScreen() {
        return false;
    }

    @Override
    public void onPauseGuarded() {
        // The controller exists only once the view has been created, so a pause before that skips
        // stopping updates.
        if (m_logic != null) {
            m_logic.stopUpdates();
        }
        super.onPauseGuarded();
    }

    @Override
    public void onResumeGuarded() {
        if (m_logic != null) {
            m_logic.startUpdates();
        }
        super.onResumeGuarded();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // A fresh controller is built each time the view is created, replacing any earlier one.
        m_logic = new AlertsController(this);
        view.findViewById(R.id.addFAB).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the controller at click time, so the listener uses whatever
                        // controller the fragment holds when tapped.
                        getLogic(AlertsListFragment.this).showAlertNames();
                    }
                }
        );
        m_logic.setupView(view);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Nothing to do here; the controller is created in onViewCreatedGuarded
    }

    /**
     * Returns null if called before the fragment's view has been created.
     */
    public static AlertsController getLogic(AlertsListFragment listFragment) {
        return listFragment.m_logic;
    }

    @Override
    public AlertsSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // params[0] must be an AlertsTableModel: another type throws ClassCastException, and an
        // empty params array throws ArrayIndexOutOfBoundsException.
        return new AlertsSubscription((AlertsTableModel) params[0], key);
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Only dialog 82 backed by a ConfigMenuCallback is filled here; returning false for
        // anything else tells the caller this fragment did not prepare it.
        if (id == 82 && dialog instanceof ConfigMenuCallback) {
            int pos = getList().getSelectedItemPosition();
            // With no selection the position is negative, so no row is looked up and every item
            // below ends up disabled.
            AlertRow sub = (pos >= 0) ? (AlertRow) m_logic.getTableAdapter().getActiveRows().get(pos) : null;
            final FileSinkImpl sink = (sub != null) ? sub.getAlert() : null;
            // Items are enabled only for a real, non-auxiliary row whose alert exists and is not
            // restricted. Example: an active alert gives Activate false, Deactivate true, Delete
            // true.
            boolean active = ((sub != null) && !sub.isAuxiliary() && (sink != null) && !AlertsController.isRestricted(sink));
            ArrayList<Pair<String, Boolean>> list = new ArrayList<>();
            // Because of short-circuiting, sink.isActive() runs only when active is true, which
            // already guarantees sink is non-null.
            list.add(new Pair<>(ResourceStrings.getString(R.string.ACTIVATE), active && !sink.isActive()));
            list.add(new Pair<>(ResourceStrings.getString(R.string.DEACTIVATE), active && sink.isActive()));
            list.add(new Pair<>(ResourceStrings.getString(R.string.DELETE), active));

            ConfigMenuCallback cb = (ConfigMenuCallback) dialog;
            cb.onConfigItemsReceived(list);
            return true;
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        m_logic.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The controller gets the first chance; if it declines or does not exist yet, the base
        // class handles the item.
        boolean ret = m_logic != null && m_logic.onContextItemSelected(item);
        if (!ret) {
            return super.onContextItemSelected(item);
        } else {
            return ret;
        }
    }

    @Override
    public ModelTableAdapter adapter() {
        // Null before the view exists, so callers must allow for having no adapter.
        return (m_logic != null) ? m_logic.getTableAdapter() : null;
    }

    @Override
    public AlertsTableModel getModel() {
        AlertsSubscription sub = locateSubscription();
        return (sub != null) ? sub.getAlertsModel() : null;
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.ALERTS);
    }

    @Override
    public int listId() {
        // -1 means there is no list id yet because the controller has not been created.
        return (m_logic != null) ? m_logic.getListViewId() : -1;
    }

    @Override
    public OrderSubscription subscription(AlertsTableModel model) {
        // Returns the existing subscription for this model if there is one; otherwise a new one is
        // created.
        return getOrCreateSubscription(model);
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> list = new ArrayList<>();
        // The method reference binds m_logic when this list is built, so it throws
        // NullPointerException if the controller does not exist yet.
        list.add(new PageConfigContext(ResourceStrings.getString(R.string.CREATE_ALERT), PageConfigContext.PageConfigType.ACTION, m_logic::showAlertNames, null, "CreateAlert"));
        // Shared by Deactivate and Activate: it always flips the selected alert's current state.
        // An active alert calls updateAlertState(id, false); an inactive one passes true.
        Runnable updateAlertState = () -> {
            int pos = getList().getSelectedItemPosition();
            AlertRow selectedSubscription = (pos >= 0) ? (AlertRow) m_logic.getTableAdapter().getActiveRows().get(pos) : null;
            if (null != selectedSubscription) {
                FileSinkImpl sink = selectedSubscription.getAlert();
                m_logic.updateAlertState(selectedSubscription.getOrderId(), !sink.isActive());
            } else {
                Logger2.log("Failed to activate/deactivate alert since to found alert for position=" + pos);
            }
        };
        // Both entries run the same toggle; the last argument is the item's identifier string.
        list.add(new PageConfigContext(ResourceStrings.getString(R.string.DEACTIVATE), PageConfigContext.PageConfigType.ACTION, updateAlertState, null, "Deactivate"));
        list.add(new PageConfigContext(ResourceStrings.getString(R.string.ACTIVATE), PageConfigContext.PageConfigType.ACTION, updateAlertState, null, "Activate"));
        // Passes the selected row's order id to the controller's deactivateAlert; with nothing
        // selected it only logs the position.
        Runnable deleteAlert = () -> {
            int pos = getList().getSelectedItemPosition();
            AlertRow selectedSubscription = (pos >= 0) ? (AlertRow) m_logic.getTableAdapter().getActiveRows().get(pos) : null;
            if (null != selectedSubscription) {
                m_logic.deactivateAlert(selectedSubscription.getOrderId());
            } else {
                Logger2.log("Failed to delete alert since to found alert for position=" + pos);
            }
        };
        list.add(new PageConfigContext(ResourceStrings.getString(R.string.DELETE), PageConfigContext.PageConfigType.ACTION, deleteAlert, null, "Delete"));
        return list;
    }

    @Override
    public ActivityHost fragment() {
        return this;
    }
}
