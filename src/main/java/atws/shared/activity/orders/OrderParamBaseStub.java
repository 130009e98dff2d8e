/*
 * Empty abstract type parameterised by an OrderParamBase subtype, with no members.
 */
package atws.shared.activity.orders;

public abstract class OrderParamBaseStub<T extends OrderParamBase> {
}
