/*
 * Marker interface with no methods; implementing it only tags a type.
 */
package atws.shared.activity.orders;

public interface OrderEntryMarker {

}
