package uportfolio;

/** The column that the user sorted the portfolio by, as the settings store it (its code name). */
public class PortfolioSortColumn {
    public static final PortfolioSortColumn INSTRUMENT = new PortfolioSortColumn("INSTRUMENT");

    private final String m_codeName;

    protected PortfolioSortColumn(String codeName) {
        m_codeName = codeName;
    }

    public String codeName() { return m_codeName; }

    /** The stored column; nothing stored means by instrument. */
    public static PortfolioSortColumn byCodeName(String codeName) {
        return codeName == null || codeName.length() == 0 || INSTRUMENT.m_codeName.equals(codeName) ? INSTRUMENT : new PortfolioSortColumn(codeName);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PortfolioSortColumn && ((PortfolioSortColumn) o).m_codeName.equals(m_codeName);
    }

    @Override
    public int hashCode() { return m_codeName.hashCode(); }

    @Override
    public String toString() { return m_codeName; }
}
