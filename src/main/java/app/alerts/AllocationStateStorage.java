/*
 * Reads the record into an alert once, when the object is built, and gives that alert's conditions
 * as one line of text by joining their descriptions with "; ".
 */
package app.alerts;

import alerts.AlertModel;

import messages.BaseRequest;

/**
 * An alert of the alerts subscription, read from its record.
 */
public class AllocationStateStorage implements AlertModel {

    public final Alert alert;

    public AllocationStateStorage(BaseRequest record) {
        alert = AlertFields.read(record);
    }

    @Override
    public String conditionText() {
        StringBuilder text = new StringBuilder();
        if (alert.getConditions() != null) {
            for (Object condition : alert.getConditions()) {
                // The separator goes only between entries, so two conditions give "A; B", and a
                // null or empty condition list gives "".
                if (text.length() > 0) {
                    text.append("; ");
                }
                text.append(Alert.describeCondition((Alert.AlertCondition) condition));
            }
        }
        return text.toString();
    }
}
