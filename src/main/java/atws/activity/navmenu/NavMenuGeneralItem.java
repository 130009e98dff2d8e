package atws.activity.navmenu;

import java.util.List;

/**
 * A navigation menu row that shows a descriptor, or a list of descriptors (the items of an expanded
 * section, the action buttons of a top row).
 */
public interface NavMenuGeneralItem extends NavMenuItem {

    NavMenuItemDescriptor getDescriptor();

    List<NavMenuItemDescriptor> getItems();

    /**
     * The action buttons of the row: its items.
     */
    default List<NavMenuItemDescriptor> getActions() {
        return getItems();
    }
}
