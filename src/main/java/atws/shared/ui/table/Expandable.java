/*
 * Contract for items that report whether they can expand and whether they are expanded, and that
 * switch between the two states.
 */
package atws.shared.ui.table;

public interface Expandable {
    public boolean isExpanded();

    public boolean isExpandable();

    public void expand();

    public void collapse();
}
