package alertedit;

import app.alerts2.ConditionCallbacks;

/**
 * The subscription of the alert editor screen (AlertEditActivity): the alert's conditions and its order, as
 * the editor's presenter works with them (ConditionCallbacks).
 */
public interface AlertSubscription extends ConditionCallbacks {
}
