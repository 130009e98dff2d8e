package loader;

import allocation.SubAllocationKey;

import utils.DelimitedVector;

/**
 * The account screen as its subscription (AccountSubscription) drives it: the sub allocation
 * chosen and shown, the allocation configuration, and the start and end of its data.
 */
public interface ActionsLoader {

    SubAllocationKey getSelectedKey();

    SubAllocationKey getCurrentKey();

    void selectKey(SubAllocationKey key);

    DelimitedVector getAllocationConfig();

    void subscribe();

    void unsubscribe();
}
