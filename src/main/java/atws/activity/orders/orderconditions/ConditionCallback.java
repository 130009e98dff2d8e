/*
 * Callbacks for condition editing: reset, apply, removal of a cell by reference, and change of a
 * cell.
 */
package atws.activity.orders.orderconditions;

public interface ConditionCallback {
    void onReset();
    void onApply();
    void onConditionRemoved(ConditionCellRef ref);
    void onConditionChanged(ConditionCellItem cell);
}
