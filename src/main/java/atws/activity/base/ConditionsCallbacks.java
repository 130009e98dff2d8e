package atws.activity.base;

import app.root.RootActivity;

/**
 * A screen that describes itself as the root to come back to.
 */
public interface ConditionsCallbacks {

    RootActivity description();
}
