package atws.shared.account;

import java.io.Serializable;

/**
 * One partition of the account data that the partition sheet lists and selects; it travels in the sheet's arguments.
 */
public class PartitionDataHolder implements Serializable {
}
