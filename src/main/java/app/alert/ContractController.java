package app.alert;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import app.alerts.Alert;
import app.resources2.ResourceStrings;

import java.util.ArrayList;
import java.util.List;

import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;
import utils.DelimitedVector;

/**
 * The contracts of an alert on its screen: a row per condition of the alert (its contract and
 * bound), and an ADD button that opens the contract picker; a long click on a row drops that
 * condition. The rows live in the screen's scroll view while it is started; applyContract writes
 * the kept conditions back into an alert.
 */
public class ContractController {

    public final AlertContext host;
    public final ViewGroup list;
    public final List<Alert.AlertCondition> conditions = new ArrayList<Alert.AlertCondition>();
    public AlertDelegate delegate;
    public boolean loaded;
    public boolean started;

    public ContractController(AlertContext host) {
        this.host = host;
        list = (ViewGroup) ((ScrollView) host.findViewById(ViewIds.alert_scroll)).getChildAt(0);
    }

    /** Keeps the alert's conditions and shows them; a null alert shows none. */
    public void updateContract(Alert alert) {
        conditions.clear();
        if (alert != null && alert.getConditions() != null) {
            conditions.addAll(alert.getConditions());
        }
        loaded = alert != null;
        render();
    }

    /** Every condition names its contract. */
    public boolean isValid() {
        for (Alert.AlertCondition condition : conditions) {
            if (StringUtils.isEmpty(condition.getContract()) && StringUtils.isEmpty(condition.getContractName())) {
                return false;
            }
        }
        return true;
    }

    /** Forgets the shown conditions: a picked contract changed the alert, the next update shows it. */
    public void cancelSubscriptions() {
        conditions.clear();
        loaded = false;
        render();
    }

    /** Writes the kept conditions into the alert, once they were loaded from one. */
    public void applyContract(Alert alert, boolean save) {
        if (alert != null && loaded) {
            alert.setConditions(new DelimitedVector<Alert.AlertCondition>(conditions.toArray(new Alert.AlertCondition[0])));
        }
    }

    public void start() {
        started = true;
        render();
    }

    public void stop() {
        started = false;
        list.removeAllViews();
    }

    /** The screen shows: its delegate's alert is the source, its rows are built. */
    public void bind(AlertDelegate delegate) {
        this.delegate = delegate;
        started = true;
        render();
    }

    /** Before the state is saved: conditions not loaded yet are taken from the delegate's alert. */
    public void prepareSave(AlertDelegate delegate) {
        if (!loaded && delegate != null) {
            updateContract(delegate.getCurrentAlert());
        }
    }

    public void render() {
        list.removeAllViews();
        if (!started || host.getActivity() == null) {
            return;
        }
        for (final Alert.AlertCondition condition : conditions) {
            TextView row = new TextView(host.getActivity());
            row.setText(Alert.describeCondition(condition));
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    conditions.remove(condition);
                    render();
                    return true;
                }
            });
            list.addView(row);
        }
        Button add = new Button(host.getActivity());
        add.setText(ResourceStrings.getString(StringIds.ADD));
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.addContract();
            }
        });
        list.addView(add);
    }
}
