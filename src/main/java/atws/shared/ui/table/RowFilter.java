package atws.shared.ui.table;

/**
 * Tells whether a row matches, e.g. when looking a row up in a table.
 */
public interface RowFilter<T> {
    boolean accept(T row);
}
