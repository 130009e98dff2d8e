package uportfolio;

/**
 * The look of a portfolio table: the regular one, or the impact build's one. A view mode is also the
 * filter of the table's request: it asks for the positions of all accounts.
 */
public final class PortfolioViewMode extends PortfolioFilter {
    public static final PortfolioViewMode DEFAULT = new PortfolioViewMode("DEFAULT");
    public static final PortfolioViewMode IMPACT = new PortfolioViewMode("IMPACT");

    private final String m_name;

    private PortfolioViewMode(String name) {
        super(null);
        m_name = name;
    }

    @Override
    public String toString() { return m_name; }
}
