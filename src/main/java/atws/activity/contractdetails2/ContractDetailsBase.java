/*
 * Declares an empty abstract base type with no members or behaviour.
 */
package atws.activity.contractdetails2;

public abstract class ContractDetailsBase {
}
