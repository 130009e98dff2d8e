/*
 * Wraps a watchlist's persistent item with a selection flag and supplies its title, subtitle and
 * key for display in a list of watchlists. The key is used when rows are matched by identity.
 */
package atws.activity.quotes.edit;

import atws.activity.quotes.QuotesAdapter;
import atws.app.R;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.util.BaseUIUtil;
import app.resources2.ResourceStrings;
import model2.ScannerRowBase;
import app.table.KeyedTableRow;
import text.StringUtils;

import java.util.List;

public class WatchlistRow extends ScannerRowBase implements KeyedTableRow {

    public QuotePagePersistentItem watchlist;
    public boolean selected;

    public static final String NO_NAME_TEXT = ResourceStrings.getString( R.string.NONAME );
    public static final String CONTRACTS_LABEL = ResourceStrings.getString( R.string.CONTRACTS );
    public static final String WATCHLIST_LABEL = ResourceStrings.getString( R.string.WATCHLIST );
    public static final String SCANNER_LABEL = ResourceStrings.getString( R.string.SCANNER );

    public WatchlistRow(QuotePagePersistentItem watchlist, boolean selected) {
        super();
        this.watchlist = watchlist;
        this.selected = selected;
    }

    public String getTitle() {
        // Falls back to the NONAME text when the name is empty.
        return ( StringUtils.isNotEmpty(watchlist.getName()) ) ? watchlist.getName() : NO_NAME_TEXT;
    }

    public String getSubtitle() {
        if( watchlist.getPageType() == QuotePageType.WATCHLIST ) {
            // Counts only items that pass QuotesAdapter.ROW_FILTER. Twelve such items give
            // WATCHLIST_LABEL + " (12 " + CONTRACTS_LABEL + ")"; any other page type shows only
            // SCANNER_LABEL.
            List list = BaseUIUtil.filterList( watchlist.getAllItems(), QuotesAdapter.ROW_FILTER );
            return WATCHLIST_LABEL + " (" + list.size() + " " + CONTRACTS_LABEL + ")";
        } else {
            return SCANNER_LABEL;
        }
    }


    public QuotePagePersistentItem getWatchlist() {
        return watchlist;
	}

    @Override
    public String getKey() {
        // Prefers the id and uses the name when the id is empty, so a watchlist with no id is
        // identified by its name.
        return StringUtils.isNotEmpty(watchlist.getId()) ? watchlist.getId() : watchlist.getName();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected( boolean select ) {
        selected = select;
    }
}
