/*
 * An ArrayListBase whose overridden mutating operations, List-style and Vector-style alike, call
 * BaseUIUtil.checkUiThread before delegating to the superclass. createFactory supplies a
 * ListFactory creator, so code that gets its lists through ListFactory can receive this checked
 * variant. Reads are not overridden, so only the changes listed here are checked.
 */
package atws.shared.ui.table;

import atws.shared.util.BaseUIUtil;

import java.util.Collection;

import model2.ArrayListBase;
import model2.ListFactory;

import utils.DelimitedVector;

/**
 * List that checks on every modification that it is called from the UI thread.
 */
public class UiCheckedVector extends ArrayListBase {

    @Override
    public boolean add(Object paramObject) {
        // The check runs before delegating, so whatever checkUiThread does happens before the list
        // changes.
        BaseUIUtil.checkUiThread();
        return super.add(paramObject);
    }

    @Override
    public synchronized boolean addAll(Collection paramCollection) {
        // Bulk additions are checked once per call, not once per element.
        BaseUIUtil.checkUiThread();
        return super.addAll(paramCollection);
    }

    @Override
    public boolean remove(Object paramObject) {
        // Removal by object and removal by index are separate overloads, and each carries its own
        // check.
        BaseUIUtil.checkUiThread();
        return super.remove(paramObject);
    }

    @Override
    public void add(int paramInt, Object paramObject) {
        BaseUIUtil.checkUiThread();
        super.add(paramInt, paramObject);
    }

    @Override
    public synchronized boolean addAll(int paramInt, Collection c) {
        BaseUIUtil.checkUiThread();
        return super.addAll(paramInt, c);
    }

    @Override
    public synchronized Object remove(int paramInt) {
        BaseUIUtil.checkUiThread();
        return super.remove(paramInt);
    }

    /**
     * Each create call returns a new, empty checked list.
     */
    public static ListFactory.ListFactoryCreator createFactory() {
        return new ListFactory.ListFactoryCreator() {
            @Override
            public ArrayListBase create() {
                return new UiCheckedVector();
            }
        };
    }

    @Override
    public void appendAll(DelimitedVector vector) {
        // Covers bulk appends from a DelimitedVector, which do not pass through add.
        BaseUIUtil.checkUiThread();
        super.appendAll(vector);
    }

    @Override
    public synchronized void addElement(Object obj) {
        BaseUIUtil.checkUiThread();
        super.addElement(obj);
    }

    @Override
    public void clear() {
        // Emptying the list is a change too and is checked like the others.
        BaseUIUtil.checkUiThread();
        super.clear();
    }

    @Override
    public synchronized void insertElementAt(Object obj, int index) {
        BaseUIUtil.checkUiThread();
        super.insertElementAt(obj, index);
    }

    @Override
    public synchronized boolean removeAll(Collection c) {
        BaseUIUtil.checkUiThread();
        return super.removeAll(c);
    }

    @Override
    public synchronized void removeAllElements() {
        // Vector-style names such as removeAllElements are checked separately from their
        // List-style counterparts such as clear.
        BaseUIUtil.checkUiThread();
        super.removeAllElements();
    }

    @Override
    public synchronized boolean removeElement(Object obj) {
        BaseUIUtil.checkUiThread();
        return super.removeElement(obj);
    }

    @Override
    public synchronized void removeElementAt(int index) {
        BaseUIUtil.checkUiThread();
        super.removeElementAt(index);
    }

    @Override
    public void removeRange(int fromIndex, int toIndex) {
        // Range removal is checked here as well.
        BaseUIUtil.checkUiThread();
        super.removeRange(fromIndex, toIndex);
    }

    @Override
    public synchronized boolean retainAll(Collection c) {
        BaseUIUtil.checkUiThread();
        return super.retainAll(c);
    }

    @Override
    public synchronized Object set(int index, Object element) {
        // Replacing an element leaves the size unchanged, yet it is still checked.
        BaseUIUtil.checkUiThread();
        return super.set(index, element);
    }

    @Override
    public synchronized void setElementAt(Object obj, int index) {
        BaseUIUtil.checkUiThread();
        super.setElementAt(obj, index);
    }

    @Override
    public synchronized void setSize(int newSize) {
        // setSize can grow or shrink the list, so it is checked as a change either way.
        BaseUIUtil.checkUiThread();
        super.setSize(newSize);
    }
}
