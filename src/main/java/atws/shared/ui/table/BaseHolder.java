/*
 * Empty abstract root for table holder types; it declares no members at all.
 */
package atws.shared.ui.table;

public abstract class BaseHolder  {
}
