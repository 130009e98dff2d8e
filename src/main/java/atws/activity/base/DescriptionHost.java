/*
 * Interface extending ConditionsCallbacks with one accessor returning a RootActivity description.
 */
package atws.activity.base;

import app.root.RootActivity;

public interface DescriptionHost extends ConditionsCallbacks {
    RootActivity description();
}
