package atws.activity.navmenu;

import java.util.ArrayList;
import java.util.List;

import atws.shared.ui.ExpandableTreeAdapter;

/**
 * A row of the navigation menu: its type picks the holder, its descriptor (may be null) what the
 * row shows and opens. An expandable row has child rows; an expanded or top actions row lists
 * descriptors in its items.
 */
public class ExpandableMenuItemBase extends ExpandableTreeAdapter.BaseTreeNode implements NavMenuGeneralItem {

    private final NavMenuItem.Type m_type;

    private final NavMenuItemDescriptor m_descriptor;

    private final List<NavMenuItemDescriptor> m_items = new ArrayList<>();

    public ExpandableMenuItemBase(NavMenuItem.Type type, NavMenuItemDescriptor descriptor) {
        super(new ArrayList<>());
        m_type = type;
        m_descriptor = descriptor;
    }

    @Override
    public NavMenuItem.Type getType() {
        return m_type;
    }

    @Override
    public NavMenuItemDescriptor getDescriptor() {
        return m_descriptor;
    }

    @Override
    public List<NavMenuItemDescriptor> getItems() {
        return m_items;
    }

    /**
     * The descriptors listed by this row; the same list as getItems().
     */
    public List<NavMenuItemDescriptor> getDescriptors() {
        return getItems();
    }

    @Override
    public String toString() {
        return "NavMenuItem[" + m_type + (m_descriptor != null ? ", " + m_descriptor.getKey() : "") + "]";
    }
}
