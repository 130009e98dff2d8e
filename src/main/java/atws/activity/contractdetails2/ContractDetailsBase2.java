/*
 * Empty abstract base type for contract details classes; it declares no members.
 */
package atws.activity.contractdetails2;

public abstract class ContractDetailsBase2
{
}
