/*
 * Declares an empty abstract base type with no fields or methods of its own.
 */
package control;

public abstract class AbstractCallback {
}
