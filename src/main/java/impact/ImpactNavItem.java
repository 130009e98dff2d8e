package impact;

import atws.activity.navmenu.ExpandableMenuItemBase;
import atws.activity.navmenu.NavMenuItem;
import atws.activity.navmenu.NavMenuItemDescriptor;

/** A row of the impact build's navigation menu: a plain entry unless a type is given. */
public class ImpactNavItem extends ExpandableMenuItemBase {

    public ImpactNavItem(NavMenuItemDescriptor data) {
        this(data, NavMenuItem.Type.BASIC_IMPACT);
    }

    public ImpactNavItem(NavMenuItemDescriptor data, NavMenuItem.Type type) {
        super(type, data);
    }

    /** What the row opens. */
    public NavMenuItemDescriptor getImpactData() {
        return getDescriptor();
    }
}
