package models;

import java.util.List;

/**
 * What an order message dialog shows: the message codes, the symbols and names they concern, its
 * title, whether the messages are grouped or shown compact, and the links offered.
 */
public class DialogSpec {
    private final String[] m_codes;
    private final List m_symbols;
    private final List m_names;
    private final String m_title;
    private final boolean m_groupMode;
    private final boolean m_compact;
    private final List m_links;

    public DialogSpec(String[] codes, List symbols, List names, String title, boolean groupMode, boolean compact, List links) {
        m_codes = codes;
        m_symbols = symbols;
        m_names = names;
        m_title = title;
        m_groupMode = groupMode;
        m_compact = compact;
        m_links = links;
    }

    public String[] getCodes() {
        return m_codes;
    }

    public List getSymbols() {
        return m_symbols;
    }

    public List getNames() {
        return m_names;
    }

    public String getTitle() {
        return m_title;
    }

    public boolean isGroupMode() {
        return m_groupMode;
    }

    public boolean isCompact() {
        return m_compact;
    }

    public List getLinks() {
        return m_links;
    }
}
