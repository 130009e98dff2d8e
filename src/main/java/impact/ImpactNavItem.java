package impact;

import atws.activity.navmenu.NavMenuItem;
import atws.activity.navmenu.NavMenuItemDescriptor;

import impactnav.NavMenuBasicItem;

/** A row of the impact build's navigation menu: a plain entry unless a type is given. */
public class ImpactNavItem extends NavMenuBasicItem {

    public ImpactNavItem(NavMenuItemDescriptor data) {
        this(data, NavMenuItem.Type.BASIC_IMPACT);
    }

    public ImpactNavItem(NavMenuItemDescriptor data, NavMenuItem.Type type) {
        super(data, type);
    }

    /** What the row opens. */
    public NavMenuItemDescriptor getImpactData() {
        return getDescriptor();
    }
}
