package atws.activity.contractdetails;

/**
 * Marks an activity that shows the details of one contract.
 */
public interface ContractDetailsScreen {
}
