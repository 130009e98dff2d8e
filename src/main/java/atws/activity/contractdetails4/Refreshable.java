/*
 * Contract for objects that can be told to refresh.
 */
package atws.activity.contractdetails4;

public interface Refreshable {
    void refresh();
}
