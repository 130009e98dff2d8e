/*
 * Tracks, in one volatile flag, whether the list has changed since the flag was last lowered. The
 * add, addAll, set and indexed remove overrides raise it after every call. Remove by object,
 * removeAll, removeIf and clear raise it only when something actually went. The
 * isModified/isChanged readers and the reset/clear methods all work on that same flag. Iteration
 * runs on the copy-on-write snapshot, so readers see a stable list while another thread edits it.
 */
package utils;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * A list of quotes (or quote pages) that notes whether it changed since the last reset; readers may
 * go through it while the tracker edits it.
 */
public class QuoteList extends CopyOnWriteArrayList {

    /**
     * Volatile, so a change made on one thread is seen by readers on another without locking.
     */
    private volatile boolean m_modified;

    public QuoteList() {
    }

    /** A list that starts as modified or not. */
    public QuoteList(boolean modified) {
        m_modified = modified;
    }

    /**
     * Holds the given items yet starts with the flag down.
     */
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
        boolean added = super.add(o);
        m_modified = true;
        return added;
    }

    @Override
    public void add(int index, Object o) {
        super.add(index, o);
        m_modified = true;
    }

    @Override
    public boolean addAll(Collection c) {
        boolean added = super.addAll(c);
        // Raised even when c is empty and nothing was added.
        m_modified = true;
        return added;
    }

    @Override
    public Object set(int index, Object o) {
        Object old = super.set(index, o);
        m_modified = true;
        return old;
    }

    @Override
    public Object remove(int index) {
        Object old = super.remove(index);
        m_modified = true;
        return old;
    }

    @Override
    public boolean remove(Object o) {
        boolean removed = super.remove(o);
        if (removed) m_modified = true;
        return removed;
    }

    @Override
    public boolean removeAll(Collection c) {
        boolean removed = super.removeAll(c);
        if (removed) m_modified = true;
        return removed;
    }

    @Override
    public boolean removeIf(Predicate filter) {
        boolean removed = super.removeIf(filter);
        if (removed) m_modified = true;
        return removed;
    }

    @Override
    public void clear() {
        // Read before clearing, so clearing an already empty list leaves the flag as it was.
        boolean hadItems = !isEmpty();
        super.clear();
        if (hadItems) m_modified = true;
    }
}
