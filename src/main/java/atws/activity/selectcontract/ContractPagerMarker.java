/*
 * Declares an empty abstract class with no members at all.
 */
package atws.activity.selectcontract;

public abstract class ContractPagerMarker {
}
