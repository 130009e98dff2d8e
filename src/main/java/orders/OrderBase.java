/*
 * Declares an empty abstract base type with no fields or methods.
 */
package orders;

public abstract class OrderBase {
}
