package spreadtable;

import app.sync.KeyedList;

import java.util.List;

/** A group of spreads (one KeyedList of a reply) with one SpreadTimestampRow per timestamp; may be expanded. */
public class SpreadGroupRow implements SpreadRow {
    private final KeyedList m_group;
    private final List m_children;
    private boolean m_expanded;

    public SpreadGroupRow(KeyedList group, List children) {
        m_group = group;
        m_children = children;
    }

    @Override
    public int getType() {
        return TYPE_GROUP;
    }

    public KeyedList getGroup() {
        return m_group;
    }

    public List getChildren() {
        return m_children;
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    public void setExpanded(boolean expanded) {
        m_expanded = expanded;
    }

    /** Collapses the group. */
    public void reset() {
        m_expanded = false;
    }
}
