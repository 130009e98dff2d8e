package app.combo.ui;

import java.util.ArrayList;
import java.util.List;

import utils.StringList;

/**
 * The pages of an option chain, one per expiry, and the one shown.
 */
public class OptionChainPageTracker {

    private final List<OptionChainPage> m_pages = new ArrayList<OptionChainPage>();
    private int m_currentIndex;
    private boolean m_initialized;
    private boolean m_focused;

    /**
     * One page per expiry, each with the future underlying at the same position (futures
     * options), or none. Pages of expiries that stay keep their rows and view.
     */
    public void initPages(StringList expiries, StringList futUnderlyings) {
        List<OptionChainPage> pages = new ArrayList<OptionChainPage>();
        if (expiries != null) {
            for (int i = 0; i < expiries.size(); i++) {
                String expiry = String.valueOf(expiries.get(i));
                String underlying = futUnderlyings != null && i < futUnderlyings.size() ? String.valueOf(futUnderlyings.get(i)) : null;
                OptionChainPage page = findPage(expiry);
                pages.add(page != null ? page : new OptionChainPage(expiry, underlying));
            }
        }
        String currentExpiry = getCurrentPage() != null ? getCurrentPage().getExpiry() : null;
        m_pages.clear();
        m_pages.addAll(pages);
        m_currentIndex = 0;
        for (int i = 0; i < m_pages.size(); i++) {
            if (m_pages.get(i).getExpiry().equals(currentExpiry)) {
                m_currentIndex = i;
            }
        }
        m_initialized = true;
        setAllPagesFocused(m_focused);
    }

    private OptionChainPage findPage(String expiry) {
        for (OptionChainPage page : m_pages) {
            if (page.getExpiry().equals(expiry)) {
                return page;
            }
        }
        return null;
    }

    public boolean isInitialized() {
        return m_initialized;
    }

    /** The page shown; null before the expiries came. */
    public OptionChainPage getCurrentPage() {
        return m_currentIndex < m_pages.size() ? m_pages.get(m_currentIndex) : null;
    }

    public List<OptionChainPage> getPages() {
        return m_pages;
    }

    /** Shows the page of the expiry; false when there is none. */
    public boolean setCurrentPage(String expiry) {
        OptionChainPage page = findPage(expiry);
        if (page == null) {
            return false;
        }
        m_currentIndex = m_pages.indexOf(page);
        setAllPagesFocused(m_focused);
        return true;
    }

    /** Only the page shown is focused, and only while the chain is. */
    public void setAllPagesFocused(boolean focused) {
        m_focused = focused;
        for (int i = 0; i < m_pages.size(); i++) {
            m_pages.get(i).setFocused(focused && i == m_currentIndex);
        }
    }

    public void releaseRowsOfPages() {
        for (OptionChainPage page : m_pages) {
            page.releaseRows();
        }
    }

    /** The views of the pages take up their quote requests again. */
    public void resumeAll() {
        for (OptionChainPage page : m_pages) {
            OptionChainUi ui = page.getUi();
            if (ui != null) {
                ui.startScrollListening();
                ui.scheduleVisibleRequest();
            }
        }
    }

    public void reset() {
        clearPageUi();
        m_pages.clear();
        m_currentIndex = 0;
        m_initialized = false;
    }

    public void clearPageUi() {
        for (OptionChainPage page : m_pages) {
            page.clearUi();
        }
    }

    public void refreshPages() {
        for (OptionChainPage page : m_pages) {
            page.refreshUi();
        }
    }

    /** A leg was edited: the rows show the legs anew. */
    public void onLegEdit() {
        refreshPages();
    }
}
