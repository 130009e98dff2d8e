/*
 * An abstract class with no fields or methods.
 */
package atws.shared.activity.orders;

public abstract class AbstractOrderStub {

}
