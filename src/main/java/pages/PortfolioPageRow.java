package pages;

import atws.activity.portfolio.PortfolioPages;

import app.table.KeyedTableRow;

import model2.ScannerRowBase;

/**
 * A row of the portfolio tabs editor: one page and whether it is shown. Checking the row shows
 * the page; the positions page stays shown and first.
 */
public class PortfolioPageRow extends ScannerRowBase implements KeyedTableRow {
    private final PortfolioPages m_page;
    private boolean m_visible;

    public PortfolioPageRow(PortfolioPages page, boolean visible) {
        m_page = page;
        m_visible = visible;
    }

    /** The page's symbol, under which its visibility is stored. */
    @Override
    public String getKey() {
        return m_page.symbol();
    }

    public String displayName() {
        return m_page.title();
    }

    @Override
    public boolean isHidden() {
        return !m_visible;
    }

    /** Every page but the positions page may be hidden. */
    public boolean isHideable() {
        return m_page != PortfolioPages.POSITIONS;
    }

    /** Every page but the positions page may be moved. */
    public boolean isMovable() {
        return m_page != PortfolioPages.POSITIONS;
    }

    @Override
    public boolean isSelected() {
        return m_visible;
    }

    @Override
    public void setSelected(boolean selected) {
        m_visible = selected;
    }
}
