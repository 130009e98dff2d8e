/*
 * Declares an empty abstract base type with no members at all.
 */
package atws.shared.activity.login;

public abstract class LoginBase {
}
