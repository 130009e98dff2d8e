/*
 * Controls a tabbed, swipeable set of watchlist quote pages, each page being a QuotesAdapter shown
 * through a PageViewHolder inside a QuotePageSwiper. The page tracker's current index keeps the
 * tab strip and the swiper in step: picking a tab calls gotoPage, and onPageSwitched selects the
 * page in the tracker and then reselects the matching tab. On a switch, onPageSwitching saves and
 * unsubscribes the outgoing adapter; onPageSwitched reloads the incoming one, unsubscribes every
 * page view and then subscribes the new page. The swiper is built lazily on the first
 * onResumeGuarded, so a search asked for earlier is parked and replayed there. Dialogs for adding
 * and renaming pages, column sync and watchlist import are built in onCreateDialog, and activity
 * results from symbol, column and tab editors lead into page reloads.
 */
package atws.activity.quotes;

import app.quotes.AbstractQuotesPage;

import app.bridge.SubscriptionKeys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.activity.fenlemex.WatchlistLibraryWebAppActivity;
import atws.activity.fenlemex.WatchlistLibraryWebAppSubscription;
import atws.activity.fenlemex.WatchlistNameInputFilter;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.selectcontract.LightweightSearcher;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.PageHost;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.component.AnimationTrace;
import atws.shared.ui.component.VerticalEllipsisForConfig;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.DividerItemDecoration2;
import atws.shared.ui.table.ExpanderRow;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;
import atws.shared.util.StringValidator;

import app.quotes.QuotePage;
import app.quotes.QuotesAdapterHost;
import app.quotes.QuotesChangeListener;
import app.quotes.QuotesPageTracker;
import app.quotes.QuoteRow;

import app.navigation.DialogFactory;
import app.navigation.NavigationHub;
import app.theme.ClarificationUiLogic;
import app.layouts.ColumnFactory;
import app.scanner.ScannerFragmentBase;
import scannerdata.ScannerTypeEntry;
import app.contract.select.ContractSelectedParcelable;
import app.resources2.ResourceStrings;
import app.root.UiHelper;
import contracts.QuotePersistentItem;
import app.contracts.ConidExchange;
import text.StringUtils;
import ui.dialog.ActionDialogBase;

import com.google.android.material.tabs.TabLayout;

import control.ConnectionController;
import control.Record;

import crypto.ContractClarificationOrigin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import utils.Logger2;
import utils.MacAddressProvider;
import utils.ResultCallback;
import utils.TwsLocalBroadcastObserver;

/**
 * Controller of Quotes or Scanner page view.
 */
public abstract class BaseRegularQuotesFragment<T extends QuotesSubscription2> extends BaseQuotesFragment<T> {
    /**
     * Bundle key for the rename dialog: when its args contain it, the int stored under it is used
     * as the title string resource instead of RENAME_WATCHLIST.
     */
    public static final String RENAME_PAGE_TITLE = "BaseQuotesFragment.Dialog.Rename.PageTitle";
    /**
     * Captured when the add and rename dialogs are created; the validators and onPrepareDialog
     * read them, so a dialog must have been created before it is prepared or validated.
     */
    private EditText m_pageRenameEditor, m_pageNameEditor;
    /**
     * Delay in milliseconds between steps of the loading-dot animation driven by
     * m_loadingRunnable.
     */
    private static final int ANIMATION_DELAY = 300;
    /**
     * With swiping enabled, a row count across all pages above this value keeps the swiper limited
     * to the current page; for example 1200 rows gives a limited swiper, while exactly 1000 does
     * not, because the test is strictly greater.
     */
    private static final int ALL_PAGES_ITEMS_COUNT_THRESHOLD = 1000;


    /**
     * Swapped in showProgressBar and hideProgressBar so that exactly one of the quote area and the
     * loading area is visible.
     */
    private View m_quotesLayout, m_loadingLayout;
    private TextView m_loadingSign;

    private TabLayout m_tabView;
    /**
     * Null until the first onResumeGuarded creates it, which is why several accessors test it
     * before use.
     */
    private QuotePageSwiper m_pageSwiper;
    /**
     * Holds a query passed to searchForTicker before the swiper existed; onResumeGuarded replays
     * it through searchForTickerIfNeeded, and a completed search sets it back to null.
     */
    private CharSequence m_toSearchFor = null;
    /**
     * Assigned only from the return value of displayImportDialogIfNeeded.
     */
    private Boolean m_needsFenleMexImport;

    public BaseRegularQuotesFragment() {
        // Construction is logged only when extended logging is on.
        if (ConnectionController.isExtLogEnabled()) Logger2.debug("BaseQuotesFragment()");
    }

    /**
     * Needs the swiper, which exists only after the first onResumeGuarded.
     */
    public void gotoPage(int pageIndex) {
        m_pageSwiper.gotoPage(pageIndex);
    }

    @Override
    public QuotePageSwiper pageSwiper() {
        return m_pageSwiper;
    }

    @Override
    public PageSwiper.PageViewHolder createPageViewHolder(AbstractQuotesPage page) {
        // The pages of this fragment are the QuotesAdapters that createQuotesAdapter made.
        QuotesAdapter adapter = (QuotesAdapter) page;
        // Inflated with no parent, so the root's XML layout params are not applied here; the
        // swiper places the view itself.
        View rootView = getLayoutInflater().inflate(R.layout.quote_page, null, false);
        OneWayScrollPaceableRecyclerView list = (OneWayScrollPaceableRecyclerView) rootView.findViewById(R.id.quotes_list);
        return new PageViewHolder(adapter, rootView, list);
    }

    @Override
    public QuotesAdapter createQuotesAdapter(QuotePage page, boolean mainPage) {
        // Each page gets its own adapter, but all of them share the fragment's row listener and
        // subscription and use this fragment's layout type.
        return new WatchlistQuotesAdapter(this, page, mainPage, m_tableRowListener, quotesSubscription(), layoutType());
    }

    public void gotoPage(int pageIndex, Runnable runnable) {
        m_pageSwiper.gotoPage(pageIndex, runnable);
    }


    @Override
    public void onExpandedRowDataUpdate(ExpanderRow r) {
        // With no swiper or no current page holder the adapter is null and the style update is
        // dropped.
        BaseFixedColumnTableRowAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            adapter.applyStyle(r);
        }
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    /**
     * Acts only on watchlist pages: a scrollable page is copied rather than edited, an empty page
     * whose subscription forbids editing gets no action, and any other page opens the add-quote
     * flow.
     */
    @Override
    public void addRowClicked() {
        QuotePage currPage = pageTracker().getCurrentPage();
        if (currPage.isWatchlist()) {
            if (currPage.isScrollable() || (currPage.getRows().isEmpty() && !((QuotesSubscription2) getSubscription()).canEditWatchlist())) {
                if (currPage.isScrollable()) {
                    copyCurrentPage();
                }
            } else {
                onAddQuote();
            }
        }
    }

    @Override
    public void contractRowClicked(QuoteRow row, QuotesAdapter adapter, int position) {
        // A collapsed expandable row is expanded in place; an expanded or non-expandable row opens
        // the record dialog, whose callback then opens contract details.
        if (row.isExpandable() && !row.isExpanded()) {
            if (!row.isExpanded()) {
                adapter.getExpandLogic().expand(position, adapter.getDisplayedRows());
            }
        } else {
            Record record = row.getRecord();
            if (record == null) {
                Logger2.warn("BaseRegularQuotesFragment.contractRowClicked. Attempt to open Contract Details: record is not set into the Row.");
                return;
            }
            ((QuotesSubscription2) getSubscription()).showRecordDialog(getActivity(), record,
                    () -> openContractDetails(adapter, row, includeAllContractsInQd()));
        }
    }

    public void copyCurrentPage() {
        // The success callback first clears the pending-reload flag on the subscription from
        // SubscriptionKeys, then onTabsEdited reloads the tracker on the UI thread, sets the flag
        // on this fragment's subscription and refreshes; failures only show a snackbar.
        QuotesPageTracker.saveToCcp(pageTracker().getCurrentPage(), new ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                QuotesSubscription2 subscription = SubscriptionKeys.getQuotesSubscription();
                if (subscription != null) {
                    subscription.setPendingReload(false);
                }
                BaseRegularQuotesFragment.this.onTabsEdited();
            }

            @Override
            public void onError(String msg) {
                BaseUIUtil.showSnackbar(getActivity(), getView(), msg, false);
            }
        });
    }

    /**
     * Differs from SymbolQuotesAdapter only in giving placeholder rows a FakeRowViewHolder.
     */
    public class WatchlistQuotesAdapter extends SymbolQuotesAdapter {
        public WatchlistQuotesAdapter(ActivityHost activity, QuotePage page, boolean mainAdapter, QuotesChangeListener listener, QuotesSubscription2 subscription, String layoutType) {
            super(activity, page, mainAdapter, listener, subscription, layoutType);
        }

        @Override
        public BaseFixedColumnTableRowAdapter.PlaceholderHolder createPlaceholderHolder(View rowView) {
            return new FakeRowViewHolder(rowView);
        }
    }

    public class FakeRowViewHolder extends BaseFixedColumnTableRowAdapter.PlaceholderHolder {
        /**
         * Bound to this row's itemView at construction; reset() uses it to show clarification for
         * contracts of the current page.
         */
        public final ClarificationUiLogic clarificationHelper = new ClarificationUiLogic(itemView, -1);

        public FakeRowViewHolder(View rowView) {
            super(rowView);
            // When the subscription manager reports GFIS disabled, both the GFIS view and the FAB
            // placeholder are hidden; a missing view only logs a warning, so row creation still
            // goes on.
            if (!ConnectionController.getInstance().getSubscriptionManager().isGfisEnabled()) {
                View gfis = rowView.findViewById(R.id.gfis);
                View fabPlaceHolder = rowView.findViewById(R.id.fab_placeholder);
                if (gfis != null) {
                    gfis.setVisibility(View.GONE);
                } else {
                    Logger2.warn("Missing GFIS view from fake row - unexpected");
                }
                if (fabPlaceHolder != null) {
                    fabPlaceHolder.setVisibility(View.GONE);
                } else {
                    Logger2.warn("Missing FAB placeholder view from fake row - unexpected");
                }
            }
        }

        @Override
        public void reset() {
            // Clarification is shown only when the subscription reports invalid contracts: each row's contract, by its conid.
            List<QuotePersistentItem> invalidContracts = ((QuotesSubscription2) getSubscription()).filterRowsWithoutSecType(pageTracker().getCurrentPage());
            // An empty list makes no call to the clarification helper.
            if (!invalidContracts.isEmpty()) {
                clarificationHelper.showAll(invalidContracts.stream().map(row -> row.getConIdEx().getConidString()).collect(java.util.stream.Collectors.toList()), ContractClarificationOrigin.CONTRACT);
            }
        }
    }

    /**
     * Wires a page's list for the swiper: the constructor adds a divider, drops the item animator,
     * forwards horizontal scroll and row clicks, and attaches a visible-rows listener; onRecycle
     * detaches the three listeners when the view is reused.
     */
    public class PageViewHolder extends PageSwiper.PageViewHolder {
        public final OneWayScrollPaceableRecyclerView recyclerView2;
        public final VisibleRowsScrollListener rowScrollListener;

        public PageViewHolder(QuotesAdapter adapter, View rootView, OneWayScrollPaceableRecyclerView list) {
            super(adapter, rootView, list);
            recyclerView2 = list;
            list.addItemDecoration(new DividerItemDecoration2(getContext()));
            // With no item animator, row changes are drawn at once with no item animation.
            list.setItemAnimator(null);
            list.setHScrollListener(hScroll -> onHorizontalScroll(hScroll));
            list.setOnRowClickListener(m_listItemClick);
            rowScrollListener = new VisibleRowsScrollListener();
            list.addOnScrollListener(rowScrollListener);
            // The root view carries its list as a tag, so code holding only the root can reach the
            // list.
            rootView.setTag(list);
        }

        public OneWayScrollPaceableRecyclerView getListView() {
            return recyclerView2;
        }

        /** The adapter of the page, which the holder was made with. */
        public QuotesAdapter getAdapter() {
            return (QuotesAdapter) getData();
        }

        @Override
        public void onRecycle() {
            // Only the scroll, row-click and visible-rows listeners are removed; the divider
            // decoration added in the constructor stays on the list.
            super.onRecycle();
            OneWayScrollPaceableRecyclerView list = getListView();
            list.setHScrollListener(null);
            list.setOnRowClickListener(null);
            list.removeOnScrollListener(rowScrollListener);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Gives the visible-rows listener a last update for this list, with the flag set to
            // true, as the page is detached.
            rowScrollListener.updateVisibleRows(recyclerView2, true);
        }

        public final void onHorizontalScroll(boolean hScroll) {
            // Tells the swiper whether this list is currently scrolling horizontally.
            BaseRegularQuotesFragment.this.pageSwiper().setHorizontalScrolling(hScroll);
        }
    }

    public boolean isAnimationRunning() {
        // False before the swiper exists; onListItemClick uses this to ignore clicks while a page
        // animation runs.
        return m_pageSwiper != null && m_pageSwiper.isAnimating();
    }

    /**
     * Adapts PageSwiper callbacks to quotes: onPageSwitching tears down the outgoing page,
     * onPageSwitched brings up the incoming one, and canShowLeft and canShowRight ask the page
     * tracker.
     */
    public class QuotePageSwiper extends PageSwiper {
        /**
         * Stamped in onPageSwitching, and only while AnimationTrace is enabled; read to log
         * elapsed milliseconds.
         */
        public long animationStartTime;

        public QuotePageSwiper(PageHost pages, ViewFlipper pager, boolean initLimited) {
            super(pages, pager, initLimited);
        }

        public void refreshCurrentPage() {
            PageSwiper.PageViewHolder ph = getCurrentViewHolder();
            if (ph != null) {
                QuotesAdapter adapter = (QuotesAdapter) ph.getData();
                releaseAdapterWhenIdle(adapter);
            }
        }

        public final void releaseAdapterWhenIdle(final QuotesAdapter adapter) {
            // With no selected row the adapter's rows are reset at once; with a selected row, an
            // unsubscribe is posted 600 ms later on the current page's list, and nothing happens
            // if there is no current holder.
            if (!adapter.hasSelectedRow()) {
                adapter.resetRows();
            } else {
                PageSwiper.PageViewHolder pageHolder = BaseRegularQuotesFragment.this.pageSwiper().getCurrentViewHolder();
                if (pageHolder != null) {
                    pageHolder.getRecyclerView().postDelayed(() -> adapter.unsubscribeData(), 600L);
                }
            }
        }

        public void gotoPage(int pageNum) {
            gotoPage(pageNum, null);
        }

        public void gotoPage(int pageIndex, Runnable doAfter) {
            PageSwiper.PageIndex targetIdx = new PageSwiper.PageIndex(pageIndex);
            // Direction comes from the sign of the distance to the current page: from page 2,
            // target 5 gives delta 3 and a forward move, target 0 gives delta -2 and a backward
            // move, and target 2 switches with no animation. doAfter is handed on in every case.
            int delta = pageIndex - BaseRegularQuotesFragment.this.currentPageIndex();
            if (delta > 0) {
                showPageForward(targetIdx, doAfter);
            } else if (delta < 0) {
                showPageBackward(targetIdx, doAfter);
            } else {
                Logger2.info("QuotePageSwiper.gotoPage() no page change animation required");
                showPageWithoutAnimation(targetIdx, doAfter);
            }
        }

        /**
         * Forcefully unsubscribes the adapters of all page views.
         */
        public final void unsubscribeOtherPages() {
            for (PageSwiper.PageViewHolder holder : getViewHolders()) {
                QuotesAdapter adapter = (QuotesAdapter) holder.getData();
                // The debug line is written only when setSubscribedState returns true.
                if (adapter.setSubscribedState(false)) {
                    QuoteRow.logDebug("page " + adapter.getPage() + " was forcefully unsubscribed while subscribing other page");
                }
            }
        }

        @Override
        public void onSwitchStarted() {
            if (AnimationTrace.enabled) {
                // Nanoseconds are divided by one million to log milliseconds; 45,000,000 ns since
                // the stamp logs 45.0 ms.
                Logger2.warn("animationStarted in " + ((System.nanoTime() - animationStartTime) / 1000000.0) + " ms");
                AnimationTrace.mark("animationStarted");
            }
        }

        @Override
        public void onPageRemoved(View viewHolder) {
            if(AnimationTrace.enabled) {
                AnimationTrace.trace("onAfterChange+");
            }
        }

        @Override
        public boolean canShowRight() {
            // False while there is no tracker, that is with no quotes subscription, or when the
            // tracker has no next page.
            return BaseRegularQuotesFragment.this.pageTracker() != null && BaseRegularQuotesFragment.this.pageTracker().hasNextPage();
        }

        @Override
        public boolean canShowLeft() {
            return BaseRegularQuotesFragment.this.pageTracker() != null && BaseRegularQuotesFragment.this.pageTracker().hasPreviousPage();
        }

        @Override
        public void onPageSwitched(PageSwiper.PageIndex pageIdx) {
            // The tab strip starts disabled in onViewCreatedGuarded when there is no page holder
            // yet, and the first completed switch enables it.
            m_tabView.setEnabled(true);
            int pageIndex = BaseRegularQuotesFragment.this.resolveIndex(pageIdx);
            // The tracker is updated first, so currentPageIndex already returns the new page in
            // updatePageIndicator and in later calls.
            pageTracker().selectPage(pageIndex);

            PageSwiper.PageViewHolder holder = getCurrentViewHolder();
            if (holder == null) {
                // If no page views exist yet, they are built and the lookup is repeated.
                ensurePageViews();
                holder = getCurrentViewHolder();
            }
            final QuotesAdapter currentAdapter = (QuotesAdapter) holder.getData();
            if (BaseRegularQuotesFragment.this instanceof QuotesFragment) QuoteRow.logDebug("onAfterChange.currentAdapter.loadPage:" + currentAdapter.getPage());
            currentAdapter.reload(currentAdapter.getPage());
            currentAdapter.setListener(m_tableRowListener);
            // unsubscribeOtherPages walks every page view holder, so the current adapter
            // subscribes only after it, keeping that loop from undoing the new subscription.
            unsubscribeOtherPages();
            currentAdapter.subscribeData();
            updatePageIndicator();
            checkDataAvailability();
            final RecyclerView recyclerView = holder.getRecyclerView();
            final FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            // Mirrors onPageSwitching, which makes the outgoing layout manager inactive;
            // activation comes before restoreState so the saved scroll state is applied to an
            // active manager.
            layoutManager.setActive(true);
            currentAdapter.restoreState(recyclerView);
            layoutManager.setNeedsRelayout(false);
            releaseAdapterWhenIdle(currentAdapter);
            quotesSubscription().subscribeRows();
            if (AnimationTrace.enabled) Logger2.warn("animationFinished in " + ((System.nanoTime() - animationStartTime) / 1000000.0) + " ms");
            getActivity().removeDialog(82);
        }

        @Override
        public void onPageSwitching(PageSwiper.PageIndex pageIdx) {
            if (AnimationTrace.enabled) {
                AnimationTrace.trace("onBeforeChange");
                animationStartTime = System.nanoTime();
            }

            // Order for the outgoing page: save its scroll state (onPageSwitched restores it
            // later), unsubscribe its data, report the page as left, and deactivate its layout
            // manager. A missing holder skips all of these.
            final QuotesPageTracker pageTracker = pageTracker();
            if (pageTracker != null) {
                PageSwiper.PageViewHolder holder = getCurrentViewHolder();
                if (holder != null) {
                    QuotesAdapter oldAdapter = (QuotesAdapter) holder.getData();
                    QuoteRow.logDebug("QuotePageSwiper.onBeforeChange page index " + BaseRegularQuotesFragment.this.resolveIndex(pageIdx) + "; currentPageIndex:"
                            + pageTracker.getCurrentIndex() + "; page:" +
                            oldAdapter.getPage() + "; isSubscribed=" + oldAdapter.subscribed);

                    oldAdapter.saveState(holder.getRecyclerView());
                    oldAdapter.unsubscribeData();
                    oldAdapter.onPageLeft();

                    FixedColumnTableLayoutManager llm = (FixedColumnTableLayoutManager) holder.getRecyclerView().getLayoutManager();
                    llm.setActive(false);
                }
            } else {
                Logger2.error("onBeforeChange with no current page");
            }
        }

        @Override
        public void reset() {
            // After the base reset, it returns to the tracker's current page; gotoPage sees a
            // delta of 0 and shows the page without animation.
            super.reset();
            int pageIndex = pageTracker().getCurrentIndex();
            Logger2.info("QuotePageSwiper.refreshView() pageIndex=" + pageIndex);
            gotoPage(pageIndex);
        }
    }

    @Override
    public QuotesAdapter getCurrentAdapter() {
        // Null when the swiper or its current holder is missing; onResumeGuarded and
        // onColumnsEdited use the result without a null test.
        QuotesAdapter result = null;
        if (m_pageSwiper != null) {
            PageSwiper.PageViewHolder ph = getCurrPageControlHolder();
            if (ph != null) {
                result = (QuotesAdapter) ph.getData();
            }
        }
        return result;
    }

    @Override
    public QuotesAdapterHost getIQuotesAdapter() {
        return getCurrentAdapter();
    }

    private final Runnable m_loadingRunnable = new Runnable() {
        @Override
        public void run() {
            // Cycles the text "", ".", "..", "..." and back to "" every ANIMATION_DELAY ms; the
            // runnable reschedules itself only while the subscription is not ready and the
            // fragment still has an activity, so the chain stops on its own.
            if (!((QuotesSubscription2) getSubscription()).isSubscriptionReady() && getActivity() != null) {
                CharSequence progress = m_loadingSign.getText();
                int len = progress.length();
                m_loadingSign.setText(len < 3 ? progress + "." : "");
                m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
            }
        }
    };

    @Override
    public String layoutType() {
        // Passed to each page adapter and used to resolve the column layout.
        return "WATCHLIST";
    }

    private void initTabs() {
        // One tab per tracker page is added without selecting it; the selection is posted, so it
        // runs after the tabs are laid out.
        for (QuotePage page : pageTracker().getPages()) {
            String pageTitle = pageTracker().getPageName(page);
            m_tabView.addTab(m_tabView.newTab().setText(pageTitle), false);
        }

        m_tabView.post(() -> {
            int indexToSelectFirst = currentPageIndex();
            int argIndex = -1;
            Bundle bundle = getArguments();
            if (bundle != null) {
                argIndex = bundle.getInt("atws.form.quotes.id_or_name", -1);
            }
            // A page index in the arguments overrides the current page once: it is removed after
            // use, so later calls fall back to the current page. With four tabs, index 2 selects
            // the third tab, while index 7 selects nothing, because the tab count must exceed the
            // index. When ignoreInitialTabIndex is true the argument is neither used nor removed.
            if (argIndex > -1 && !ignoreInitialTabIndex()) {
                indexToSelectFirst = argIndex;
                bundle.remove("atws.form.quotes.id_or_name");
                Logger2.info(String.format("intent instruction to select %s Tab", argIndex));
            }
            if (m_tabView.getTabCount() > indexToSelectFirst) {
                m_tabView.getTabAt(indexToSelectFirst).select();
            }
        });
    }

    private void initTabsAndUpdateIndicators() {
        initTabs();
        updatePageIndicator();
    }

    private void registerPage() {
        // Rebuilds the tab strip from scratch after the tracker gained a page, making sure page
        // views exist before the tabs are made.
        m_tabView.removeAllTabs();
        m_pageSwiper.ensurePageViews();
        initTabsAndUpdateIndicators();
    }

    private void renamePage(String pageName) {
        // Empty names are ignored; the tab text changes only when a tab exists at the current
        // index.
        if (!StringUtils.isEmpty(pageName)) {
            pageTracker().renameCurrentPage(pageName);
            if (m_tabView != null && m_tabView.getTabCount() > currentPageIndex()) {
                m_tabView.getTabAt(currentPageIndex()).setText(pageName);
            }
        }
    }

    private void onTabsEdited() {
        // Runs on the UI thread: the tracker reloads, the pending-reload flag is set so that
        // refreshIfNeeded does its work instead of returning, and the scanner-modified flag is
        // cleared.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pageTracker().reload(false);
                quotesSubscription().setPendingReload(true);
                quotesSubscription().setScannerModified(false);
                refreshIfNeeded(true);
            }
        });
    }


    private void onColumnsEdited() {
        final QuotesAdapter adapter = getCurrentAdapter();
        // Data is dropped now and requested again on a later pass of the message loop, after which
        // a relayout is requested and the adapter notified. The no-argument Handler binds to the
        // calling thread's Looper, so this must be called on a thread that has one.
        adapter.unsubscribeDataInternal(false);
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.subscribeData();
                RecyclerView listCtrl = null;
                PageSwiper.PageViewHolder holder = getCurrPageControlHolder();
                if (holder != null) {
                    listCtrl = holder.getRecyclerView();
                }
                if (listCtrl != null) {
                    FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) listCtrl.getLayoutManager();
                    layoutManager.setNeedsRelayout(true);
                }
                adapter.notifyChange();
            }
        });
    }

    public void moveQuoteRows(String[] destinationPages, Object[] rowsPerPages) {
        // The two arrays are parallel: destinationPages[i] names a page and rowsPerPages[i] is a
        // String[] of its row ids. Pages that are not found (index -1) and empty id lists are
        // skipped, and ids are looked up only among the current adapter's rows.
        BaseFixedColumnTableRowAdapter adapter = getCurrentAdapter();
        for (int i = 0; i < destinationPages.length; i++) {
            String page = destinationPages[i];
            String[] pageRowIds = (String[]) rowsPerPages[i];
            int pageIndex = pageTracker().indexOfPage(page);
            if (pageRowIds.length > 0 && pageIndex >= 0) {
                QuotePage pageObj = pageTracker().getPageAt(pageIndex);
                for (String rowId : pageRowIds) {
                    QuotePersistentItem row = getRowByConidFromRows(adapter.getRows(), rowId);
                    // Because && binds tighter than ||, a row is skipped when it was not found
                    // while isSecure() is false, or when the destination page already holds it.
                    // A row that was not found is never added.
                    if (row == null && !MacAddressProvider.getInstance().isSecure() || QuotesPageTracker.containsRow(pageObj, row)) {
                        Logger2.warn("onSymbolsEdited: Failed to add symbol to page " + rowId);
                    } else if (row != null) {
                        QuotesPageTracker.addRowTo(pageObj, row);
                    }
                }
            }
        }
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        // Market data availability updates are declined for every page of this fragment.
        return false;
    }

    private Dialog onCreateAddPageDialog(int _id) {
        // For an empty name it shows a snackbar; for a unique name it adds and selects the page,
        // rebuilds the tabs and moves to page 0; for a taken name it shows a snackbar. The editor
        // is cleared after any non-empty attempt, and the validator returns true in all three
        // cases.
        StringValidator validator = editText -> {
            String pageName = m_pageNameEditor.getText().toString().trim();
            Activity activity = getActivity();
            if (StringUtils.isEmpty(pageName)) {
                BaseUIUtil.showSnackbar(activity, getView(), ResourceStrings.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY), false);
            } else {
                QuotesPageTracker pageTracker = pageTracker();
                if (pageTracker.isNewNameUnique(pageName)) {
                    pageTracker.addPageAndSelect(pageName);
                    registerPage();
                    m_pageSwiper.gotoPage(0);
                } else {
                    BaseUIUtil.showSnackbar(activity, getView(), ResourceStrings.getString(R.string.PAGE_NAME_ALREADY_USED), false);
                }
                m_pageNameEditor.getText().clear();
            }
            return true;
        };
        StringValidator.DialogInput editText = UiHelper.createInputDialog(
                R.layout.page_add_dialog,
                activity(),
                _id,
                ResourceStrings.getString(R.string.NAME_YOUR_WATCHLIST),
                ResourceStrings.getString(R.string.WATCHLIST_NAME),
                ResourceStrings.getString(R.string.SAVE),
                ResourceStrings.getString(R.string.SAVE),
                validator);

        // On every dismissal the tab of the tracker's current page is selected again, provided
        // that tab exists.
        editText.getDialog().setOnDismissListener(dialog -> {
            if (m_tabView.getTabCount() > currentPageIndex()) {
                m_tabView.getTabAt(currentPageIndex()).select();
            }
        });

        m_pageNameEditor = editText.getInput();
        m_pageNameEditor.setFilters(new InputFilter[]{new WatchlistNameInputFilter(getActivity())});
        return editText.getDialog();
    }

    private Dialog onCreateRenamePageDialog(int _id, Bundle bundle) {
        // Returns false and shows a toast when the name is not available, otherwise true.
        // renamePage ignores empty names, so an empty name that passes isNameAvailable returns
        // true with no rename.
        StringValidator validator = editText -> {
            String newName = m_pageRenameEditor.getText().toString().trim();

            boolean nameValidated = false;
            if (pageTracker().isNameAvailable(newName)) {
                renamePage(newName);
                nameValidated = true;
            } else {
                Toast.makeText(getContext(), R.string.PAGE_NAME_ALREADY_USED, Toast.LENGTH_LONG).show();
            }
            return nameValidated;
        };

        int resId = R.string.RENAME_WATCHLIST;
        // A title resource in the args takes the place of the default rename title.
        if (bundle != null && bundle.containsKey(RENAME_PAGE_TITLE)) {
            resId = bundle.getInt(RENAME_PAGE_TITLE);
        }

        StringValidator.DialogInput editText = UiHelper.createInputDialog(
                R.layout.page_add_dialog,
                activity(),
                _id,
                ResourceStrings.getString(resId),
                ResourceStrings.getString(R.string.WATCHLIST_NAME),
                ResourceStrings.getString(R.string.SAVE),
                ResourceStrings.getString(R.string.SAVE),
                validator);

        m_pageRenameEditor = editText.getInput();

        m_pageRenameEditor.setFilters(new InputFilter[]{new WatchlistNameInputFilter(getActivity())});

        return editText.getDialog();
    }

    @Override
    public void showProgressBar() {
        m_loadingLayout.setVisibility(View.VISIBLE);
        m_quotesLayout.setVisibility(View.GONE);
        // Starts the dot animation; m_loadingRunnable keeps rescheduling itself until the
        // subscription is ready.
        m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
    }

    @Override
    public void hideProgressBar() {
        m_loadingLayout.setVisibility(View.GONE);
        m_quotesLayout.setVisibility(View.VISIBLE);
    }

    public void hideTabs() {
        ((TabLayout) findViewById(R.id.tabs)).setVisibility(View.GONE);
    }

    public void showNextPage() {
        m_pageSwiper.showRightPage();
    }

    public void showPrevPage() {
        m_pageSwiper.showLeftPage();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.quotes_new, container, false);

        m_quotesLayout = root.findViewById(R.id.quotes_layout);
        m_loadingLayout = root.findViewById(R.id.loading_layout);
        m_loadingSign = (TextView) root.findViewById(R.id.loading_sign);

        // With a tracker present, the add-tab button opens the add-page dialog while the page
        // count is below pageNumberLimit(); otherwise it shows the limit in a snackbar and returns
        // to the current page. With no tracker the click does nothing.
        root.findViewById(R.id.add_tab_text).setOnClickListener(view -> {
            QuotesPageTracker tracker = pageTracker();
            if (tracker != null) {
                if (tracker.getPageCount() < pageNumberLimit()) {
                    showDialog(103);
                } else {
                    BaseUIUtil.showSnackbar(getActivity(), getView(),  ResourceStrings.format(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, Integer.toString(pageNumberLimit())), false);
                    m_pageSwiper.gotoPage(currentPageIndex());
                }
            }
        });

        return root;
    }

    @Override
    public void onListItemClick(int index, RecyclerView.Adapter listCtrl) {
        // Row clicks are dropped while the swiper is animating.
        if (isAnimationRunning()) {
            Logger2.debug("animation is running - do nothing on list item click");
        } else {
            super.onListItemClick(index, listCtrl);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity parent) {
        // Ids 103 and 5 build the add and rename dialogs; 80 and 202 confirm turning column-layout
        // sync on or off, each then marking the scanner as modified and running onResumeGuarded
        // again; 141 asks whether to import watchlists.
        switch (id) {
            case 103:
                return onCreateAddPageDialog(id);
            case 5:
                return onCreateRenamePageDialog(id, args);
            case 80:
                return BaseUIUtil.createDialogWithTitle(
                        getContext(),
                        "",
                        R.string.SYNC_COLUMNS,
                        R.string.CANCEL,
                        () -> {
                            AppConfig.instance.setSyncColumnsLayout(true);
                            quotesSubscription().setScannerModified(true);
                            onResumeGuarded();
                        },
                        null,
                        ResourceStrings.getString(R.string.SYNC_COLUMNS) + "?");
            case 141:
                // A library tab is read only when the args carry one; without it the tab is null,
                // which decides both the message and the button actions below.
                WatchlistToCcpStorageMgr.LibraryTab libraryTab = (args == null || !args.containsKey("atws.activity.ccp_cloud.watchlist.tab")) ?
                        null :
                        (WatchlistToCcpStorageMgr.LibraryTab) args.getSerializable("atws.activity.ccp_cloud.watchlist.tab");
                Logger2.log("BaseQuotesFragment: show WATCH_LIST_CCP_S3_IMPORT_DIALOG, libraryTab=" + libraryTab, true);
                String message = libraryTab == WatchlistToCcpStorageMgr.LibraryTab.SYSTEM ?
                        ResourceStrings.getTemplateString(R.string.APP_PROVIDES_PREDEFINED_LISTS_WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS, "${mobileTws}") :
                        ResourceStrings.getString(R.string.WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS);
                final WatchlistToCcpStorageMgr.LibraryTab selectedTab = libraryTab;
                return BaseUIUtil.newAlertDialogBuilder(parent).setMessage(message)
                        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger2.info("BaseQuotesFragment: user confirmed WATCH_LIST_CCP_S3_IMPORT_DIALOG");
                                // With no tab the subscription is asked for watchlists with true
                                // (and with false on No); with a tab, Yes opens the library at
                                // that tab. Either answer resets the stored import flags, and the
                                // dialog can't be cancelled, so one of the two buttons must be
                                // pressed.
                                if (selectedTab == null) {
                                    quotesSubscription().requestWatchlists(true);
                                } else {
                                    openWatchlistLibrary(selectedTab);
                                }
                                WatchlistToCcpStorageMgr.resetPersistentFlags();
                            }
                        })
                        .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger2.info("BaseQuotesFragment: user rejected WATCH_LIST_CCP_S3_IMPORT_DIALOG");
                                WatchlistToCcpStorageMgr.resetPersistentFlags();
                                if (selectedTab == null) {
                                    quotesSubscription().requestWatchlists(false);
                                }
                                // Only a BaseActivity parent is told to proceed after the user
                                // says No.
                                if (parent instanceof BaseActivity) {
                                    ((BaseActivity) parent).baseLogic().proceedAfterDialog((BaseActivity) parent);
                                }
                            }
                        })
                        .setCancelable(false).create();
            case 202:
                return BaseUIUtil.createDialogWithTitle(
                        getContext(),
                        ResourceStrings.getString(R.string.UNSYNC_COLUMNS_DESCRIPTION),
                        R.string.UNSYNC_COLUMNS,
                        R.string.CANCEL,
                        () -> {
                            AppConfig.instance.setSyncColumnsLayout(false);
                            quotesSubscription().setScannerModified(true);
                            onResumeGuarded();
                        },
                        null,
                        ResourceStrings.getString(R.string.UNSYNC_COLUMNS) + "?");


            default:
                return super.onCreateDialog(id, args, parent);
        }
    }

    @Override
    public boolean onPrepareDialog(int _id, Dialog dialog, Bundle args) {
        // Returns true for the rename (5) and column-sync (80) dialogs, which it fills in, and
        // false for any other id.
        switch (_id) {
            case 5:
                QuotesPageTracker tracker = pageTracker();
                if (tracker != null) {
                    QuotePage page = tracker.getCurrentPage();
                    String pageName = page != null ? tracker.getPageName(page) : "";
                    // Prefills at most 32 characters: a 40-character name shows its first 32. A
                    // non-empty name is fully selected so typing replaces it.
                    if (pageName.length() > 32) {
                        pageName = pageName.substring(0, 32);
                    }
                    m_pageRenameEditor.setText(pageName);
                    if (StringUtils.isNotEmpty(pageName)) {
                        m_pageRenameEditor.setSelection(0, m_pageRenameEditor.getText().length());
                    }
                }
                return true;
            case 80:
                ((ActionDialogBase) dialog).setDescription(ResourceStrings.getString(R.string.SYNC_COLUMNS_DESCRIPTION_));
                return true;
        }

        return false;
    }

    @Override
    public void onResumeGuarded() {
        // Setup that runs only on the first resume, while there is no swiper yet. A subscription
        // that is not ready gets a new row listener; a ready one keeps its existing listener,
        // which is bound to this fragment.
        if (m_pageSwiper == null) {
            if (!quotesSubscription().isReadyFlag()) {
                m_tableRowListener = new QuotesDataListener(this);
                quotesSubscription().setQuotesHolder(m_tableRowListener);
            } else {
                m_tableRowListener = quotesSubscription().getQuotesHolder();
                m_tableRowListener.setFragment(this);
            }

            boolean initLimited = true;
            // Limited mode is kept unless swiping is enabled and the total row count is at most
            // ALL_PAGES_ITEMS_COUNT_THRESHOLD.
            if (PageSwiper.isSwipeEnabled()) {
                int totalPagesItems = pageTracker().countRows();
                if (totalPagesItems > ALL_PAGES_ITEMS_COUNT_THRESHOLD) {
                    Logger2.log(String.format("QuotesActivity populating only one current page since all pages items %s > %s", totalPagesItems, ALL_PAGES_ITEMS_COUNT_THRESHOLD), true);
                } else {
                    initLimited = false;
                }

            } else {
                Logger2.log("QuotesActivity populating only one current page based on PageSwiper.preload value.", true);
            }
            // Needs the fragment's view, so this must run after onCreateView; a search queued
            // before now is replayed right after.
            m_pageSwiper = new QuotePageSwiper(this, (ViewFlipper) getView().findViewById(R.id.swiper), initLimited);
            searchForTickerIfNeeded();
        }
        super.onResumeGuarded();
        // Runs on every resume: scroll state is restored, a single row is expanded, and the
        // flipper takes focus. getCurrentAdapter must already return an adapter here.
        restoreCurrentPage();
        getCurrentAdapter().expandSingleRow();
        m_pageSwiper.requestFlipperFocus();
    }

    @Override
    public PageSwiper.PageViewHolder getCurrPageControlHolder() {
        return m_pageSwiper != null ? m_pageSwiper.getCurrentViewHolder() : null;
    }

    @Override
    public void onViewCreatedGuarded(View root, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(root, savedInstanceState);
        createPageIndicator();
        if (getCurrPageControlHolder() == null) {
            m_tabView.setEnabled(false);//Disable on start, will be enabled on page switch
        }
        // The broadcast observer is added to the view lifecycle, not the fragment's; on the
        // scroll-up action it smooth-scrolls the current page's list when the swiper, holder and
        // list all exist.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("atws.SCROLL_UP_ACTION"),
                (Function2<Context, Intent, Unit>) (context, intent) -> {
                    if (m_pageSwiper != null) {
                        PageSwiper.PageViewHolder pageHolder = m_pageSwiper.getCurrentViewHolder();
                        if (pageHolder != null) {
                            OneWayScrollPaceableRecyclerView recyclerView = pageHolder.getRecyclerView();
                            if (recyclerView != null) {
                                recyclerView.smoothScrollToPosition(-10);
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }));
    }

    @Override
    public void onAttachGuarded(Context ctx) {
        super.onAttachGuarded(ctx);
        // m_needsFenleMexImport stays null until displayImportDialogIfNeeded has run. The
        // watchlist library tooltip shows only after that method ran and found no import needed.
        if (m_needsFenleMexImport != null && !m_needsFenleMexImport) {
            // The tooltip is anchored to the activity's vertical-ellipsis icon, which requires the
            // hosting activity to be a BaseActivity.
            Tooltip t = TooltipFactory.getInstance().createTooltip(ctx, TooltipType.WATCHLIST_LIBRARY, Gravity.END | Gravity.TOP);
            View anchorView = getActivity().findViewById(R.id.vertical_ellipsis_icon_id);
            ((BaseActivity) getActivity()).showTooltip(t, anchorView);
        }
    }

    public void onColumnsConfigure(BaseActivity activity) {
        // The column chooser opens for the layout resolved from the current page and this
        // fragment's layout type; its result comes back as COLUMNS_EDIT.
        WebAppColumnsChooserActivity.startActivityForResult(activity, ColumnFactory.resolveLayout(getCurrentAdapter().getPage(), layoutType()));
    }

    public boolean displayImportDialogIfNeeded() {
        boolean needImport = false;
        QuotesSubscription2 subscription = (QuotesSubscription2) getOrCreateSubscription();
        boolean askConfirmS3Import = subscription.askConfirmS3Import();
        Logger2.log("displayImportDialogIfNeeded() allowCloud=" + ConnectionController.getInstance().getSubscriptionManager().allowCloud()
                + "; askConfirmS3import=" + askConfirmS3Import, true);
        Bundle args = null;
        // The first matching case wins: a pending cloud import confirmation opens the dialog with
        // no args, so its Yes requests watchlists; reserved ids found open the USER library tab;
        // imported region defaults open the SYSTEM tab. The result is kept in
        // m_needsFenleMexImport for the tooltip check in onAttachGuarded.
        if (askConfirmS3Import) {
            Logger2.log("displayImportDialogIfNeeded.needS3Import", true);
            needImport = true;
        } else if (subscription.reservedIdsFound()) {
            Logger2.info("displayImportDialogIfNeeded.reservedIdsFound");
            args = new Bundle();
            args.putSerializable("atws.activity.ccp_cloud.watchlist.tab", WatchlistToCcpStorageMgr.LibraryTab.USER);
            needImport = true;
        } else if (subscription.regionDefaultWatchlistsImported()) {
            Logger2.info("displayImportDialogIfNeeded.regionDefaultWatchlistsImported");
            args = new Bundle();
            args.putSerializable("atws.activity.ccp_cloud.watchlist.tab", WatchlistToCcpStorageMgr.LibraryTab.SYSTEM);
            needImport = true;
        }
        Logger2.log("displayImportDialogIfNeeded:needImport=" + needImport, true);
        if (needImport) {
            showDialog(141, args);
        }
        return m_needsFenleMexImport = needImport;
    }

    @Override
    public void onActivityResultDelayed(int requestCode, int resultCode, Intent data) {
        // Only successful local-search results with data are handled; their text starts a ticker
        // search across all pages.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.LOCAL_SEARCH && data != null) {
            String queryToSearch = data.getStringExtra("atws.selectcontract.local_search_text");
            if (queryToSearch != null) {
                searchForTicker(queryToSearch);
            }
        }
    }

    @Override
    public void onActivityResultInt(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored entirely, with no call to super. A SYMBOLS_EDIT
        // result with null data matches none of the branches and falls through to super.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.SYMBOLS_EDIT && data != null) {
                onSymbolsEdited(data);
            } else if (requestCode == RequestCodes.COLUMNS_EDIT) {
                onColumnsEdited();
            } else if (requestCode == RequestCodes.TABS_EDIT) {
                onTabsEdited();
            } else {
                super.onActivityResultInt(requestCode, resultCode, data);
            }
        }

    }

    public void onSymbolsEdited(Intent data) {
        // Rows are first copied to other pages, then the pages named as modified are reported,
        // then data availability is checked; a result with no extras does none of these.
        Bundle extras = data != null ? data.getExtras() : null;
        if (extras != null) {
            if (extras.containsKey("atws.form.quotes.quotesOtherPageList")) {
                String[] destinationPages = extras.getStringArray("atws.form.quotes.quotesOtherPageList");
                Object[] rowsPerDestinationPage = (Object[]) extras.getSerializable("atws.form.quotes.quotesOtherPageListValues");
                if (rowsPerDestinationPage != null && rowsPerDestinationPage.length > 0) {
                    moveQuoteRows(destinationPages, rowsPerDestinationPage);
                }
            }
            String[] modifiedPages = extras.getStringArray("atws.form.quotes.quotesPageContentModified");
            if (modifiedPages != null) {
                onPageContentChanged(modifiedPages);
            }
            checkDataAvailability();
        }
    }

    @Override
    public void setActivityResult(int requestCode, int resultCode, Intent data) {
        if (ConnectionController.isExtLogEnabled()) {
            Logger2.debug(" QuotesFragment.onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);
        }

        // Column edits mark the subscription for reload whatever the result code. A successful
        // scanner edit schedules a save of the parsed instrument, and a cancelled one with data
        // shows its SCANNER_ERROR text. super runs in every case.
        if (requestCode == RequestCodes.COLUMNS_EDIT) {
            quotesSubscription().setPendingReload(true);
        } else if (requestCode == RequestCodes.SCANNER_EDIT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ScannerTypeEntry instrument = ScannerFragmentBase.parseInstrumentIntent(data);
                quotesSubscription().scheduleScannerSave(instrument);
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                String scannerError = data.getStringExtra("SCANNER_ERROR");
                BaseUIUtil.showSnackbar(getActivity(), ((BaseActivity) getActivity()).contentView(), scannerError, false);
            }
        } 

        super.setActivityResult(requestCode, resultCode, data);
    }

    public boolean startSearch(Activity context) {
        String searchPrompt = ResourceStrings.getString(R.string.GO_TO_SYMBOL_ON_WATCHLIST);
        Intent intent = SelectContractIntents.newLocalSearchIntent(context, searchPrompt, LightweightSearcher.SearchMode.WATCHLIST);
        // The result comes back through onActivityResultDelayed with RequestCodes.LOCAL_SEARCH;
        // the method returns true on every call.
        startActivityForResult(intent, RequestCodes.LOCAL_SEARCH);
        return true;
    }

    public void expandRow(String rId, boolean doDetailsScroll) {
        // All rows are collapsed before the target row expands, so at most that one stays
        // expanded. An empty id does nothing.
        if (StringUtils.isNotEmpty(rId)) {
            QuotesAdapter adapter = getCurrentAdapter();
            adapter.getExpandLogic().collapseAllRows(adapter.getDisplayedRows());
            adapter.setExpanded(rId, -1);
            if (doDetailsScroll && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    private void scrollTo(OneWayScrollPaceableRecyclerView listCtrl, int selectedIdx) {
                        listCtrl.scrollToRow(selectedIdx);
                    }

                    @Override
                    public void run() {
                        // Finds the expanded row among the displayed rows and posts the scroll to
                        // the list, so it runs after pending layout; an index of -1 or no current
                        // holder means no scroll.
                        List rows = adapter.getDisplayedRows();
                        QuoteRow row = (QuoteRow) adapter.getExpandedRow();
                        if (rows != null && row != null) {
                            int selectedIdx = rows.indexOf(row);
                            PageSwiper.PageViewHolder activePage = getCurrPageControlHolder();
                            if (selectedIdx >= 0 && activePage != null) {
                                OneWayScrollPaceableRecyclerView listCtrl = activePage.getRecyclerView();
                                listCtrl.post(() -> scrollTo(listCtrl, selectedIdx));
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void scrollToRowInt(QuotesAdapter adapter, int position, QuotePersistentItem r) {
        QuoteRow row = (QuoteRow) adapter.getSortedRow(position);
        // Only expandable rows are affected: they are expanded by conid id without the detail
        // scroll.
        if (row.isExpandable()) {
            expandRow(row.getSource().getConIdEx().getId(), false);
        }
    }

    @Override
    public QuotesPageTracker pageTracker() {
        // Null when there is no quotes subscription; currentPageIndex and several other callers
        // dereference it without a test.
        return quotesSubscription() == null ? null : quotesSubscription().pageTracker();
    }

    public int pageNumberLimit() {
        return QuotesPageTracker.MAX_PAGES;
    }

    @Override
    public void refreshIfNeeded(boolean ignoreTabIndex) {
        QuotesSubscription2 subscription = quotesSubscription();
        // Does nothing unless a reload is pending. The flag is cleared before the teardown; both
        // the subscription and the activity base's key are unsubscribed, the swiper is reset to
        // the current page, the subscription is renewed and the tabs are rebuilt. ignoreTabIndex
        // is set before initTabs, whose posted selection reads it.
        boolean pageTrackerUpdated = subscription.isPendingReload();
        QuoteRow.logDebug("BaseQuotesFragment.refreshIfNeeded() pageTrackerUpdated=" + pageTrackerUpdated);
        if (pageTrackerUpdated) {
            m_tabView.removeAllTabs();
            subscription.setPendingReload(false);
            QuoteRow.logDebug(" page or pages was changed - refresh pageSwiper view");
            subscription.unsubscribe();
            subscription.getActivityBase().unsubscribe(subscription.getActivityBase().getSubscriptionKey(), true);
            m_pageSwiper.reset();
            subscription.subscribe();
            checkDataAvailability();
            restoreCurrentPage();
            ignoreInitialTabIndex(ignoreTabIndex);
            initTabsAndUpdateIndicators();
        }
    }

    public void openTabEditPage() {
        if (getActivity() != null) {
            QuoteTabEditActivity.openTabEditPage(getActivity());
        }
    }

    @Override
    public void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab libraryTab) {
        Logger2.info(" openWatchlistLibrary:" + libraryTab);
        hideProgressBar();
        refreshIfNeeded(false);
        Activity lastActivity = getActivityIfSafe();
        // Falls back to NavigationHub's current activity when this fragment has none; with
        // neither, only a log line is written.
        if (lastActivity == null) {
            lastActivity = NavigationHub.getCurrentActivity();
        }

        if (lastActivity != null) {
            Intent intent = WatchlistLibraryWebAppActivity.createIntent(lastActivity, WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_CONFIGURATION, libraryTab);
            lastActivity.startActivity(intent);
        } else {
            Logger2.info("BaseRegularQuotesFragment.openWatchlistLibrary failed, no activity found");
        }
    }

    @Override
    public int resolveIndex(PageSwiper.PageIndex pageIndex) {
        // RIGHT and LEFT are relative to the current page and null means the current page: with
        // current page 3, RIGHT gives 4, LEFT gives 2, and any other index is taken as given.
        int result;
        if (pageIndex == PageSwiper.PageIndex.RIGHT) {
            result = currentPageIndex() + 1;
        } else if (pageIndex == PageSwiper.PageIndex.LEFT) {
            result = currentPageIndex() - 1;
        } else if (pageIndex == null) {
            result = currentPageIndex();
        } else {
            result = pageIndex.getIndex();
        }
        return result;
    }

    @Override
    public int currentPageIndex() {
        return pageTracker().getCurrentIndex();
    }

    public void goToPage(String pageName) {
        int pageIndex = pageTracker().indexOfPage(pageName);
        // An unknown name (-1) leaves the page unchanged.
        if (pageIndex != -1) {
            gotoPage(pageIndex);
        }
    }

    public void createPageIndicator() {
        m_tabView = (TabLayout) findViewById(R.id.tabs);
        initTabs();
        m_tabView.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Moving only when the tab differs from the tracker's index means the reselection
                // in updatePageIndicator, made after onPageSwitched has already updated the
                // tracker, does not start a second switch.
                if (position != currentPageIndex()) {
                    m_pageSwiper.gotoPage(position);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        updatePageIndicator();
    }

    public void updatePageIndicator() {
        int currentIdx = currentPageIndex();
        // Nothing is selected when the tab strip is missing or has no tab at the current index.
        if (m_tabView != null && m_tabView.getTabCount() > currentIdx) {
            m_tabView.getTabAt(currentIdx).select();
        }
    }

    @Override
    public void restoreCurrentPage() {
        PageSwiper.PageViewHolder holder = getCurrPageControlHolder();
        if (holder != null) {
            getCurrentAdapter().restoreState(holder.getRecyclerView());
        }
    }

    public void searchForTicker(CharSequence queryToSearch) {
        if (m_pageSwiper != null) {
            // The query is trimmed and upper-cased; a blank query returns at once and leaves
            // m_toSearchFor as it was.
            String searchFor = queryToSearch.toString().trim();
            if (searchFor.length() == 0) return;
            searchFor = searchFor.toUpperCase();
            List<QuotePersistentItem> searchResults = new ArrayList<QuotePersistentItem>();
            List<ConidExchange> searchResultsConids = new ArrayList<ConidExchange>();
            String selectedRowId = null;
            int selectedPageIndex = -1;
            List<QuotePage> pages = pageTracker().getPages();
            for (int pageIndex = 0, pagesNum = pages.size(); pageIndex < pagesNum; pageIndex++) {
                QuotePage currentPage = pages.get(pageIndex);
                List<QuotePersistentItem> rows = currentPage.getRows();
                for (int rowIndex = 0, rowsNum = rows.size(); rowIndex < rowsNum; rowIndex++) {
                    QuotePersistentItem row = rows.get(rowIndex);

                    // A row matches when its first description, underlying or display text starts
                    // with the query, ignoring case; for query "AA" a row whose underlying is
                    // "aapl" matches.
                    boolean matches = StringUtils.isNotEmpty(row.getDescription1()) && row.getDescription1().toUpperCase().startsWith(searchFor);
                    if (!matches) {
                        String underlying = StringUtils.nullToEmpty(row.getUnderlying());
                        matches = underlying.toUpperCase().startsWith(searchFor);
                    }
                    if (!matches) {
                        String displayText = StringUtils.nullToEmpty(row.getDisplayText());
                        matches = displayText.toUpperCase().startsWith(searchFor);
                    }
                    if (matches) {
                        ConidExchange conId = row.getConIdEx();
                        // Contracts are deduplicated across pages by ConidExchange, so the same
                        // contract on two pages counts as one result. The page and row of the
                        // latest new match are kept, which for a single result are that result's.
                        if (!searchResultsConids.contains(conId)) {
                            searchResults.add(row);
                            searchResultsConids.add(conId);
                            ConidExchange rowId = row.getConIdEx();
                            selectedRowId = rowId != null ? rowId.getId() : null;
                            selectedPageIndex = pageIndex;
                        }
                    }
                }
            }
            int resultsSize = searchResults.size();
            // No results show a toast, one result goes to its page and then expands and scrolls to
            // the row, and more results open the search-results screen.
            if (resultsSize == 0) {
                Toast.makeText(getContext(), ResourceStrings.getString(R.string.NO_TICKERS_FOUND), Toast.LENGTH_SHORT).show();
            } else if (resultsSize == 1) {
                String rowId = selectedRowId;
                gotoPage(selectedPageIndex, new Runnable() {
                    @Override
                    public void run() {
                        expandRow(rowId, true);
                    }
                });
            } else {
                displaySearchResultsActivity(searchFor, searchResults, resultsSize);
            }
            m_toSearchFor = null;
        } else {
            // Without a swiper the query is kept for onResumeGuarded to replay.
            m_toSearchFor = queryToSearch;
        }
    }

    public void displaySearchResultsActivity(String queryStrings, List<QuotePersistentItem> searchResults, int resultsSize) {
        Context context = getContext();
        Intent viewIntent = new Intent(context, QuotesSearchActivity.class);
        // Each result is wrapped as a parcelable, and the search text travels as the page name of
        // the results screen.
        ContractSelectedParcelable[] parcelables = new ContractSelectedParcelable[resultsSize];
        for (int k = 0; k < resultsSize; k++) {
            QuotePersistentItem quote = searchResults.get(k);
            parcelables[k] = new ContractSelectedParcelable(quote);
        }

        viewIntent.putExtra("atws.quotes.contracts", parcelables);
        viewIntent.putExtra("atws.quotes.pageName", queryStrings);
        behaviour().openSearchResults(viewIntent);
    }

    public void searchForTickerIfNeeded() {
        CharSequence toSearch = m_toSearchFor;
        if (toSearch != null) {
            searchForTicker(toSearch);
        }
    }

    @Override
    public void addContractToNewPage(QuotesPageTracker tracker, ContractSelectedParcelable[] contracts, int page, final int maxPageSlot) {
        // A page value of -1 means a new page is created and tabs rebuilt, and page 0 is targeted.
        // The contracts are added only after the swiper reaches the page, and then the
        // page-configuration icon is shown or hidden according to whether config items exist.
        if (page == -1) {
            tracker.addNewPage();
            registerPage();
            page = 0;
        }
        pageSwiper().gotoPage(page, new Runnable() {
            @Override
            public void run() {
                addContracts(contracts, maxPageSlot);
                View decorView = getActivity().getWindow().getDecorView();
                VerticalEllipsisForConfig.showHidePageConfigurationIcon(
                        decorView, DialogFactory.hasConfigItems(getActivity()));
            }
        });
    }

    public void addOrRemoveFabPlaceHolder() {

    }

    public List<PageConfigContext> configItemsList() {
        // Returns a new empty list on each call.
        return new ArrayList<PageConfigContext>();
    }
}
