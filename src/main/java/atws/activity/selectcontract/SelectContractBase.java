/*
 * Abstract placeholder type with no members, fields or methods.
 */
package atws.activity.selectcontract;

public abstract class SelectContractBase {
}
