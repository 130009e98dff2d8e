/*
 * Header row for a group in the orders table; it carries a title and a clarification callback
 * instead of an order.
 */
package app.jaltavio.table;

import app.theme.ClarificationUiLogic;
import atws.shared.ui.table.PositionColumn2;

public class GroupRow extends OrderRow implements PositionColumn2.PositionItem {

    public final String title;
    public final ClarificationUiLogic.ClarificationCallback clarificationCallback;

    public GroupRow(String title, ClarificationUiLogic.ClarificationCallback clarificationCallback) {
        // No order record and no parent row, so the inherited OrderRow getters that read the
        // record return null or empty text.
        super(null, null);
        this.title = title;
        this.clarificationCallback = clarificationCallback;
    }

    @Override
    public boolean isSpecialRow() {
        // Special rows are left unsorted by SortedOrdersModel and are disabled for clicks in
        // OrdersListAdapter.
        return true;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getClarificationKey() {
        return title;
    }

    @Override
    public ClarificationUiLogic.ClarificationCallback getClarificationCallback() {
        return clarificationCallback;
    }
}
