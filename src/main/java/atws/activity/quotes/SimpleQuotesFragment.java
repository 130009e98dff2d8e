/*
 * Abstract base for quotes screens that show a single page of quotes in a ViewFlipper-backed
 * PageSwiper whose left and right swipes are disabled. Each page is a QuotesAdapter from the
 * subclass's createQuotesAdapter, wrapped in a PageViewHolder that wires its RecyclerView. The
 * first onResumeGuarded creates the data listener and the swiper. On a page switch,
 * onPageSwitching saves state and unsubscribes the outgoing adapter. Then onPageSwitched selects
 * the page in the tracker, unsubscribes every page and subscribes only the current one. The
 * subscription's page tracker holds the current page index these steps share.
 */
package atws.activity.quotes;

import app.bridge.SubscriptionKeys;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import app.quotes.AbstractQuotesPage;
import app.quotes.QuotePage;
import app.quotes.QuotesAdapterHost;
import app.quotes.QuotesPageTracker;
import app.quotes.QuoteRow;
import atws.activity.base.BaseActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.DividerItemDecoration2;
import atws.shared.ui.table.ExpanderRow;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;
import control.ConnectionController;
import control.Record;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import contracts.QuotePersistentItem;
import text.StringUtils;
import utils.Logger2;
import utils.QuoteList;

public abstract class SimpleQuotesFragment<T extends QuotesSubscription2> extends BaseQuotesFragment<T> implements RootContainerActivity.RootFragment {
    /**
     * Created on the first onResumeGuarded and kept afterwards; until then the null-checking
     * accessors below return null or do nothing.
     */
    private PageSwiper m_pageSwiper;

    public SimpleQuotesFragment() {
        if (ConnectionController.isExtLogEnabled()) {
            Logger2.debug("SimpleQuotesFragment()");
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        setActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    @Override
    public PageSwiper pageSwiper() {
        return m_pageSwiper;
    }

    @Override
    public atws.shared.ui.PageSwiper.PageViewHolder createPageViewHolder(AbstractQuotesPage page) {
        // The pages of this fragment are the QuotesAdapters that createQuotesAdapter made.
        QuotesAdapter adapter = (QuotesAdapter) page;
        final View view = getLayoutInflater().inflate(R.layout.simple_quote_page, null, false);
        final OneWayScrollPaceableRecyclerView recyclerView = (OneWayScrollPaceableRecyclerView) view.findViewById(R.id.quotes_list);
        // Each page gets its own decoration, since divider() makes a new one per call.
        return new PageViewHolder(adapter, view, recyclerView, divider());
    }

    @Override
    public T createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        // Builds a plain QuotesSubscription2 under an unchecked cast to T; subclasses with a
        // narrower T override this to create their own type, as QuotesSearchFragment does.
        return (T) new QuotesSubscription2(key, layoutType());
    }

    /**
     * Static accessor that the inner PageSwiper uses to reach the enclosing fragment's swiper.
     */
    public static SimpleQuotesFragment.PageSwiper pageSwiperOf(SimpleQuotesFragment fragment) {
        return fragment.m_pageSwiper;
    }

    @Override
    public void addRowClicked() {
        final QuotePage currentPage = pageTracker().getCurrentPage();
        // Adding is allowed only on watchlist pages; an empty page also needs a ready
        // subscription, while a page with rows skips that check.
        if (!currentPage.isWatchlist()) {
            return;
        }
        if (currentPage.getRows().isEmpty()) {
            if (!((QuotesSubscription2) getSubscription()).isSubscriptionReady()) {
                return;
            }
        }
        onAddQuote();
    }

    @Override
    public boolean allowGlobalSearch() {
        return false;
    }

    @Override
    public boolean allowThreeDotMenu() {
        return false;
    }

    @Override
    public void contractRowClicked(QuoteRow row, QuotesAdapter position, int topOffset) {
        final Record record = row.getRecord();
        // Rows without a record, such as placeholder rows with no contract, are logged and not
        // opened.
        if (record == null) {
            Logger2.error("SimpleQuotesFragment.contractRowClicked. Attempt to open Contract Details: record is not set into the Row.");
            return;
        }
        final T subscription = (T) getSubscription();
        // Contract details open only through the callback handed to showRecordDialog.
        subscription.showRecordDialog(getActivity(), record, () -> openContractDetails(position, row, includeAllContractsInQd()));
    }

    @Override
    public abstract AbstractQuotesPage createQuotesAdapter(QuotePage page, boolean fromOtherLayout);

    /**
     * Returning false makes createSubscriptionKey fall back to the base key.
     */
    public boolean createSpecificSubscriptionKey() {
        return true;
    }

    @Override
    public final BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // Final, so subclasses choose between the two keys only through
        // createSpecificSubscriptionKey; a host that is not a BaseActivity passes a null key to
        // forKey.
        if (createSpecificSubscriptionKey()) {
            final Activity activity = getActivity();
            final BaseSubscription.SubscriptionKey activitySubscriptionKey = activity instanceof BaseActivity ? ((BaseActivity) activity).createSubscriptionKey() : null;
            return SubscriptionKeys.getInstance().forKey(activitySubscriptionKey);
        } else {
            return super.createSubscriptionKey();
        }
    }

    @Override
    public int currentPageIndex() {
        return pageTracker().getCurrentIndex();
    }

    public DividerItemDecoration2 divider() {
        return new DividerItemDecoration2(getContext());
    }

    @Override
    public void doPageSortOnFirstLayout() {
        // Once the swiper exists, the current page's selection is refreshed or its rows reset, as
        // subscribeWhenReady decides.
        if (m_pageSwiper != null) {
            m_pageSwiper.subscribeCurrentPage();
        }
    }

    @Override
    public atws.shared.ui.PageSwiper.PageViewHolder getCurrPageControlHolder() {
        return m_pageSwiper != null ? m_pageSwiper.getCurrentViewHolder() : null;
    }

    @Override
    public QuotesAdapter getCurrentAdapter() {
        final QuotesAdapter currentAdapter;
        // Follows swiper, current view holder and its data; a missing link at any step yields
        // null.
        if (m_pageSwiper != null) {
            final atws.shared.ui.PageSwiper.PageViewHolder currPageControlHolder = getCurrPageControlHolder();
            currentAdapter = currPageControlHolder != null ? (QuotesAdapter) currPageControlHolder.getData() : null;
        } else {
            currentAdapter = null;
        }
        return currentAdapter;
    }

    @Override
    public QuotesAdapterHost getIQuotesAdapter() {
        return getCurrentAdapter();
    }

    @Override
    public abstract void hideProgressBar();

    @Override
    public boolean isNavigationRoot() {
        // Without a BaseActivity host the fragment is never the navigation root, so navigationType
        // gives BACK.
        return getBaseActivity() != null ? getBaseActivity().openInRoot() : false;
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        return true;
    }

    @Override
    public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
        return isNavigationRoot() ? TwsToolbar.getHomeDrawable() : TwsToolbar.NavDefaultDrawable.BACK;
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return false;
    }

    @Override
    public void onExpandedRowDataUpdate(ExpanderRow row) {
    }

    @Override
    public void onPageContentChanged(String[] newIds) {
        // Requires a current adapter. Reorders the page's rows in place to follow newIds. Each row
        // with a local id is removed and, if its id is in newIds, reinserted at that id's
        // position. Rows with an empty id stay put, and rows whose id is missing from newIds are
        // dropped. Example: rows A,B,C with ids a,b,c and newIds [c,a]. A moves to index 1, giving
        // B,A,C. B is dropped, giving A,C. C moves to index 0, giving C,A.
        final QuoteList rows = getCurrentAdapter().getPage().getRows();
        // The loop walks this copy, so removing and inserting in rows does not disturb the
        // iteration.
        final List<QuotePersistentItem> old = new ArrayList<>(rows);
        final List<String> newIdsList = Arrays.asList(newIds);
        for (QuotePersistentItem item : old) {
            final String persistedId = item.getLocalId();
            if (StringUtils.isNotEmpty(persistedId)) {
                rows.remove(item);
            }
            final int index = StringUtils.isNotEmpty(persistedId) ? newIdsList.indexOf(persistedId) : -1;
            if (index >= 0) {
                rows.add(index, item);
            }
        }
        // Stored only if the page changed; the adapter then rebuilds its rows from the page.
        pageTracker().storeIfChanged();
        getCurrentAdapter().notifyRowsChanged();
    }

    @Override
    public void onResumeGuarded() {
        boolean setupPages = false;
        // Setup runs only on the first resume. A subscription that is not yet ready gets a new
        // listener; a ready one already holds a listener, which is rebound to this fragment
        // instead of replaced.
        if (m_pageSwiper == null) {
            setupPages = true;
            if (!quotesSubscription().isReadyFlag()) {
                m_tableRowListener = new QuotesDataListener(this);
                quotesSubscription().setQuotesHolder(m_tableRowListener);
            } else {
                m_tableRowListener = quotesSubscription().getQuotesHolder();
                m_tableRowListener.setFragment(this);
            }

            m_pageSwiper = new PageSwiper(this, (ViewFlipper) getView().findViewById(R.id.swiper));
        }

        // Runs on every resume, before the base resume, restoring the current page's saved state
        // if a page view exists.
        restoreCurrentPage();

        super.onResumeGuarded();

        // The sort on first layout is requested only on the resume that created the swiper.
        if (setupPages) {
            requestPageSortOnFirstLayout();
        }
    }

    @Override
    public void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab libraryTab) {
        // disabled
    }

    @Override
    public QuotesPageTracker pageTracker() {
        // Null while there is no quotes subscription.
        return quotesSubscription() == null ? null : quotesSubscription().pageTracker();
    }

    /**
     * Null by default; PageViewHolder adds this listener only when it is non-null.
     */
    public RecyclerView.OnScrollListener quotePageScrollListener() {
        return null;
    }

    @Override
    public void refreshIfNeeded(boolean isApiAction) {
        final QuotesSubscription2 subscription = quotesSubscription();
        // Runs only when a reload is pending, and the flag is cleared first. Subscriptions, rows
        // adapter and swiper are torn down before availability is rechecked and the current page
        // restored.
        if (subscription.isPendingReload()) {
            subscription.setPendingReload(false);
            subscription.unsubscribe();
            subscription.setRowsAdapter(null);
            m_pageSwiper.reset();
            subscription.resetSubscriptions();
            checkDataAvailability();
            restoreCurrentPage();
            ignoreInitialTabIndex(isApiAction);
        }
    }

    @Override
    public int resolveIndex(atws.shared.ui.PageSwiper.PageIndex newPage) {
        // The requested page is ignored and the tracker's current index is returned, so a switch
        // never moves to another page.
        return currentPageIndex();
    }

    @Override
    public void restoreCurrentPage() {
        final atws.shared.ui.PageSwiper.PageViewHolder currPageControlHolder = getCurrPageControlHolder();
        if (currPageControlHolder != null) {
            getCurrentAdapter().restoreState(currPageControlHolder.getRecyclerView());
        }
    }

    @Override
    public abstract void showProgressBar();

    @Override
    public boolean startSearch(Activity activity) {
        // The result comes back through onActivityResultGuarded, which passes it to
        // setActivityResult.
        startActivityForResult(SelectContractIntents.createBaseIntent(activity), RequestCodes.SEARCH);
        return true;
    }

    /**
     * View holder for one page: sets up its RecyclerView with a divider, no item animator, the
     * fragment's row click listener and a visible-rows scroll listener, and removes the click and
     * visible-rows listeners in onRecycle.
     */
    public class PageViewHolder extends atws.shared.ui.PageSwiper.PageViewHolder {
        public final OneWayScrollPaceableRecyclerView recyclerView3;
        public final VisibleRowsScrollListener scrollListener;

        public PageViewHolder(QuotesAdapter data, View view, OneWayScrollPaceableRecyclerView recyclerView, DividerItemDecoration2 divider) {
            super(data, view, recyclerView);

            // Kept with its concrete type so onDetach can pass it to the scroll listener.
            this.recyclerView3 = recyclerView;

            //set a default divider!
            recyclerView.addItemDecoration(divider);

            // With no item animator, row updates are not animated.
            recyclerView.setItemAnimator(null);
            recyclerView.allowHorizontalScroll(false);
            recyclerView.setOnRowClickListener(m_listItemClick);

            scrollListener = new VisibleRowsScrollListener();
            recyclerView.addOnScrollListener(scrollListener);

            if (quotePageScrollListener() != null) {
                recyclerView.addOnScrollListener(quotePageScrollListener());
            }

            view.setTag(recyclerView);

            AccessibilityHelper.setDefaultAccessibilityDelegate(recyclerView);
        }

        @Override
        public void onRecycle() {
            super.onRecycle();
            final OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
            // Removes the row click and visible-rows listeners the constructor added.
            recyclerView.setOnRowClickListener(null);
            recyclerView.removeOnScrollListener(scrollListener);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // A last visible-rows update, with the flag true, as the page detaches.
            scrollListener.updateVisibleRows(recyclerView3, true);
        }
    }

    public class PageSwiper extends atws.shared.ui.PageSwiper {
        public PageSwiper(atws.shared.ui.PageHost host, ViewFlipper container) {
            super(host, container, true);
        }

        public void subscribeCurrentPage() {
            final atws.shared.ui.PageSwiper.PageViewHolder holder = getCurrentViewHolder();
            if (holder != null) {
                final QuotesAdapter data = (QuotesAdapter) holder.getData();
                subscribeWhenReady(data);
            }
        }

        private void subscribeWhenReady(final QuotesAdapter adapter) {
            // With a selected row, a selection refresh is posted 600 ms ahead on the current
            // RecyclerView, and skipped if no holder is current at this moment; without a selected
            // row the rows are reset at once.
            if (adapter.hasSelectedRow()) {
                final atws.shared.ui.PageSwiper.PageViewHolder currentViewHolder = pageSwiperOf(SimpleQuotesFragment.this).getCurrentViewHolder();
                if (currentViewHolder != null) {
                    currentViewHolder.getRecyclerView().postDelayed(() -> refreshPage(adapter), 600L);
                }
            } else {
                adapter.resetRows();
            }
        }

        private void refreshPage(QuotesAdapter adapter) {
            adapter.refreshSelection();
        }

        private void unsubscribeOtherPages() {
            // Marks every page's adapter unsubscribed, the current one included; onPageSwitched
            // subscribes that one again right after. A true result from setSubscribedState is
            // logged as a warning.
            for (atws.shared.ui.PageSwiper.PageViewHolder holder : (List<atws.shared.ui.PageSwiper.PageViewHolder>) getViewHolders()) {
                final QuotesAdapter data = (QuotesAdapter) holder.getData();
                if (data.setSubscribedState(false)) {
                    QuoteRow.logWarning("page " + data.getPage() + " was forcefully unsubscribed while subscribing other page");
                }
            }
        }

        @Override
        public void onSwitchStarted() {
            // do nothing
        }

        /**
         * Both directions are disabled, so the user cannot swipe to another page.
         */
        @Override
        public boolean canShowRight() {
            return false;
        }

        @Override
        public boolean canShowLeft() {
            return false;
        }

        @Override
        public void onPageSwitched(atws.shared.ui.PageSwiper.PageIndex index) {
            // The tracker selects the page before the holder is looked up, and page views are
            // created if none is current. The adapter is reloaded and bound to the shared
            // listener; all pages are unsubscribed and only this one subscribed.
            final int currPageIndex = resolveIndex(index);
            pageTracker().selectPage(currPageIndex);
            atws.shared.ui.PageSwiper.PageViewHolder currentViewHolder = getCurrentViewHolder();
            if (currentViewHolder == null) {
                ensurePageViews();
                currentViewHolder = getCurrentViewHolder();
            }

            final QuotesAdapter data = (QuotesAdapter) currentViewHolder.getData();
            data.reload(data.getPage());
            data.setListener(m_tableRowListener);
            unsubscribeOtherPages();
            data.subscribeData();
            checkDataAvailability();

            final RecyclerView recyclerView = currentViewHolder.getRecyclerView();
            final FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            // The layout stays locked while scroll state is restored; onPageSwitching unlocks it
            // when the page is left.
            lm.setLayoutLocked(true);
            data.restoreState(recyclerView);
            lm.setScrollPending(false);

            // Then the selection is refreshed or the rows reset, and the subscription subscribes
            // its rows.
            subscribeWhenReady(data);
            quotesSubscription().subscribeRows();
        }

        @Override
        public void onPageSwitching(atws.shared.ui.PageSwiper.PageIndex pageIndex) {
            // Saves the outgoing page's scroll state, unsubscribes and reloads its adapter and
            // unlocks its layout; with no page tracker only a warning is logged.
            if (pageTracker() != null) {
                final atws.shared.ui.PageSwiper.PageViewHolder holder = getCurrentViewHolder();
                if (holder != null) {
                    final QuotesAdapter adapter = (QuotesAdapter) holder.getData();
                    adapter.saveState(holder.getRecyclerView());
                    adapter.unsubscribeData();
                    adapter.reloadAndNotify();
                    final FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) holder.getRecyclerView().getLayoutManager();
                    lm.setLayoutLocked(false);
                }
            } else {
                Logger2.warn("onBeforeChange with no current page");
            }
        }
    }
}
