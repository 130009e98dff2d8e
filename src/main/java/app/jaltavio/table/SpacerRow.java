/*
 * Empty special row with no order, used as a spacer in the orders table.
 */
package app.jaltavio.table;

public class SpacerRow extends OrderRow {

    public SpacerRow() {
        super(null, null);
    }

    @Override
    public boolean isSpecialRow() {
        return true;
    }
}
