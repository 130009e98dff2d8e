/*
 * A contract list entry that carries only a selected flag. It holds no value, has no children and
 * always reports view type 5.
 */
package app.impact.contract;

import contractlist.ContractListItem;

public final class SelectableItem implements ContractListItem {
    public final boolean selected;

    public SelectableItem(boolean selected) {
        this.selected = selected;
    }

    @Override
    public Void getValue() {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getViewType() {
        return 5;
    }

    public final boolean isSelected() {
        return this.selected;
    }
}
