/*
 * Declares what the conditions screen offers the code driving it: subscription callbacks, the
 * launching intent, finishing, dialogs, condition selection by exchange, button checks, submission
 * notice and an update from an Alert.
 */
package app.alerts2;

import android.content.Intent;

import app.alerts.Alert;
import atws.shared.activity.orders.OrderEntryHost;

public interface OrderConditionsView extends OrderEntryHost {

    ConditionCallbacks getTheSubscription();

    Intent getIntent();

    void finish();

    void showConditionSelect(String exchange);

    void checkButtons();

    void alertSubmitted();

    void showDialog(int orderConfirmDialog);

    void updateFromAlertInfo(Alert alert);
}
