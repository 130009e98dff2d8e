/*
 * Interface with a single refresh method and no further contract.
 */
package atws.activity.base;

public interface Refreshable {
    void refresh();
}
