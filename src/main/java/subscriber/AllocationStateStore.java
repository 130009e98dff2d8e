package subscriber;

/**
 * Marks a subscriber whose data depends on the allocation (account) chosen, so that it is asked
 * again when the choice changes.
 */
public interface AllocationStateStore {
}
