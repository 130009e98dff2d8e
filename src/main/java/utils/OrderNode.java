/*
 * The node contract the order comparator relies on: id, parent, expansion, ancestor chain, level
 * and sort value.
 */
package utils;

public interface OrderNode {

    void setChildIds(Long[] childIds);

    Long orderId();

    Long getParentId();

    void setLevel(int level);

    boolean isExpanded();

    Long[] getChildIds();

    Long getSortValue();

}
