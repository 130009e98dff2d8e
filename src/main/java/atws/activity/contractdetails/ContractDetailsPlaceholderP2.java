package atws.activity.contractdetails;

/**
 * An empty abstract class declaring no fields, constructors or methods.
 */
public abstract class ContractDetailsPlaceholderP2 {
}
