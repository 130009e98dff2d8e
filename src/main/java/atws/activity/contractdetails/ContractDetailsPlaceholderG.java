/*
 * Empty abstract class declaring no members and carrying no behavior.
 */
package atws.activity.contractdetails;

public abstract class ContractDetailsPlaceholderG {
}
