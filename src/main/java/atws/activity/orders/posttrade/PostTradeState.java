/*
 * Immutable snapshot of the post-trade summary behind PostTradeSummaryState: isOca mirrors
 * hasOcaGroup, the sections are the given rows, and the description joins the labels.
 */
package atws.activity.orders.posttrade;

import java.util.Collections;
import java.util.List;

import android.text.TextUtils;

/**
 * The post-trade summary as the subscription publishes it: the OCA flag, a row per order and the
 * orders' labels.
 */
public class PostTradeState implements PostTradeSummaryState {

    private final boolean m_hasOcaGroup;

    private final List<PostTradeSummarySection> m_rows;

    private final List<String> m_labels;

    @SuppressWarnings("unchecked")
    public PostTradeState(boolean hasOcaGroup, List rows, List labels) {
        m_hasOcaGroup = hasOcaGroup;
        // Null lists become empty ones; non-null lists are stored as passed.
        m_rows = rows != null ? rows : Collections.emptyList();
        m_labels = labels != null ? labels : Collections.emptyList();
    }

    public boolean hasOcaGroup() {
        return m_hasOcaGroup;
    }

    @Override
    public boolean isOca() {
        return m_hasOcaGroup;
    }

    @Override
    public List<PostTradeSummarySection> getSections() {
        return m_rows;
    }

    @Override
    public String getDescription() {
        // Joins labels with HTML line breaks: ["A", "B"] gives "A<br>B", and no labels give an
        // empty string.
        return TextUtils.join("<br>", m_labels);
    }
}
