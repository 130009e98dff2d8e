package uportfolio;

import column.WebAppColumnsDescriptorWrapper;

/**
 * What the portfolio is sorted by: the instrument, the unrealized P&L or any web app column,
 * named by its key.
 */
public final class PortfolioSortType {
    public static final PortfolioSortType INSTRUMENT = new PortfolioSortType("INSTRUMENT");
    public static final PortfolioSortType UNREALIZED_PL = new PortfolioSortType("UNREALIZED_PL");

    private final String m_key;

    private PortfolioSortType(String key) {
        m_key = key;
    }

    public String getKey() { return m_key; }

    /** The sort type of a column key; the two fixed ones keep their identity. */
    public static PortfolioSortType fromKey(String key) {
        if (key == null || key.length() == 0 || INSTRUMENT.m_key.equals(key)) {
            return INSTRUMENT;
        }
        return UNREALIZED_PL.m_key.equals(key) ? UNREALIZED_PL : new PortfolioSortType(key);
    }

    /** The sort type of the stored sort column. */
    public static PortfolioSortType of(PortfolioSortColumn column) {
        return column == null ? INSTRUMENT : fromKey(column.codeName());
    }

    /**
     * The type as the server sorts by it: a fixed type becomes the web app column that the column
     * descriptor maps it to; other types are web app columns already.
     */
    public static PortfolioSortType toServerSortType(PortfolioSortType type) {
        WebAppColumnsDescriptorWrapper descriptor = WebAppColumnsDescriptorWrapper.getInstance();
        String id = descriptor != null ? descriptor.getWebAppColumnId(type.m_key) : null;
        return id != null ? new PortfolioSortType(id) : type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PortfolioSortType && ((PortfolioSortType) o).m_key.equals(m_key);
    }

    @Override
    public int hashCode() { return m_key.hashCode(); }

    @Override
    public String toString() { return m_key; }
}
