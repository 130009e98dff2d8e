package app.sort;

import app.tagging.FieldTags;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import atws.shared.columnchooser.WebAppColumn;
import atws.shared.ui.table.SortableHeaderView;
import atws.shared.ui.table.ColumnListener;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.AccessibilityHelper;

import app.resources2.ResourceStrings;

import resources.DimenIds;
import resources.StringIds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model2.ColumnModelBase;

import utils.Logger2;

public class SortingModel {

    public static final HashSet KNOWN_SORT_TYPES = new HashSet(java.util.Arrays.asList(FieldTags.SORT_FIELD.tag(), FieldTags.SORT_ORDER.tag()));

    public final int arrowWidth;
    public final int sortedBackground;
    public final int unsortedBackground;

    /**
     * If true, clicking the sorted column after its last direction removes sorting.
     */
    public final boolean sortable;

    public final ColumnListener tableModel;

    public TableColumn prevSortColumn, sortColumn;
    public Boolean prevForwardSorted;
    public Boolean forwardSorted;
    public boolean absSorted; 
    public boolean prevAbsSorted;
    public boolean sortPending;

    public SortingModel(Context context, ColumnListener tableModel) {
        this(context, tableModel, true);
    }

    public SortingModel(Context context, ColumnListener tableModel, boolean sortable) {
        this.tableModel = tableModel;
        this.sortable = sortable;
        this.unsortedBackground = BaseUIUtil.resolveColor(context, DimenIds.UNSORTED_HEADER);
        this.arrowWidth = BaseUIUtil.resolveColor(context, DimenIds.SORT_ARROW);
        this.sortedBackground = BaseUIUtil.resolveColor(context, DimenIds.SORTED_HEADER);
    }

    public static ColumnListener getTableModel(SortingModel sortingModel) {
        return sortingModel.tableModel;
    }

    /** A new sort waits to be shown (set by a header click until the sorted header is bound again). */
    public boolean isPending() {
        return sortPending;
    }

    public boolean isSortable() {
        return sortable;
    }

    /**
     * Compares rows according to the pinning rule and the sort order and column
     * @param sortSign sign to be multiplied
     * @param r1 first row to compare
     * @param r2 second row to compare
     * @return a negative integer, zero, or a positive integer as the first element is less than, equal to, or greater
     *         than the second.
     */
    public int compareRows(int sortSign, ColumnModelBase r1, ColumnModelBase r2) {

        // Pinned rows go after all unpinned rows whatever the sortSign, so they stay at the end in
        // both directions. Two pinned rows compare equal, and a stable sort keeps their order.
        final boolean pinned1 = tableModel.accepts(r1);
        final boolean pinned2 = tableModel.accepts(r2);

        if (pinned1 && pinned2) { // both are pinned
            return 0;
        } else if (pinned1) {
            return 1;
        } else if (pinned2) {
            return -1;
        }

        // Each field is read once, so one comparison uses a single column and direction
        // throughout.
        final TableColumn fColumn = sortColumn;
        final TableColumn fPrevColumn = prevSortColumn;
        final Boolean fPrevFwd = prevForwardSorted;

        if (fColumn == null) {
            return 0;
        }

        Object value1 = extractValue(r1, fColumn);
        Object value2 = extractValue(r2, fColumn);

        // Checked before sortSign is applied, so rows without a value sort last in either
        // direction.
        if (value1 == null && value2 != null) {
            return 1;
        } else if (value2 == null && value1 != null) {
            return -1;
        }

        int cmp = sortSign * fColumn.getFilter().compareValues(value1, value2);
        // Ties on the current column are broken by the previous column in the direction it had
        // then; the current sortSign is not applied to it.
        if (cmp == 0 && fPrevColumn != null && fPrevFwd != null) {
            value1 = extractValue(r1, fPrevColumn);
            value2 = extractValue(r2, fPrevColumn);

            if (value1 == null && value2 != null) {
                return 1;
            } else if (value2 == null && value1 != null) {
                return -1;
            }

            cmp = (fPrevFwd.booleanValue() ? 1 : -1) * fPrevColumn.getFilter().compareValues(value1, value2);
        }

        return cmp;
    }

    public String getSortKey() {
        if (forwardSorted == null || sortColumn == null) {
            return "u";
        }
        return (forwardSorted.booleanValue() ? "+" : "-") + sortColumn.getTitle3();
    }

    /**
     * Returns extra value for given row and column (if any)
     * @param row - a row instance
     * @param sortingColumn - column instance
     * @return extra value or null
     */
    public final Object extractValue(ColumnModelBase row, TableColumn sortingColumn) {
        // Any exception from getExtra counts as a missing value, which sorts last.
        try {
            return sortingColumn.getExtra(row);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets sort column and direction directly.
     *
     * @param tableColumn - on which to sort
     * @param asc         - if true sort ascendingly otherwise descendingly. if null unsorts.
     */
    public void setSortColumn(TableColumn tableColumn, Boolean asc, boolean absSortedValue) {
        sortColumn = tableColumn;
        forwardSorted = asc;
        absSorted = absSortedValue;
    }

    /**
     * Sort list using row comparator
     * @param list list to sort
     * @return new sorted list instance
     */
    public List sortByDefault(List list) {
        // Orders rows by their stored sort index, with pinned rows last.
        return sortList(list, new RowComparator());
    }

    public void bindHeader(TextView view, TableColumn tableColumn) {
        String colDesc = tableColumn.getColumnLabel();

        if (tableColumn.hasFilter()) {
            view.setOnClickListener(v -> SortingModel.this.onHeaderClick(tableColumn, v));
            AccessibilityHelper.setColumnSortAccessibilityDelegate(view);
            if (tableColumn.equals(sortColumn)) {
                // Show arrows and color for sorted columns.
                final Boolean direction = forwardSorted;
                final boolean sort = direction != null;
                // sortPending makes the next bind of the sorted header animate once. Any bind of
                // that header clears it, animated or not.
                if (sortPending && sort && view instanceof SortableHeaderView) {
                    ((SortableHeaderView) view).animateSortChange(arrowWidth, sortedBackground, direction, absSorted);
                } else {
                    applyHeaderStyle(view, direction, absSorted, sort ? sortedBackground : 0);
                }
                sortPending = false;

                // update column description.
                if (forwardSorted != null) {
                    colDesc = ResourceStrings.format(forwardSorted ? StringIds.SORTED_ASCENDING : StringIds.SORTED_DESCENDING, colDesc);
                }
            } else {

                // Other columns get the unsorted background only when they ask for it; otherwise
                // the view style is left as it is.
                if (tableColumn instanceof WebAppColumn) {
                    if (((WebAppColumn) tableColumn).showsUnsortedBackground()) {
                        applyHeaderStyle(view, null, false, unsortedBackground);
                    }
                }
            }
        } else {
            AccessibilityHelper.setColumnAccessibilityDelegate(view);
        }

        BaseUIUtil.setContentDescriptionByMode(view, colDesc, tableColumn.getKey());
    }

    public boolean isSorted() {
        return sortColumn != null && forwardSorted != null;
    }

    public final void onHeaderClick(TableColumn tableColumn, View view) {
        onSort(tableColumn);
    }

    /**
     * Called whenever the table header is clicked. If the currently being sorted column is pressed we either change
     * the sort order or unsort it. If some other previously unsorted column is being pressed - we start sorting
     * forwardSorted.
     *
     * @param column the clicked column
     */
    public void onSort(TableColumn column) {
        Logger2.debug("onSort " + column);
        TableColumn oldPrevColumn = prevSortColumn, oldSortColumn = sortColumn;
        Boolean oldForwardSorted = forwardSorted, oldPrevForwardSorted = prevForwardSorted;
        boolean oldAbsSorted = absSorted, oldPrevAbsSorted = prevAbsSorted;

        // A newly clicked column starts ascending without abs, and the old column becomes the
        // tie-breaker.
        if (!column.equals(sortColumn)) { // not being sorted currently
            prevSortColumn = sortColumn;
            sortColumn = column;
            prevForwardSorted = forwardSorted;
            forwardSorted = Boolean.TRUE;
            prevAbsSorted = absSorted;
            absSorted = false;

            Logger2.debug("sorting changed. sortColumn=" + sortColumn + ", prevSortColumn=" + prevSortColumn
                    + ", forwardSorted=" + forwardSorted + ", prevForwardSorted=" + prevForwardSorted
                    + ", absSorted=" + absSorted + ", prevAbsSorted=" + prevAbsSorted);

        } else { // will be here in case of header click and sorting is on.
            // On the same column the cycle is ascending, then descending, then abs ascending and
            // abs descending if the column supports abs sort, then unsorted. When isSortable is
            // false, resetDirection returns to ascending instead.
            if (forwardSorted == null) {
                forwardSorted = Boolean.TRUE;
            } else if (absSorted) {
                // currently is sorted abs column
                if (forwardSorted) {
                    forwardSorted = Boolean.FALSE;
                } else {
                    absSorted = false;
                    resetDirection();
                }
            } else if (forwardSorted) {
                // currently is sorted column, make it reversed
                forwardSorted = Boolean.FALSE;
            } else {
                if (column instanceof WebAppColumn && ((WebAppColumn) column).supportsAbsSort()) {
                    forwardSorted = Boolean.TRUE;
                    absSorted = true;
                } else {
                    resetDirection();
                }
            }

            Logger2.debug("sorting direction changed. sortColumn=" + sortColumn + ", prevSortColumn=" + prevSortColumn
                    + ", forwardSorted=" + forwardSorted + ", prevForwardSorted=" + prevForwardSorted
                    + ", absSorted=" + absSorted + ", prevAbsSorted=" + prevAbsSorted);
        }
        sortPending = true; // on sort
        // If the table model rejects the new state, sortColumn, forwardSorted and absSorted go
        // back to their values from before the click, and no animation stays pending. onSortStateChanged runs
        // either way.
        if (!tableModel.matches(sortColumn, forwardSorted, absSorted, false)) {
            prevSortColumn = oldPrevColumn;
            sortColumn = oldSortColumn;
            prevForwardSorted = oldPrevForwardSorted;
            forwardSorted = oldForwardSorted;
            prevAbsSorted = oldPrevAbsSorted;
            absSorted = oldAbsSorted;
            sortPending = false;
        }
        tableModel.onSortStateChanged();
    }

    public Set getKnownSortTypes() {
        return KNOWN_SORT_TYPES;
    }

    /**
     * Removes sorting and resets the sort index of the given rows.
     */
    public void clearSort(List list) {
        // prevSortColumn and its direction are kept. Rows that are not SortableRow are left as
        // they are.
        sortColumn = null;
        forwardSorted = null;

        for (Object aList : list) {
            ColumnModelBase row = (ColumnModelBase) aList;
            if (row instanceof SortableRow) {
                ((SortableRow) row).setSortIndex(-1);
            }
        }
    }

    public void resort() {
        // Passes true as the last flag, where onSort passes false.
        if (isSorted()) {
            tableModel.matches(sortColumn, forwardSorted, absSorted, true);
        } else {
            Logger2.warning("SortingModel.resort ignored: isSorted==false");
        }
    }

    public final void resetDirection() {
        // A model that is not sortable never becomes unsorted; the direction returns to ascending.
        if (isSortable()) {
            forwardSorted = null;
        } else {
            forwardSorted = Boolean.TRUE;
        }
    }

    /**
     * Sort subset with safe fallback
     */
    public List sortSafely(List subset, Comparator comparator) {
        // A null comparator returns the input list itself. Otherwise the result is always a new
        // list, and the input is never reordered.
        if (subset == null) {
            return null;
        } else if (comparator == null) {
            return subset;
        }
        List sortedSubset = new ArrayList(subset);

        // Any Throwable is caught, including the IllegalArgumentException that TimSort throws for
        // a comparator that breaks its contract. The retry starts from a fresh copy, because a
        // failed sort may leave the copy partly reordered.
        try {
            sortedSubset.sort(comparator);
        } catch (Throwable e) {
            // retry once on a fresh copy, keep the unsorted copy if that fails too
            try {
                sortedSubset = new ArrayList(subset);
                sortedSubset.sort(comparator);
            } catch (Throwable e2) {
                sortedSubset = new ArrayList(subset);
                Logger2.warning("SortingModel.sort failed on second attempt with " + e2.getMessage());
            }
        }
        return sortedSubset;
    }

    public final void applyHeaderStyle(TextView header, Boolean sortType, boolean absSorted, int color) {
        if (header instanceof SortableHeaderView ) {
            ((SortableHeaderView) header).setSorting(color, sortType, absSorted);
        } else {
            header.setBackgroundColor(color);
        }
    }

    public int getSortSign() {
        // Unsorted also gives -1; sortList uses the sign only while isSorted is true.
        return forwardSorted != null && forwardSorted ? 1 : -1;
    }

    public List sort(List list) {
        return sortList(list, null);
    }

    public interface SortableRow {
        int getSortIndex();

        void setSortIndex(int ind);
    }

    public class ColumnComparator implements Comparator {
        public final int sortSign;

        public ColumnComparator(int sortSign) {
            this.sortSign = sortSign;
        }

        /**
         * Compares rows according to the pinning rule and the sort order and column
         * @param r1 a {@link ColumnModelBase} object
         * @param r2 a {@link ColumnModelBase} object
         * @return a negative integer, zero, or a positive integer as the first element is less than, equal to, or greater
         *         than the second by the used column.
         */
        public int compareRows(ColumnModelBase r1, ColumnModelBase r2) {
            return SortingModel.this.compareRows(sortSign, r1, r2);
        }

        @Override
        public int compare(Object r1, Object r2) {
            return compareRows((ColumnModelBase) r1, (ColumnModelBase) r2);
        }
    }

    public class RowComparator implements Comparator {
        /**
         * Compare two SortableRow objects.
         *
         * @param r1   first row
         * @param r2   second row
         * @return a negative integer, zero, or a positive integer as the first element is less than, equal to, or greater
         *         than the second by the sort index.
         */
        public int compareRows(ColumnModelBase r1, ColumnModelBase r2) {
            final boolean pinned1 = SortingModel.getTableModel(SortingModel.this).accepts(r1);
            final boolean pinned2 = SortingModel.getTableModel(SortingModel.this).accepts(r2);
            if (pinned1 || pinned2) {
                return pinned1 == pinned2 ? 0 : (pinned1 ? 1 : -1);
            }
            if (r1 instanceof SortableRow && r2 instanceof SortableRow) {
                return Integer.compare(((SortableRow) r1).getSortIndex(), ((SortableRow) r2).getSortIndex());
            }
            return 0;
        }

        @Override
        public int compare(Object r1, Object r2) {
            return compareRows((ColumnModelBase) r1, (ColumnModelBase) r2);
        }
    }

    public TableColumn getSortColumn() {
        return sortColumn;
    }

    @Override
    public String toString() {
        return "SortingModel[forwardSorted=" + forwardSorted + "; sortColumn=" + sortColumn + "]";
    }

    /**
     * Perform the generic sorting of data according to the current sorting settings.
     *
     * @param list a list to sort
     * @param fallbackComparator a comparator used if subset is not sorted
     * @return sorted list instance of supplied list
     */
    public final List sortList(List list, Comparator fallbackComparator) {

        if (Logger2.isDebugEnabled()) {
            Logger2.debug("  sort...  sortColumn=" + sortColumn + "; forwardSorted=" + forwardSorted + "; fallbackComparator=" + fallbackComparator);
        }

        if (isSorted()) {
            // A sorted column without a filter is logged, and the input list is returned unsorted.
            if (sortColumn.getFilter() != null) {
                // sort according to the selected column, forwardSorted or reverse
                final ColumnComparator cmp = new ColumnComparator(getSortSign());
                return sortSafely(list, cmp);
            }
            Logger2.error(String.format("SortingModel.sort: column \"%s\" has no sorter object", sortColumn));
            return list;
        }
        // sort passes no fallback, so an unsorted model returns the input list unchanged.
        return sortSafely(list, fallbackComparator);
    }

    public void requestResort() {
        // Only flags the header animation; nothing is sorted here.
        sortPending = true;
    }
}
