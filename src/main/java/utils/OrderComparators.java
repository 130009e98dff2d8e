/*
 * Compares order nodes by their place in a parent tree. On first use, the comparator indexes its
 * list by order id, and assignLevels gives each node its ancestor chain (nearest parent first,
 * through setChildIds) and a depth capped at 2. compare reduces two nodes to a comparable pair:
 * the nodes themselves when they are siblings, their branches below the closest shared ancestor,
 * or their topmost present ancestors. It then orders that pair with compareBySortValue.
 */
package utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import text.StringUtils;

public abstract class OrderComparators {

    public static OrderSorter create(final List orders) {
        // The comparator keeps this list itself, not a copy.
        return new OrderComparator(orders);
    }

    public static class OrderComparator implements OrderSorter {

        public final List orders;
        /**
         * Null until rebuildIndex runs, either directly or on the first compare.
         */
        public Hashtable nodesById;

        public OrderComparator(List orders) {
            this.orders = orders;
        }

        public void rebuildIndex() {
            // Order ids must be non-null, because Hashtable rejects null keys. When ids are
            // duplicated, the later list entry wins.
            nodesById = new Hashtable(orders.size());
            for (int i = 0; i < orders.size(); i++) {
                OrderNode order = (OrderNode) orders.get(i);
                nodesById.put(order.orderId(), order);
            }
            assignLevels(nodesById);
        }

        public static void assignLevels(Hashtable neighbours) {
            // A null map is ignored. Every node's level and chain are reset first, so a node
            // without a parent ends at level 0 with a null chain.
            if (neighbours == null) {
                return;
            }
            DelimitedVector parents = new DelimitedVector(10);
            for (Enumeration numbers = neighbours.keys(); numbers.hasMoreElements();) {
                Long orderId = (Long) numbers.nextElement();
                OrderNode ok = (OrderNode) neighbours.get(orderId);
                ok.setLevel(0);
                ok.setChildIds(null);

                parents.removeAllElements();

                Long parentId = ok.getParentId();
                // Collects ancestor ids nearest first. The walk stops after the first id missing
                // from the map, so only a chain's last entry can be absent.
                while (parentId != null) {
                    parents.add(parentId);
                    OrderNode parentOrder = (OrderNode) neighbours.get(parentId);
                    parentId = parentOrder != null ? parentOrder.getParentId() : null;
                }
                // Depth is the chain length, minus one when its last id is absent, capped at 2.
                // With C under B under A, all present, C's chain is [B, A] and its level is 2,
                // while B's chain [A] gives 1. A node whose parent id is not in the list gets a
                // one-entry chain and level 0.
                if (parents.size() > 0) {
                    int ls = parents.size();
                    Long[] lo = new Long[ls];
                    parents.toArray(lo);
                    ok.setChildIds(lo);
                    // level is capped at 2
                    ok.setLevel(Math.min(2, neighbours.get(lo[ls - 1]) == null ? ls - 1 : ls));
                }
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            if (nodesById == null) {
                // The index is built lazily here. If the list changes afterwards, rebuildIndex
                // must be called.
                rebuildIndex();
            }
            OrderNode no1 = (OrderNode) o1;
            OrderNode no2 = (OrderNode) o2;

            if (StringUtils.areEqual(no1.orderId(), no2.orderId())) {
                return 0;
            } else if (StringUtils.areEqual(no1.getParentId(), no2.getParentId())) {
                return compareBySortValue(no1, no2);
            } else if (no1.isExpanded() ^ no2.isExpanded()) {
                // one is not expanded

                OrderNode exp = no1.isExpanded() ? no2 : no1;
                // exp holds the node that is not expanded and notexp holds the expanded one.
                OrderNode notexp = no1.isExpanded() ? no1 : no2;

                // When the non-expanded node is not in the expanded node's chain, the expanded
                // node is replaced by findNearestPresent's result and compared by sort value.
                if (ListUtils.indexOfElement(notexp.getChildIds(), exp.orderId()) <= -1) {
                    OrderNode nearest = findNearestPresent(notexp);
                    return compareBySortValue(
                            exp != no1 ? nearest : no1,
                            exp != no2 ? nearest : no2
                    );
                }
                // Here the non-expanded node is an ancestor of the expanded one, and the expanded
                // node sorts after it.
                return no1.isExpanded() ? 1 : -1;
            } else if (!no1.isExpanded() || !no2.isExpanded()) {
                // none expanded
                return 0;
            }

            // compare two expanded nodes
            Long[] no1Pla = no1.getChildIds() != null ? no1.getChildIds() : new Long[0];
            // A missing chain counts as empty, which always leads to the branch with no common
            // ancestor.
            Long[] no2Pla = no2.getChildIds() != null ? no2.getChildIds() : new Long[0];
            Long[] longest = (no1Pla.length >= no2Pla.length ? no1Pla : no2Pla);
            // With equal lengths, no1's chain is treated as longest and no2's as shortest.
            Long[] shortest = (longest == no1Pla ? no2Pla : no1Pla);

            int lppi = -1; // longest parent position index

            int spi = 0; // shortest parent position index
            // The first hit is the shared ancestor closest to the node with the shorter chain; spi
            // and lppi are its positions in the two chains.
            for (; spi < shortest.length; spi++) { // iterate over the shorter parent chain

                lppi = ListUtils.indexOfElement(longest, shortest[spi]);
                if (lppi > -1) {
                    break;
                }
            }
            if (spi == shortest.length) {
                spi = -1; // no common parent
            }
            if (spi > -1) { // at least one common parent found

                // find order id that goes after common parent
                Long spl = spi - 1 > -1 ? shortest[spi - 1] : (shortest == no1Pla ? no1.orderId() : no2.orderId());
                // spl and lpl are the ids one step below that ancestor on each side, or the node's
                // own id when the ancestor is its direct parent. Ids taken from a chain here are
                // never its last entry, so the index holds them.
                Long lpl = lppi - 1 > -1 ? longest[lppi - 1] : (longest == no1Pla ? no1.orderId() : no2.orderId());

                // find first order after common parent
                no1 = (OrderNode) (no1.getChildIds() == shortest ? nodesById.get(spl) : nodesById.get(lpl));
                // An identity check on the chain arrays decides which side each node maps to.
                no2 = (OrderNode) (no2.getChildIds() == shortest ? nodesById.get(spl) : nodesById.get(lpl));

                if (no1 == no2) {
                    // Comparing B under A with C under B maps both to B, so B, having the shorter
                    // chain, returns -1 and sorts first. For D under B and E under C, both under
                    // A, the result of comparing B and C decides.
                    return no1Pla.length <= no2Pla.length ? -1 : 1;  // shorter parent chain goes first
                }
                return compareBySortValue(no1, no2);
            } else {
                // Branches with no shared ancestor are compared through each node's topmost
                // present ancestor.
                return compareBySortValue(
                        findNearestPresent(no1),
                        findNearestPresent(no2)
                );
            }
        }

        /**
         * Scans from the far end of the chain, so it returns the present ancestor highest up, not
         * the direct parent. With no chain, or no present entry, it returns the node itself.
         */
        public final OrderNode findNearestPresent(OrderNode node) {
            OrderNode result = node;
            Long[] pla = node.getChildIds();
            if (pla != null) {
                // find nearest present order among parent orders
                for (int c = pla.length - 1; c > -1; c--) {
                    OrderNode o = (OrderNode) nodesById.get(pla[c]);
                    if (o != null) {
                        result = o;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * A null sort value counts as 0, and ties fall back to order id, which must be non-null.
         * Larger values come first: 5 against 3 returns -1.
         */
        public int compareBySortValue(OrderNode no1, OrderNode no2) {
            long v1 = no1.getSortValue() == null ? 0L : no1.getSortValue().longValue();
            long v2 = no2.getSortValue() == null ? 0L : no2.getSortValue().longValue();
            if (v1 == v2) {
                v1 = no1.orderId().longValue();
                v2 = no2.orderId().longValue();
            }
            return v1 == v2 ? 0 : (v1 < v2 ? 1 : -1);
        }

    }

}
