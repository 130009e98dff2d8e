package uportfolio;

import column.WebAppColumnsDescriptorWrapper;

/**
 * What a portfolio request asks for: the positions of one account (or allocation group), or of all when
 * unset, sorted by a column named by its key (the instrument, the unrealized P&L or any web app column).
 */
public class PortfolioFilter extends PortfolioSortColumn {
    public static final PortfolioFilter INSTRUMENT = new PortfolioFilter(PortfolioSortColumn.INSTRUMENT.codeName(), null);
    public static final PortfolioFilter UNREALIZED_PL = new PortfolioFilter("UNREALIZED_PL", null);

    private volatile String m_account;

    public PortfolioFilter(String account) {
        this(PortfolioSortColumn.INSTRUMENT.codeName(), account);
    }

    public PortfolioFilter(String key, String account) {
        super(key);
        m_account = account;
    }

    public String getAccount() { return m_account; }

    public void setAccount(String account) { m_account = account; }

    /** The sort key: a fixed type's name or a web app column id. */
    public String getKey() { return codeName(); }

    /** The filter sorting by a column key; the two fixed ones keep their identity. */
    public static PortfolioFilter fromKey(String key) {
        if (key == null || key.length() == 0 || INSTRUMENT.getKey().equals(key)) {
            return INSTRUMENT;
        }
        return UNREALIZED_PL.getKey().equals(key) ? UNREALIZED_PL : new PortfolioFilter(key, null);
    }

    /** The filter sorting by the stored sort column. */
    public static PortfolioFilter of(PortfolioSortColumn column) {
        return column == null ? INSTRUMENT : fromKey(column.codeName());
    }

    /**
     * The filter as the server sorts by it: a fixed type becomes the web app column that the column
     * descriptor maps it to; other keys are web app columns already.
     */
    public static PortfolioFilter toServerSortType(PortfolioFilter type) {
        WebAppColumnsDescriptorWrapper descriptor = WebAppColumnsDescriptorWrapper.getInstance();
        String id = descriptor != null ? descriptor.getWebAppColumnId(type.getKey()) : null;
        return id != null ? new PortfolioFilter(id, type.getAccount()) : type;
    }

    @Override
    public String toString() { return "PortfolioFilter[sort=" + codeName() + ", account=" + m_account + "]"; }
}
