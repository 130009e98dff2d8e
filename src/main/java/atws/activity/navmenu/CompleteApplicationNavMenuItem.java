/*
 * Nav menu entry of type COMPLETE_APPLICATION that is always a leaf: it has no children and a
 * child count of zero.
 */
package atws.activity.navmenu;

import java.util.ArrayList;
import java.util.List;

public final class CompleteApplicationNavMenuItem implements NavMenuItem {

    @Override
    public NavMenuItem.Type getType() {
        return type;
    }

    @Override
    public List getChildren() {
        // Builds a new empty list on each call rather than sharing one instance.
        return new ArrayList();
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    public final NavMenuItem.Type type;

    public CompleteApplicationNavMenuItem() {
        this.type = NavMenuItem.Type.COMPLETE_APPLICATION;
    }

}
