/*
 * Value object for one summary block, compared by key, title, subtitle and rows together.
 * OrderSummaryAdapter's diff relies on this to decide when to rebind.
 */
package atws.activity.orders.posttrade;

import kotlin.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One block of the order summary after a trade: a title line (title and subtitle, either may be
 * missing) and its label/value rows.
 */
public class PostTradeSummarySection {

    /**
     * Identifies the section across updates; the adapter matches old and new sections by it.
     */
    private final String m_key;

    private final String m_title;

    private final String m_subtitle;

    private final List<Pair<String, String>> m_rows;

    public PostTradeSummarySection(String key, String title, String subtitle, List<Pair<String, String>> rows) {
        m_key = key;
        m_title = title;
        m_subtitle = subtitle;
        // A null row list becomes an empty one, so a section may show only its title.
        m_rows = rows != null ? rows : Collections.emptyList();
    }

    public String getKey() {
        return m_key;
    }

    public String getTitle() {
        return m_title;
    }

    public String getSubtitle() {
        return m_subtitle;
    }

    public List<Pair<String, String>> getRows() {
        return m_rows;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PostTradeSummarySection)) {
            return false;
        }
        PostTradeSummarySection other = (PostTradeSummarySection) o;
        // A null field equals only null, and rows compare pair by pair in order.
        return Objects.equals(m_key, other.m_key) && Objects.equals(m_title, other.m_title)
            && Objects.equals(m_subtitle, other.m_subtitle) && Objects.equals(m_rows, other.m_rows);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_key, m_title, m_subtitle, m_rows);
    }
}
