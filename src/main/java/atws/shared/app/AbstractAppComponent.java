/*
 * Abstract base type with no members, so subclasses inherit nothing.
 */
package atws.shared.app;

public abstract class AbstractAppComponent {
}
