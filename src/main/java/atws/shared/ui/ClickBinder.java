/*
 * Abstract class with no members; it can be extended but not instantiated.
 */
package atws.shared.ui;

abstract public class ClickBinder {
}
