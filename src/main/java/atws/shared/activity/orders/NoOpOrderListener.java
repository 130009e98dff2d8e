/*
 * Empty final OrderEntryMarker implementation; it adds no members and cannot be subclassed.
 */
package atws.shared.activity.orders;

public final class NoOpOrderListener implements OrderEntryMarker{
}
