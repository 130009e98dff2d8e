/*
 * Declares an abstract class with no fields, constructors or methods.
 */
package atws.activity.contractdetails4.config;

public abstract class ConfigStub21 {
}
