package app.orders;

import model2.ColumnModelBase;
import utils.BaseDataRecord;

/**
 * Marks the owner of an orders list: the table model that shows the orders of a list presenter.
 * It makes the row of each order and shows the list's messages.
 */
public interface OrderIdentity {

    /** The row that shows the order record, under the parent row (null for a top-level order). */
    BaseOrderRow createRow(BaseDataRecord record, ColumnModelBase parentRow);

    /** A message about the list (e.g. a failed request); by default it goes to the log. */
    default void showMessage(String message) {
        utils.Logger2.warning("orders list: " + message);
    }
}
