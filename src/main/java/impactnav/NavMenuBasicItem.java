package impactnav;

import atws.activity.navmenu.ExpandableMenuItemBase;
import atws.activity.navmenu.NavMenuItem;
import atws.activity.navmenu.NavMenuItemDescriptor;

/** A plain row of the impact navigation menu: the icon, caption and subtitle of its descriptor. */
public class NavMenuBasicItem extends ExpandableMenuItemBase {

    public NavMenuBasicItem(NavMenuItemDescriptor descriptor, NavMenuItem.Type type) {
        super(type, descriptor);
    }
}
