package model2;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import utils.DelimitedVector;

/**
 * The rows of a list model.
 */
public class ArrayListBase extends DelimitedVector {

    public ArrayListBase() {
    }

    public ArrayListBase(int initialCapacity) {
        super(initialCapacity);
    }

    public void append(Object item) {
        addElement(item);
    }

    /** Adds each item of the collection. */
    public void addAllItems(Collection items) {
        for (Object item : items) {
            addElement(item);
        }
    }

    /** Replaces the content with the items of the list. */
    public void copyFrom(List items) {
        removeAllElements();
        addAllItems(items);
    }

    public Object itemAt(int index) {
        return elementAt(index);
    }

    public Object getItem(int index) {
        return elementAt(index);
    }

    /** The table row at the index (a list model's rows are ColumnModelBase). */
    public ColumnModelBase getRow(int index) {
        return (ColumnModelBase) elementAt(index);
    }

    /** How many rows the predicate accepts. */
    public int countMatching(Predicate<Object> predicate) {
        int count = 0;
        for (int i = 0; i < size(); i++) {
            if (predicate.test(elementAt(i))) {
                count++;
            }
        }
        return count;
    }
}
