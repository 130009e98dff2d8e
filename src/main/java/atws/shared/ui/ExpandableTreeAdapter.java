/*
 * Shows a tree as a flat list in m_items, where a selected position is an expanded node and its
 * visible descendants follow it directly. Selecting rows inserts their children, and deselecting
 * removes their whole visible subtree, which countDescendants sizes from the positions that are
 * still expanded. setItems builds the list for a given set of expanded positions through
 * flattenItems. It then syncs the selection while m_notificationsSuspended keeps
 * onSelectionChanged from acting.
 */
package atws.shared.ui;

import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ExpandableTreeAdapter extends BindableAdapter {

    public interface TreeNode {
        List getChildren();
        int getChildCount();
    }

    public static abstract class BaseTreeNode implements TreeNode {

        public final List m_children;

        public BaseTreeNode() {
            this(null);
        }

        public BaseTreeNode(List children) {
            m_children = children;
        }
        @Override
        public List getChildren() {
            return m_children;
        }
        @Override
        public int getChildCount() {
            return m_children == null ? 0 : m_children.size();
        }
    }

    /**
     * This list is empty and immutable until setItems stores a new ArrayList, which the expand,
     * collapse and remove methods then edit in place.
     */
    public List m_items = Collections.EMPTY_LIST;

    public boolean m_notificationsSuspended;

    public ExpandableTreeAdapter() {
        super(0, Integer.MAX_VALUE);
    }

    public ExpandableTreeAdapter(boolean multiSelect) {
        super(0, Integer.MAX_VALUE, multiSelect);
    }

    /**
     * Returns the position of the given item.
     */
    @Override
    public int getPosition(Object item) {
        return indexOfNode((TreeNode) item);
    }

    @Override
    public TreeNode getItem(int position) {
        return (TreeNode) m_items.get(position);
    }

    public int indexOfNode(TreeNode node) {
        return m_items.indexOf(node);
    }

    @Override
    public void onSelectionChanged(int[] selected, int[] deselected) {
        if (!m_notificationsSuspended) {
            // Both arrays are sorted and walked from the highest position down, merging expands
            // and collapses. Each change then only shifts rows below the position being handled,
            // so the positions still waiting stay valid. For selected [2, 7] and deselected [4],
            // the order is: expand 7, collapse 4, then expand 2.
            int i = selected != null ? selected.length - 1 : -1;
            int j = deselected != null ? deselected.length - 1 : -1;

            if (selected != null) {
                Arrays.sort(selected);
            }
            if (deselected != null) {
                Arrays.sort(deselected);
            }

            while (i >= 0 && j >= 0) {
                final int e = selected[i];
                final int c = deselected[j];
                if (e > c) {
                    i--;
                    expandNode(e);
                } else {
                    j--;
                    collapseNode(c, getSelectedKeyArray());
                }
            }
            expandNodes(selected, i);
            collapseNodes(deselected, j);
        }
    }

    @Override
    public int getItemCount() {
        return m_items.size();
    }

    public void removeItem(int position) {
        if (isSelected(position)) {
            selectPositions(position); // synchronize selected keys
        }
        m_items.remove(position);
        notifyItemRemoved(position);
    }

    public final void collapseNode(int position, int selectedKeys[]) {
        final int childCount = getItem(position).getChildCount();
        int count = childCount;
        if (selectedKeys != null) {
            // selectedKeys must be sorted ascending for the binary search. index becomes the first
            // key greater than position, which is where any expanded descendant would be. Without
            // keys, only the direct children are removed.
            int index = Arrays.binarySearch(selectedKeys, position + 1);
            if (index < 0) {
                index = ~index;
            }
            count = countDescendants(position, childCount, index, selectedKeys);
        }
        if (count >= 0) {
            int start = position + 1;
            m_items.subList(start, start + count).clear();
            notifyItemRangeRemoved(start, count);
        }
    }

    public final void expandNode(int position) {
        final List children = getItem(position).getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            final int insertPos = position + 1;
            m_items.addAll(insertPos, children);
            notifyItemRangeInserted(insertPos, children.size());
        }
    }

    public final void collapseNodes(int deselected[], int i) {
        for (; i >= 0; i--) {
            collapseNode(deselected[i], getSelectedKeyArray());
        }
    }

    public final void expandNodes(int selected[], int i) {
        for (; i >= 0; i--) {
            expandNode(selected[i]);
        }
    }

    /**
     * Appends children to out, and after each child whose flat position is in flattened, appends
     * that child's own children. position is the flat position of their parent and i is the next
     * key to check. getItem reads the rows just appended, so out must be m_items. Example: items
     * [A, B, C], with A holding [a1, a2] and keys [0], give [A, a1, a2, B, C].
     */
    public final void flattenItems(int position, List children, int i, int flattened[], List out) {
        int childCount = children == null ? 0 : children.size();
        if (childCount > 0) {
            if (i < flattened.length) {
                int index = flattened[i];
                int pos = index - position;
                if (pos <= childCount) {
                    out.addAll(children.subList(0, pos));

                    TreeNode item = getItem(index);
                    List grandChildren = item.getChildren();
                    flattenItems(index, grandChildren, i + 1, flattened, out);

                    int n = out.size();
                    // The next expanded key must lie at or beyond n, the position where the
                    // remaining siblings start, which is also why n - 1 is passed as their parent
                    // position.
                    int f = Arrays.binarySearch(flattened, i + 1, flattened.length, n);
                    if (f < 0) {
                        f = ~f;
                    }
                    flattenItems(n - 1, children.subList(pos, children.size()), f, flattened, out);
                    return;
                }
            }
            out.addAll(children);
        }
    }

    /**
     * Counts the rows below position that belong to its subtree, adding the visible subtree of
     * every expanded child found in flattened from index i on. Example: node 0 has three children,
     * and the child at 2 is expanded with two children, with keys [0, 2]. That gives pos 2, plus 2
     * grandchildren, plus 1 remaining child, for 5 rows (rows 1 to 5).
     */
    public final int countDescendants(int position, int childCount, int i, int flattened[]) {
        if (childCount > 0 && i < flattened.length) {
            int index = flattened[i];
            int pos = index - position;
            if (pos <= childCount) {
                int c = getItem(index).getChildCount();
                c = countDescendants(index, c, i + 1, flattened);
                int n = flattened.length;
                int j = index + c;
                int f = Arrays.binarySearch(flattened, i + 1, n, j + 1);
                if (f < 0) {
                    f = ~f;
                }
                return pos + c + countDescendants(j, childCount - pos, f, flattened);
            }
        }
        return childCount;
    }

    public void setItemsArray(TreeNode[] items, int... selectedKeys) {
        setItems(Arrays.asList(items), selectedKeys);
    }

    public void setItems(List items, int... selectedKeys) {
        if (selectedKeys != null && selectedKeys.length > 0) {
            m_items = new ArrayList();
            flattenItems(-1, items, 0, selectedKeys, m_items);
        } else {
            m_items = new ArrayList(items);
        }
        notifyDataSetChanged();

        // synchronize selection with the new items while onSelectionChanged
        // is suspended, so that it does not expand or collapse nodes again
        m_notificationsSuspended = true;
        selectPositions(selectedKeys);
        m_notificationsSuspended = false;
    }
}
