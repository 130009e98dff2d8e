package atws.shared.ui;

import android.app.Activity;

import app.quotes.AbstractQuotesPage;
import app.quotes.QuotePage;
import app.quotes.QuotesPageHost;

/**
 * Supplies the activity, adapters and view holders used by {@link PageSwiper}.
 */
public interface PageHost extends QuotesPageHost {

    Activity activity();

    /**
     * isCurrentPage is true only for the tracker's current page. That page gets the mark cursor on
     * its first row.
     */
    AbstractQuotesPage createQuotesAdapter(QuotePage page, boolean isCurrentPage);

    /**
     * The swiper installs the layout manager and adapter on the holder's recycler view itself.
     */
    PageSwiper.PageViewHolder createPageViewHolder(AbstractQuotesPage adapter);

    /**
     * Resolves a logical page index (e.g. LEFT/RIGHT) to the concrete page index in the tracker.
     */
    int resolveIndex(PageSwiper.PageIndex pageIndex);
}
