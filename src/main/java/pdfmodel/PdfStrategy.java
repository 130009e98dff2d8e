package pdfmodel;

import strategydata.StrategyEntry;

/**
 * One strategy of the strategies reply; a hidden one is not listed.
 */
public class PdfStrategy extends StrategyEntry {
    private final boolean m_hidden;

    public PdfStrategy(String key, boolean hidden) {
        super(key);
        m_hidden = hidden;
    }

    public String get(strategydata.StrategyField field) {
        return getValue(field);
    }

    public boolean isHidden() {
        return m_hidden;
    }
}
