/*
 * Checks Alert's validity rules and the equivalence that AlertUtils reports between an alert and
 * its copy.
 */
package app.alerts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.alerts2.AlertUtils;

public class AlertTest {

    /**
     * Builds a condition with type, symbol, operator and value all set, which is enough for a
     * named alert to be valid.
     */
    private static Alert.AlertCondition price(String value) {
        Alert.AlertCondition condition = new Alert.AlertCondition();
        condition.setType(PnlType.ACCOUNT.getId());
        condition.setSymbol("IBM");
        condition.setOperator(">=");
        condition.setValue(value);
        return condition;
    }

    @Test
    public void alertNeedsANameAndCompleteConditions() {
        Alert alert = new Alert();
        alert.getConditions().add(price("150"));
        // Conditions alone don't make the alert valid; it fails until it has a name.
        assertFalse(alert.isValid());
        alert.setName("IBM above 150");
        assertTrue(alert.isValid());
        // An empty condition makes the whole named alert invalid again.
        alert.getConditions().add(new Alert.AlertCondition());
        assertFalse(alert.isValid());
    }

    @Test
    public void copyIsEquivalentWhateverTheOrderOfConditionsAndChangesApart() {
        Alert alert = new Alert();
        alert.setSymbol("IBM");
        alert.getConditions().add(price("150"));
        alert.getConditions().add(price("120"));
        Alert copy = alert.copy();
        // Moves the first condition to the end, so the equivalence check must ignore condition
        // order.
        copy.getConditions().add(copy.getConditions().remove(0));
        assertTrue(AlertUtils.isAlertEquivalent(alert, copy));
        copy.getConditions().get(0).setValue("99");
        assertFalse(AlertUtils.isAlertEquivalent(alert, copy));
        assertTrue(AlertStates.isClosed("Triggered"));
    }
}
