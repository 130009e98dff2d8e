/*
 * Empty abstract class with no fields, methods or constructors of its own.
 */
package atws.shared.util;

public abstract class ChartUtilsBase {
}
