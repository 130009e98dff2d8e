/*
 * Callback that receives a count of pips.
 */
package atws.shared.ui.table;

public interface PipListener {
    void pips(int pips);
}
