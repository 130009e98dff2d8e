package common;

/**
 * An expandable row's expander.
 */
public interface ExpandableItem {

    void release();

    String getId();

    String toDebugString();

    /** Whether this expander belongs to the item. */
    boolean matches(Object item);
}
