/*
 * Declares an empty abstract base type with no members or behavior.
 */
package atws.shared.fyi;

public abstract class FyiExtensionBase {
}
