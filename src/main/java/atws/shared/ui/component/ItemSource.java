package atws.shared.ui.component;

/**
 * What an index means, and what getFirst and getSecond refer to, is up to each implementation.
 */
public interface ItemSource {

    /**
     * Sets index of component
     */
    void setIndex(int index);

    /**
     * Returns formatted item at the {@code index} position in the list of items.
     * @param index absolute or relative position, depends on implementation
     * @return String representation of an item at the selected position
     */
    String getItem(int index);

    /**
     * Returns total amount of items in the source.
     * @return number of items
     */
    int getCount();

    /**
     * Returns the first index.
     */
    int getFirst();

    /**
     * Returns the second index.
     */
    int getSecond();
}
