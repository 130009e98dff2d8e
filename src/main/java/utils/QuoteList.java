package utils;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * A list of quotes (or quote pages) that notes whether it changed since the last reset; readers may
 * go through it while the tracker edits it.
 */
public class QuoteList extends CopyOnWriteArrayList {

    private boolean m_modified;

    public QuoteList() {
    }

    /** A list that starts as modified or not. */
    public QuoteList(boolean modified) {
        m_modified = modified;
    }

    public QuoteList(Collection items) {
        super(items);
    }

    public boolean isModified() {
        return m_modified;
    }

    public boolean isChanged() {
        return m_modified;
    }

    public void setModified(boolean modified) {
        m_modified = modified;
    }

    public void resetModified() {
        m_modified = false;
    }

    public void clearModified() {
        m_modified = false;
    }

    public void resetChanged() {
        m_modified = false;
    }

    @Override
    public boolean add(Object o) {
        m_modified = true;
        return super.add(o);
    }

    @Override
    public void add(int index, Object o) {
        m_modified = true;
        super.add(index, o);
    }

    @Override
    public boolean addAll(Collection c) {
        m_modified = true;
        return super.addAll(c);
    }

    @Override
    public Object set(int index, Object o) {
        m_modified = true;
        return super.set(index, o);
    }

    @Override
    public Object remove(int index) {
        m_modified = true;
        return super.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        boolean removed = super.remove(o);
        m_modified |= removed;
        return removed;
    }

    @Override
    public boolean removeAll(Collection c) {
        boolean removed = super.removeAll(c);
        m_modified |= removed;
        return removed;
    }

    @Override
    public boolean removeIf(Predicate filter) {
        boolean removed = super.removeIf(filter);
        m_modified |= removed;
        return removed;
    }

    @Override
    public void clear() {
        m_modified |= !isEmpty();
        super.clear();
    }
}
