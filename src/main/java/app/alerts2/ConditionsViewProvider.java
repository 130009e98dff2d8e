/*
 * Supplies the list view, the host (the atws.activity.base type, not this package's ActivityHost),
 * the table model, and a subscription built from a model.
 */
package app.alerts2;

import android.widget.ListView;

import atws.activity.base.ActivityHost;

public interface ConditionsViewProvider {
    ListView getList();
    ActivityHost fragment();

    AlertsTableModel getModel();
    OrderSubscription subscription(AlertsTableModel model);
}
