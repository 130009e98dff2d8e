/*
 * Declares an abstract base type with no fields or methods.
 */
package atws.shared.persistent;

public abstract class EmptyStorageBase {
}
