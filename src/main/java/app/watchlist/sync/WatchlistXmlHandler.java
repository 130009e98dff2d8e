/*
 * Builds watchlist pages from XML nested as Settings, then Watchlists, then WList, then row,
 * tracking the depth with three flags. Each named WList starts a page, its row elements add
 * instruments, and its end tag appends the page to watchlists. Elements outside this path are
 * ignored.
 */
package app.watchlist.sync;

import app.quotes.QuotePage;

import atws.shared.persistent.QuotePagePersistentItem;

import contracts.QuotePersistentItem;

import app.contracts.ConidExchange;
import app.contracts.SecType;

import text.StringUtils;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX2 Handler implementation that deserializes watchlist XML definitions.
 */
public class WatchlistXmlHandler extends DefaultHandler {
    /**
     * The flags are set only in order, one level at a time, and cleared by the end tag of their
     * own level.
     */
    public boolean inSettings;

    public boolean inWatchlists;

    public boolean inWatchlist;

    public QuotePagePersistentItem currentPage;

    public Vector watchlists = new Vector();

    public Vector getWatchlists() {
        return this.watchlists;
    }

    @Override
    public void endElement(String ns, String ln, String qn) {
        // Only the deepest open level is checked, so an end tag that does not close that level is
        // ignored.
        if (inWatchlist) {
            if (StringUtils.isEqual("WList", ln)) {
                inWatchlist = false;
                watchlists.add(this.currentPage);
                this.currentPage = null;
            }
        } else if (inWatchlists) {
            if (StringUtils.isEqual("Watchlists", ln)) {
                inWatchlists = false;
            }
        } else if (inSettings) {
            if (StringUtils.isEqual("Settings", ln)) {
                inSettings = false;
            }
        }
    }

    @Override
    public void startElement(String ns, String ln, String qn, Attributes al) {
        // A start tag can open only the next level down, so a WList seen before any Watchlists
        // element is skipped.
        if (!inSettings) {
            if (StringUtils.isEqual("Settings", ln)) {
                inSettings = true;
            }
        } else if (!inWatchlists) {
            if (StringUtils.isEqual("Watchlists", ln)) {
                inWatchlists = true;
            }
        } else if (!inWatchlist) {
            if (StringUtils.isEqual("WList", ln)) {
                String name = al.getValue("name");
                // A WList without a name leaves inWatchlist false, so its rows are ignored.
                if (StringUtils.isNotEmpty(name)) {
                    inWatchlist = true;
                    this.currentPage = new QuotePagePersistentItem(
                        new QuotePage(name, false, false, WatchlistSyncHelper.defaultWatchlistName));
                }
            }
        } else if (currentPage != null) {
            if (StringUtils.isEqual("row", ln)) {
                String conidEx = al.getValue("conidEx");
                String conidEx2 = al.getValue("conidEx2");
                // conidEx2 is used when it is non-empty. When the resulting key is empty, the type
                // is set to BAG.
                ConidExchange cex = new ConidExchange(StringUtils.isNotEmpty(conidEx2) ? conidEx2 : conidEx);
                String secType = cex.isEmpty() ? SecType.BAG.getCode() : al.getValue("secType");
                QuotePersistentItem ppi = new QuotePersistentItem(cex);
                ppi.setSecType(secType);
                currentPage.getInstruments().add(ppi);
            }
        }
    }
}
