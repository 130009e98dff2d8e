/*
 * Drives the alerts list screen. setupView creates the adapter over the host's model, wires item
 * clicks and the context menu, and gets an OrderSubscription from the host. A click opens the
 * alert activity for the row's order id. Context menu items either change an alert's active state
 * or schedule its deletion, both through that subscription. setupView must run before any method
 * that uses adapter or subscription, because both stay null until then. startUpdates and
 * stopUpdates only reach the account chooser, which exists only for multi-account logins.
 */
package app.alerts2;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.alerts.AlertRecord;
import app.navigation.NavigationHub;
import app.orders.AlertRow;

import atws.activity.base.ActivityHost;
import atws.shared.ui.component.AccountChooser;
import atws.shared.ui.table.ModelTableAdapter;
import atws.shared.util.BaseUIUtil;

import resources.MenuIds;
import resources.ViewIds;

import utils.BaseDataRecord;
import utils.Logger2;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;

public class AlertsController {
    private final ConditionsViewProvider host;
    private AccountChooser tableComponent;

    private AlertsAdapter adapter;
    private OrderSubscription subscription;

    public AlertsController(ConditionsViewProvider host) {
        this.host = host;
    }

    /**
     * True only when the alert is non-null, is not marked modifiable (null counts as not
     * modifiable) and is marked restricted. For example, modifiable=null with restricted=true
     * gives true, while modifiable=true gives false whatever restricted holds.
     */
    public static boolean isRestricted(AlertRecord a) {
        return a != null && !(a.getModifiable() != null && a.getModifiable()) && (a.getRestricted() != null && a.getRestricted());
    }

    /**
     * Collects the names of non-auxiliary rows in the row collection's iteration order and hands
     * them to the alert activity under the AlertNames extra key.
     */
    public void showAlertNames() {
        AbstractCollection m = adapter.getAlertsModel().getRows();
        ArrayList<String> result = new ArrayList<>();
        for (AlertRow row : (AbstractCollection<AlertRow>) m) {
            if (!row.isAuxiliary()) {
                result.add(row.getName());
            }
        }
        Intent intent = new Intent(getActivityHost().getActivity(), NavigationHub.getLaunchIntents().getAlertActivityClass());
        intent.putStringArrayListExtra("atws.activity.alerts.AlertNames", result);
        getActivityHost().getFragment().startActivity(intent);
    }

    /**
     * Deletion is scheduled on the subscription's order details with false as the second argument;
     * subscription is assigned in setupView.
     */
    public void deactivateAlert(Long orderId) {
        subscription.getOrderDetails().scheduleDelete(orderId, false);
    }

    public int getListViewId() {
        return ViewIds.alertsList;
    }

    /**
     * The context menu calls this with true for the activate item and false for the deactivate
     * item.
     */
    public void updateAlertState(Long orderId, Boolean active) {
        subscription.onSubmit(orderId, active, false);
    }

    private ActivityHost getActivityHost() {
        return host.fragment();
    }

    public void setupView(View view) {
        // The account chooser is built and attached to the header container only for multi-account
        // logins; otherwise tableComponent stays null, which startUpdates and stopUpdates check.
        if (NavigationHub.getLoginIntents().isMultiAccount()) {
            tableComponent = AccountChooser.create(getActivityHost().getActivity());
            tableComponent.getAccountList().showAllocations(4L);
            tableComponent.getAccountList().updateAdapter();
            ViewGroup headerLayout = view.findViewById(ViewIds.accountChooserContainer);
            tableComponent.attachTo(headerLayout);
        }
        AlertsTableModel model = host.getModel();
        ListView list = host.getList();
        // The adapter wraps the host's model, and later steps read that model back through
        // adapter.getAlertsModel.
        adapter = new AlertsAdapter(getActivityHost(), model);
        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClickListener);
        // Registering the list makes long presses on it reach onCreateContextMenu and
        // onContextItemSelected below.
        getActivityHost().getFragment().registerForContextMenu(list);
        BaseUIUtil.attachEmptyView(view, list, adapter);
        final AlertsTableModel m = adapter.getAlertsModel();
        // The subscription is requested after the adapter exists and becomes the channel for the
        // activate, deactivate and delete actions.
        subscription = host.subscription(m);
    }

    public ModelTableAdapter getTableAdapter() {
        return adapter;
    }

    /**
     * Opens the alert activity with the row's order id as a Serializable extra; auxiliary rows
     * only log a warning because none are expected in this list.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            AlertRow dr = (AlertRow) adapter.getItem(position);
            if (dr.isAuxiliary()) { // should never happen
                Logger2.warning("Auxiliary (fake) row is clicked in Alerts list, but there should not be any auxiliary row.");
            } else {
                BaseDataRecord order = dr.getRecord();
                Intent intent = new Intent(getActivityHost().getActivity(), NavigationHub.getLaunchIntents().getAlertActivityClass());
                intent.putExtra("atws.act.order.orderId", (Serializable) order.getOrderId());
                getActivityHost().getFragment().startActivity(intent);
            }
        }
    };

    /**
     * Finds the row by the menu position among the active rows, then maps the item: activate or
     * deactivate call updateAlertState with true or false, and cancel schedules deletion. Any
     * other item returns false so that other handlers can take it.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        AlertRow dr = (AlertRow) adapter.getActiveRows().getRow(info.position);
        Long orderId = dr.getOrderId();
        if (item.getItemId() == ViewIds.activateItem || item.getItemId() == ViewIds.deactivateItem) {
            updateAlertState(orderId, item.getItemId() == ViewIds.activateItem);
            return true;
        } else if (item.getItemId() == ViewIds.cancelAlertItem) {
            deactivateAlert(orderId);
            return true;
        }
        return false;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        AlertRow dr = (AlertRow) adapter.getActiveRows().getRow(info.position);
        // Auxiliary rows get no menu. For unrestricted alerts, only the item that flips the
        // current state is shown, and only when getActive is not null.
        if (!dr.isAuxiliary()) {
            MenuInflater inflater = getActivityHost().getActivity().getMenuInflater();
            inflater.inflate(MenuIds.alertContextMenu, menu);
            AlertRecord alert = dr.getAlert();
            if (!isRestricted(alert) && alert.getActive() != null) {
                menu.findItem(alert.getActive() ? ViewIds.deactivateItem : ViewIds.activateItem).setVisible(true);
            }
        }
    }

    /**
     * Both update methods do nothing when no account chooser was created.
     */
    public void startUpdates() {
        if (tableComponent != null)
            tableComponent.startUpdates();
    }

    public void stopUpdates() {
        if (tableComponent != null)
            tableComponent.stopUpdates();
    }
}
