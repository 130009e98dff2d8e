/*
 * Predicate that decides whether an object of type T passes a filter.
 */
package atws.shared.ui.table;

public interface ObjectFilter<T> {
    public boolean accept(T obj);
}
