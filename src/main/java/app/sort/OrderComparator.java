package app.sort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import model2.ArrayListBase;
import model2.ColumnModelBase;

import text.StringUtils;

import utils.ListUtils;
import utils.OrderNode;

public abstract class OrderComparator implements Comparator {

    public Hashtable orderIndex;
    public List orders = new ArrayList();

    /**
     * For every order in the index stores the chain of its ancestor ids, nearest parent first, and sets its level:
     * the number of ancestors, one less if the last ancestor of the chain is not in the index, at most 2.
     *
     * @param orderIndex orders keyed by their order id
     */
    public static void linkOrders(Hashtable orderIndex) {
        if (orderIndex == null) {
            return;
        }
        ArrayListBase allAncestors = new ArrayListBase(10);
        Enumeration enum1 = orderIndex.keys();
        while (enum1.hasMoreElements()) {
            OrderNode order = (OrderNode) orderIndex.get(enum1.nextElement());
            // Reset on every call so a root order keeps no level or chain from an earlier pass.
            order.setLevel(0);

            order.setChildIds(null);

            allAncestors.removeAllElements();
            Long parentId = order.getParentId();
            // Parent ids must not form a cycle, or this walk never ends. The first id missing from
            // the index is still added, and it ends the chain.
            while (parentId != null) {
                allAncestors.add(parentId);

                OrderNode parent = (OrderNode) orderIndex.get(parentId);
                parentId = parent != null ? parent.getParentId() : null;
            }
            if (allAncestors.size() > 0) {
                Long[] tmp = new Long[allAncestors.size()];
                allAncestors.toArray(tmp);
                order.setChildIds(tmp);
                int levelAndAncestors = tmp.length;

                // Example: C has parent B, B has parent A, and A's parent 7 is not indexed. The
                // chain is [B, A, 7], and 3 minus 1 for the missing 7 gives level 2. Four present
                // ancestors are still capped at 2.
                boolean xRecDirectParentIsMissing = orderIndex.get(tmp[levelAndAncestors - 1]) == null;
                if (xRecDirectParentIsMissing) {
                    levelAndAncestors--;
                }

                order.setLevel(Math.min(2, levelAndAncestors));
            }
        }
    }

    /**
     * Compares two orders taking their ancestor chains into account. Orders with the same parent are compared
     * by {@link #compareByTime(OrderNode, OrderNode)}.
     *
     * @param fooOne first order
     * @param fooTwo second order
     * @return a negative integer, zero, or a positive integer as fooOne is placed before, together with or after fooTwo
     */
    public int compareOrders(ColumnModelBase fooOne, ColumnModelBase fooTwo) {
        // Built once from orders. Calling setOrders alone does not rebuild it while orderIndex is
        // non-null.
        if (orderIndex == null) {
            buildIndex();
        }
        OrderNode one = (OrderNode) fooOne;
        OrderNode two = (OrderNode) fooTwo;

        if (StringUtils.isEqual(one.orderId(), two.orderId())) {
            return 0;
        }

        // Two roots both have a null parent and also land here.
        if (StringUtils.isEqual(one.getParentId(), two.getParentId())) {
            return compareByTime(one, two);
        }

        boolean inverse = false;
        if (one.isExpanded() ^ two.isExpanded()) {

            // after the swap 'one' has no ancestor chain and 'two' has one
            if (one.isExpanded()) {
                OrderNode tmp = one;
                one = two;
                two = tmp;
                inverse = true;
            }

            // An ancestor goes before its descendant; inverse undoes the swap above.
            if (ListUtils.indexOfElement(two.getChildIds(), one.orderId()) > -1) {
                return inverse ? 1 : -1;
            } else {
                OrderNode rootT = resolveRoot(two);
                // The root stands in its own order's argument slot, so the result needs no
                // inversion.
                return compareByTime(
                        one != fooOne ? rootT : (OrderNode) fooOne,
                        one != fooTwo ? rootT : (OrderNode) fooTwo);
            }
        } else if (one.isExpanded() && two.isExpanded()) {

            // find the first common ancestor and compare the orders just below it
            Long[] idsA = one.getChildIds();
            Long[] idsB = two.getChildIds();
            // Example: one has chain [5, 2, 1] and two has [2, 1]. Shared id 2 is found at
            // lesser[0] and bigger[1]. Stepping back gives node 5 for one and two itself, siblings
            // under 2, which are compared by time.
            Long[] bigger = idsA.length >= idsB.length ? idsA : idsB;
            Long[] lesser = bigger == idsA ? idsB : idsA;

            int l_index = -1;
            int b_index = -1;

            for (int i = 0; i < lesser.length; i++) {
                Long l = lesser[i];
                b_index = ListUtils.indexOfElement(bigger, l);
                if (b_index > -1) {
                    l_index = i;
                    break;
                }
            }

            if (l_index <= -1) {
                return compareByTime(resolveRoot(one), resolveRoot(two));
            }

            Long la = null, lb = null;
            b_index--;
            if (b_index > -1) {
                lb = bigger[b_index];
            } else if (bigger == idsA) {
                lb = one.orderId();
            } else {
                lb = two.orderId();
            }

            l_index--;
            if (l_index > -1) {
                la = lesser[l_index];
            } else if (lesser == idsA) {
                la = one.orderId();
            } else {
                la = two.orderId();
            }

            OrderNode a = (OrderNode) (one.getChildIds() == lesser ? orderIndex.get(la) : orderIndex.get(lb));
            OrderNode b = (OrderNode) (two.getChildIds() == lesser ? orderIndex.get(la) : orderIndex.get(lb));

            // The same node on both sides means one order lies on the other's chain. The longer
            // chain, the descendant, goes after.
            if (b != a) {
                return compareByTime(a, b);
            }

            if (idsA.length <= idsB.length) {
                inverse = true;
            }
            return inverse ? -1 : 1;
        }
        // Reached when neither order is expanded and their parents differ.
        return 0;
    }

    /**
     * Compares by sort value, larger values first; equal values are compared by order id the same way.
     */
    public int compareByTime(OrderNode one, OrderNode two) {

        long timeA = one.getSortValue() == null ? 0l : one.getSortValue();
        long timeB = two.getSortValue() == null ? 0l : two.getSortValue();

        if (timeA == timeB) {
            timeA = one.orderId();
            timeB = two.orderId();
        }

        // Example: sort values 200 and 100 give -1, so 200 goes first. A null value counts as 0.
        return timeA == timeB ? 0 : timeA < timeB ? 1 : -1;
    }

    public final OrderNode resolveRoot(OrderNode order) {

        OrderNode tmp = order;
        // topmost ancestor present in the index, or the order itself
        Long[] ancestors = tmp.getChildIds();
        if (ancestors == null) {
            return order;
        }
        // Scanned from the far end, so a missing last id is skipped and the topmost present
        // ancestor is used.
        for (int i = ancestors.length-1; i > -1; i--) {
            OrderNode o = (OrderNode) orderIndex.get(ancestors[i]);
            if (o != null) {
                order = o;
                break;
            }
        }
        return order;
    }

    @Override
    public int compare(Object fooOne, Object fooTwo) {
        return compareOrders((ColumnModelBase) fooOne, (ColumnModelBase) fooTwo);
    }

    public final void buildIndex() {
        orderIndex = new Hashtable(orders.size());
        for (int i = 0; i < orders.size(); i++) {
            OrderNode order = (OrderNode) orders.get(i);
            // A later order with the same id replaces an earlier one.
            orderIndex.put(order.orderId(), order);
        }
        linkOrders(orderIndex);
    }

    public void setOrders(List<ColumnModelBase> orders) {
        this.orders = orders;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return true;
    }
}
