/*
 * Declares an empty abstract base class with no members or behaviour.
 */
package atws.shared.app;

public abstract class AppConfigBase {
}
