package spreadtable;

import spreadlist.SpreadContract;
import spreads.SpreadElement;

import java.util.List;

/** The row of one spread: its contract, its group's items and the time of its timestamp (ms). */
public class SpreadElementRow extends SpreadContract implements SpreadRow {
    private final SpreadElement m_element;
    private final List m_items;
    private final long m_time;

    public SpreadElementRow(SpreadElement element, List items, long time) {
        super(element);
        m_element = element;
        m_items = items;
        m_time = time;
    }

    @Override
    public int getType() {
        return TYPE_ELEMENT;
    }

    public SpreadElement getElement() {
        return m_element;
    }

    public boolean isActive() {
        return m_element.isActive();
    }

    public List getItems() {
        return m_items;
    }

    public long getTime() {
        return m_time;
    }
}
