package atws.shared.ui.table;

/**
 * Exposes an element count through size2.
 */
public interface Sized {
    int size2();
}
