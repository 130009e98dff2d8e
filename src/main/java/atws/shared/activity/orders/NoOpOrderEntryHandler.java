/*
 * Final OrderEntryMarker implementation without members; it carries no state or behavior.
 */
package atws.shared.activity.orders;

public final class NoOpOrderEntryHandler implements OrderEntryMarker {
}
