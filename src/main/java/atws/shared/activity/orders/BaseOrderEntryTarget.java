/*
 * Empty abstract base class; subclasses supply every member.
 */
package atws.shared.activity.orders;

public abstract class BaseOrderEntryTarget {
}
