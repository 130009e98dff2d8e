/*
 * Table model for alert rows, built on LiveOrderBase. The constructor installs an AlertPresenter
 * bound to this model, createRow wraps each record in an AlertRow, and refreshAlerts asks that
 * presenter to refresh. Messages go to the price rules of the quote-source subscription when one
 * exists; otherwise they appear as a long Toast.
 */
package app.alerts2;

import android.widget.Toast;

import app.jaltavio.table.LiveOrderBase;
import app.navigation.NavigationHub;
import app.orders.AlertPresenter;
import app.orders.AlertRow;
import app.orders.BaseOrderRow;

import atws.shared.ui.table.BaseTableAdapter;

import app.resources2.ResourceStrings;

import model2.ColumnModelBase;

import orders.OrderRecord3;

import resources.StringIds;

import utils.BaseDataRecord;

public class AlertsTableModel extends LiveOrderBase {
    public AlertsTableModel(BaseTableAdapter adapter) {
        super();
        setPresenter(new AlertPresenter(this, this));
    }

    @Override
    public String getModelName() {
        return "AlertsTableModel";
    }

    @Override
    public String selectNext() {
        return ResourceStrings.getString(StringIds.alertsLabel);
    }

    @Override
    public BaseOrderRow createRow(final BaseDataRecord dr, ColumnModelBase b2r) {
        // The casts require dr to be an OrderRecord3 and b2r a BaseOrderRow; any other type throws
        // ClassCastException.
        return new AlertRow((OrderRecord3) dr, (BaseOrderRow) b2r);
    }

    public void refreshAlerts() {
        ((AlertPresenter) getPresenter()).refresh();
    }

    @Override
    public void showMessage(String msg) {
        // A null quote source selects the Toast path, which uses the portfolio intents' context.
        OrderSubscription subscription = NavigationHub.getReplayIntents().getQuoteSource();
        if (subscription != null) {
            subscription.getPriceRules().showMessage(msg);
        } else {
            Toast.makeText(NavigationHub.getPortfolioIntents().getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }
}
