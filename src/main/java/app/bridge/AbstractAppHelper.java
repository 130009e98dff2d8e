/*
 * Declares an empty abstract base class with no members.
 */
package app.bridge;

public abstract class AbstractAppHelper {
}
