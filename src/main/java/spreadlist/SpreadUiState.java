package spreadlist;

import java.util.HashSet;
import java.util.Set;

/** What the user did to the spreads list: the expanded groups (by position) and the chosen contract. */
public class SpreadUiState {
    private final Set<Integer> m_expanded = new HashSet<>();
    private String m_selectedConid;

    public SpreadUiState() {
    }

    public boolean isExpanded(int group) {
        return m_expanded.contains(group);
    }

    public void setExpanded(int group, boolean expanded) {
        if (expanded) {
            m_expanded.add(group);
        } else {
            m_expanded.remove(group);
        }
    }

    public String getSelectedConid() {
        return m_selectedConid;
    }

    public void setSelectedConid(String conid) {
        m_selectedConid = conid;
    }
}
