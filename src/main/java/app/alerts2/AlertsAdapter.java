/*
 * Binds an AlertsTableModel to list rows: the constructor gives ModelTableAdapter the model, the
 * alertRow layout and a new ConditionTable, and getAlertsModel casts the stored model back.
 */
package app.alerts2;

import atws.activity.base.ActivityHost;
import atws.shared.ui.table.ModelTableAdapter;
import atws.shared.ui.table.TableDataModel;

import resources.LayoutIds;

public class AlertsAdapter extends ModelTableAdapter {

    public AlertsAdapter(final ActivityHost baseActivity, AlertsTableModel m) {
        super(baseActivity, m, LayoutIds.alertRow, new ConditionTable());
    }

    @Override
    public TableDataModel createModel(ModelTableAdapter adapter) {
        return new AlertsTableModel(this);
    }
    public AlertsTableModel getAlertsModel() {
        return (AlertsTableModel)getModel();
    }
}
