/*
 * Declares an empty abstract class that adds no fields or methods.
 */
package atws.activity.contractdetails4;

public abstract class ContractDetails4BaseN {
}
