/*
 * Base Android fragment for a paged quotes watchlist table. It adds selected contracts to pages
 * and reconciles the current page's rows with an edited list of row ids. It opens the contract
 * details, search and page-edit screens, and limits market data subscription to rows near the
 * visible viewport. Activity results are not handled when they arrive: setActivityResult stores
 * each one as a runnable that runs once, later run by onResumeGuarded (after refreshIfNeeded) or
 * by onPostResumeGuarded. Subclasses supply the page swiper, page tracker, current adapter and
 * page view holder, and the base class drives them from lifecycle callbacks. A behaviour object,
 * chosen from the fragment mode in onCreateGuarded, decides how the details and search screens are
 * launched.
 */
package atws.activity.quotes;

import app.bridge.ConnectionClient;
import app.bridge.SubscriptionKeys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.AbstractSection;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.base.FragmentMode;
import atws.activity.quotes.edit.QuotesPageEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.quotes.ImpactQuotesPageEditActivity;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.PendingDataAvailability;
import atws.shared.activity.base.SectionFragment;
import atws.shared.app.AppFlags;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.ui.PageHost;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrderHelper;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;

import app.layouts.ColumnFactory;

import app.contract.select.ContractSelectedParcelable;
import app.navigation.NavigationHub;
import app.quotes.AbstractQuotesPage;
import app.quotes.HeaderRow;
import app.quotes.QuotePage;
import app.quotes.QuotesAdapterHost;
import app.quotes.QuotesPageHost;
import app.quotes.QuotesPageTracker;
import app.quotes.QuoteRow;

import contracts.QuotePersistentItem;

import control.AllowedFeatures;
import control.ConnectionController;
import control.MktDataAvailability;
import control.OrderEntryBase;
import control.Record;

import atws.shared.ui.table.ExpanderRow;

import localization.Localization;

import subscription.SubscriptionEntry;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import utils.ErrorDialogInfo;
import utils.FeatureDef;
import utils.Logger2;
import utils.MacAddressProvider;

public abstract class BaseQuotesFragment<T extends QuotesSubscription2> extends BaseFragment<T>
        implements PageHost, SectionFragment, ExpandedRowSubscription.ExpandedRowReceiver, QuotesViewCallbacks, QuotesPageHost {

    /**
     * Static switch shared by every instance. When true, the scroll listener treats the visible
     * range as a single row and subscribes only one extra row beyond it, which shrinks the
     * subscribed frame.
     */
    public static boolean s_simulateShortVisibleQuotesFrame = false;
    /**
     * Click listener given to the table adapters. It forwards to onListItemClick, which separates
     * add rows from contract rows.
     */
    protected final BaseFixedColumnTableRowAdapter.OnRowClickListener m_listItemClick = (position, adapter) -> onListItemClick(position, adapter);
    /**
     * Lower bound on the rows subscribed beyond each edge of the visible range. The margin used is
     * the larger of this value and half the viewport row count: 24 viewport rows give 12, and 6
     * viewport rows give 5.
     */
    public static final int MIN_EXTRA_ROWS_TO_SUBSCRIBE = 5;
    /**
     * Collects pending market data availability notices for the dialog. It is restored from the
     * saved bundle in onCreateGuarded and written back in onSaveInstanceGuarded.
     */
    private PendingDataAvailability m_dataAvailabilityStorage;
    /**
     * The availability dialog while it exists. When it is non-null, showDataAvailabilityDialog
     * updates its message instead of showing a new dialog; clearStorage resets it to null.
     */
    private AlertDialog m_mktDataDialog;
    /**
     * Cached viewport row count. Zero means it has not been computed yet, so getViewportRowsCount
     * computes it once.
     */
    private int m_viewportRowsCount;
    /**
     * Pending result handler that runs once, in onResumeGuarded after refreshIfNeeded; the handler
     * clears this field before it runs.
     */
    private Runnable m_onActivityResultRunnable;
    /**
     * Pending handler for delayed-add results, run from onPostResumeGuarded, which comes after the
     * regular resume handling.
     */
    private Runnable m_onActivityResultRunnableDelayed;
    /**
     * Assigned in onCreateGuarded, so onAddQuote and openContractDetails need that callback to
     * have run first.
     */
    private QuotesFragmentBehaviour m_behaviour;

    // Indicates to ignore initial tab selection on resume.
    private boolean m_ignoreInitialTabIndex;
    /**
     * Root view captured in onViewCreatedGuarded. Delayed scrolls, posted work and layout
     * listeners all go through it, so those paths need the view to exist.
     */
    private View m_rootView;
    protected QuotesDataListener m_tableRowListener;

    /**
     * onCreateGuarded sets this to true when the fragment is restored from saved state.
     * onResumeGuarded passes the value to refreshIfNeeded.
     */
    public void ignoreInitialTabIndex(boolean ignoreInitialTabIndex) {
        m_ignoreInitialTabIndex = ignoreInitialTabIndex;
    }

    public boolean includeAllContractsInQd() {
        return true;
    }

    public void onAddQuote() {
        onAddQuote(null);
    }

    public boolean ignoreInitialTabIndex() {
        return m_ignoreInitialTabIndex;
    }

    /**
     * Builds a select-contract intent and passes it to the behaviour; nothing happens while the
     * fragment has no context. The result comes back through onActivityResult and
     * setActivityResult, and a successful selection reaches onAddContracts.
     */
    public void onAddQuote(String title) {
        Context context = getContext();
        if (context != null) {
            m_behaviour.openContractSearch(
                    SelectContractIntents.newSelectContractIntent(context, false, null,
                            title));
        }
    }

    @Override
    public QuotesSubscription2 quotesSubscription() {
        return getSubscription();
    }

    /**
     * The constructor only writes a log entry, and only when extended logging is enabled.
     */
    public BaseQuotesFragment() {
        if (ConnectionController.isExtLogEnabled()) {
            Logger2.info("BaseQuotesFragment()");
        }
    }

    /**
     * Static accessors used by the anonymous listener classes in this file, which pass the outer
     * fragment explicitly.
     */
    public static View getRootView(BaseQuotesFragment f) {
        return f.m_rootView;
    }

    public static void scrollToItemDelayed(BaseQuotesFragment f, QuotePersistentItem item) {
        f.delayedScrollToItem(item);
    }

    /**
     * Only acts when the launching intent carries the added-quote extra and scanner editing is
     * off. It waits for the next global layout so the adapter rows exist, then looks up the row
     * with that id and enables scanner editing. The listener removes itself first, so this runs
     * once per call.
     */
    private void applyScrollToItemIfNeeded() {
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("atws.quotes.addedquoteconidex") && !getSubscription().isScannerEditable()) {
            m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getRootView(BaseQuotesFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    String uniqueId = getActivity().getIntent().getStringExtra("atws.quotes.addedquoteconidex");
                    QuotePersistentItem item = getRowByConidFromRows(getCurrentAdapter().getRows(), uniqueId);
                    getSubscription().setScannerEditable(true);
                    // If the row is missing and the provider is not secure, this logs and stops.
                    // In every other case the item, possibly null, goes on to the delayed scroll,
                    // where indexOfMatching decides the position.
                    if (item == null && !MacAddressProvider.getInstance().isSecure()) {
                        Logger2.error("Failed to locate scroll to item for conid!" + uniqueId);
                        return;
                    }
                    scrollToItemDelayed(BaseQuotesFragment.this, item);
                }
            });
        }
    }

    /**
     * Posts to the root view with a 1000 ms delay. When it runs, the fragment must still have an
     * activity and be resumed, otherwise nothing happens. An item the adapter no longer holds
     * (index -1) is ignored.
     */
    private void delayedScrollToItem(final QuotePersistentItem item) {
        m_rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || !isResumed()) {
                    return;
                }

                QuotesAdapter adapter = getCurrentAdapter();
                int pos = adapter.indexOfMatching(item);
                if (pos != -1) {
                    scrollToRowInt(adapter, pos, item);
                }
            }
        }, 1000);
    }

    /**
     * Smooth-scrolls the current page's recycler view to the given adapter position; it does
     * nothing when no page holder is available.
     */
    public void scrollToRowInt(QuotesAdapter adapter, int pos, QuotePersistentItem item) {
        PageSwiper.PageViewHolder holder = getCurrPageControlHolder();
        if (holder != null) {
            holder.getRecyclerView().smoothScrollToPosition(pos);
        }
    }

    /**
     * Builds an id array with one slot per row index. Add rows leave a null slot so indices still
     * line up with rows: rows [A, add, B] give [idA, null, idB].
     */
    public static String[] getConidExchArray(List<QuoteRow> rows) {
        String[] conidExArray = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).isAddRow()) {
                conidExArray[i] = rows.get(i).getSource().getConIdExSymbol();
            }
        }
        return conidExArray;
    }

    /**
     * Returns null when no page holder is available.
     */
    private OneWayScrollPaceableRecyclerView getCurrentRecyclerView() {
        PageSwiper.PageViewHolder holder = getCurrPageControlHolder();
        return holder == null ? null : holder.getRecyclerView();
    }

    /**
     * Linear search for the first non-null entry equal to the id; returns -1 when none matches.
     * Null slots (add rows) are skipped.
     */
    private static int getQuoteIndex(String[] pageContent, String conIdEx) {
        int index = -1;
        for (int i = 0; i < pageContent.length; i++) {
            if (pageContent[i] != null && pageContent[i].equals(conIdEx)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Compares each row's id with StringUtils.isEqual and returns the first matching source, or
     * null when no row matches. Rows without a source are compared using a null id.
     */
    public static QuotePersistentItem getRowByConidFromRows(List<QuoteRow> rows, String conid) {
        for (int i = 0; i < rows.size(); i++) {
            QuotePersistentItem source = rows.get(i).getSource();
            String rowConid = source != null ? source.getConIdExSymbol() : null;
            if (StringUtils.isEqual(rowConid, conid)) {
                return source;
            }
        }
        return null;
    }

    /**
     * @param rows    - as incoming current rows state; updated in place
     * @param pageIds - as incoming expected new list.
     * @return true if at least one row remains
     */
    private boolean merge(List<QuoteRow> rows, String[] pageIds) {
        // Reused buffer. It first collects the rows to remove, then, after being cleared, the rows
        // to keep in page order.
        List<QuoteRow> newRows = new ArrayList<>();

        // Remove rows from local storage and view which are not in page list now.
        String[] localRowIds = getConidExchArray(rows);
        // A row is removed only when it has an id and that id is absent from pageIds. Add rows,
        // which have null ids, are not removed in this pass.
        for (int i = 0; i < localRowIds.length; i++) {
            if (localRowIds[i] != null && getQuoteIndex(pageIds, localRowIds[i]) == -1) {
                newRows.add(rows.get(i));
            }
        }
        getSubscription().removeRows(newRows);

        // Ids are recomputed after the removal so that the indices match the rows list as it now
        // stands.
        localRowIds = getConidExchArray(rows);
        QuotePage newPage = getSubscription().pageTracker().getCurrentPage();
        // The tracker's current page is cleared and refilled below, so its row order ends up
        // following pageIds.
        newPage.clearRows();
        newRows.clear();

        // Rebuild the remaining rows in page list order
        for (String pageId : pageIds) {
            if (pageId == null) {
                continue;
            }

            int rowIndex = getQuoteIndex(localRowIds, pageId);
            if (rowIndex != -1) {
                QuoteRow row = rows.get(rowIndex);
                QuotesPageTracker.addRowTo(newPage, row.getSource());
                newRows.add(row);
            }
        }

        // The caller's list is replaced in place, so the adapter or subscription that owns it sees
        // the new order. Only rows matched to a page id survive, so an add row is not carried
        // over.
        rows.clear();
        rows.addAll(newRows);

        // A header row is appended only when at least one contract row remains. An empty result
        // leaves the list empty and returns false, and onPageContentChanged then resets the page
        // swiper.
        boolean result = !rows.isEmpty();
        if (result) {
            rows.add(new HeaderRow());
        }
        // Persists the page if it changed, then lets the adapter expand its single row over the
        // rebuilt list.
        pageTracker().storeIfChanged();
        getCurrentAdapter().expandSingleRow();
        return result;
    }

    /**
     * A single contract under the single-item key takes precedence; otherwise each element of the
     * bulk array is cast. A missing bundle or two absent extras add nothing.
     */
    private void onAddContracts(Intent data) {
        ContractSelectedParcelable[] cdpArray = null;
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            ContractSelectedParcelable cdp = bundle.getParcelable("atws.contractdetails.data");
            if (cdp != null) {
                cdpArray = new ContractSelectedParcelable[]{cdp};
            }

            if (cdpArray == null) {
                Parcelable[] cdpParcels = bundle.getParcelableArray("atws.contractdetails.data.bulk");
                if (cdpParcels != null && cdpParcels.length > 0) {
                    cdpArray = new ContractSelectedParcelable[cdpParcels.length];
                    int j = 0;
                    for (Parcelable p : cdpParcels) {
                        cdpArray[j++] = (ContractSelectedParcelable) p;
                    }
                }
            }
        }

        if (cdpArray != null) {
            addContracts(cdpArray, 0);
        }
    }

    @Override
    public abstract Activity activity();

    /**
     * Empty hook. addContracts calls it when a contract belongs to a page other than the current
     * one while a page swiper exists, then returns. It receives the whole array and the index of
     * that contract so an override can continue from there.
     */
    public void addContractToNewPage(QuotesPageTracker pageTracker, ContractSelectedParcelable[] cdp, int pageIndex, int index) {
    }

    /**
     * Processes cdps from index onward, and the tracker chooses a page for each contract. With a
     * page swiper, contracts for the current page go into the current adapter and the first one is
     * remembered for scrolling. Without a swiper, a contract for another page resets the
     * subscriptions, drops the subscription key and selects that page before the item is added to
     * it. Otherwise the item is added to the subscription as a new row.
     */
    public void addContracts(ContractSelectedParcelable[] cdps, int index) {
        QuotePersistentItem firstAdded = null;
        QuotesPageTracker pageTracker = pageTracker();
        for (int i = index; i < cdps.length; i++) {
            QuotePersistentItem item = cdps[i].getQuoteItem();
            int foundPageIndex = pageTracker.findPageAccepting(item);
            // -2: the contract can't be added to any page
            if (foundPageIndex == -2) {
                Toast.makeText(getContext(), R.string.CANT_ADD_INSTRUMENTS, Toast.LENGTH_SHORT).show();
                continue;
            }

            // With a swiper, the first contract bound for another page ends the loop early and
            // skips the scroll step below.
            if (pageSwiper() != null) {
                if (foundPageIndex != pageTracker.getCurrentIndex()) {
                    addContractToNewPage(pageTracker, cdps, foundPageIndex, i);
                    return;
                }
                QuotesAdapter adapter = getCurrentAdapter();
                if (firstAdded == null) {
                    firstAdded = item;
                }
                adapter.addRow(item);
                if (adapter.isSymbolColumnSelected()) {
                    adapter.refreshSelection();
                } else {
                    adapter.resetRows();
                }
            } else {
                boolean pageSwitched = foundPageIndex != pageTracker.getCurrentIndex();
                if (pageSwitched) {
                    QuotesSubscription2 subscription = getSubscription();
                    subscription.resetSubscriptions();
                    SubscriptionKeys.removeKey(createSubscriptionKey());
                    pageTracker.selectPage(foundPageIndex);
                    QuotesPageTracker.addRowTo(pageTracker.getCurrentPage(), item);
                } else {
                    getSubscription().addRow(new QuoteRow(item));
                }
            }
        }

        // Re-enables scrolling on the current page's layout manager. If any contract went into the
        // current adapter, the first one is scrolled into view after the delay.
        PageSwiper.PageViewHolder holder = getCurrPageControlHolder();
        if (holder != null) {
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) holder.getRecyclerView().getLayoutManager();
            layoutManager.setScrollEnabled(true);

            if (firstAdded != null) {
                delayedScrollToItem(firstAdded);
            }
        }
    }

    public abstract void addRowClicked();

    public QuotesFragmentBehaviour behaviour() {
        return m_behaviour;
    }

    /**
     * Returns at once unless the connection client asks for the availability dialog. Rows without
     * a record or market string are skipped by the scan.
     */
    public void checkDataAvailability() {
        ConnectionClient.getInstance2().getConnectionState();
        if (!ConnectionClient.getInstance2().shouldShowDataAvailabilityDialog()) {
            return;
        }
        // Scans the current rows for delayed or frozen market data; the result is not used further.
        boolean allMdAvailable = true;
        boolean mdUnavailable = false;
        List<QuoteRow> rows = getCurrentAdapter().getRows();
        for (QuoteRow r : rows) {
            OrderEntryBase rec = r.record();
            String md = rec == null ? null : rec.getMarket();
            if (md == null) {
                continue;
            }

            if (MktDataAvailability.isDelayedOrFrozen(md)) {
                mdUnavailable = true;
                allMdAvailable = false;
                break;
            }

            if (MktDataAvailability.isVirtualOrSnapshot(md)) {
                allMdAvailable = false;
            }
        }
    }

    @Override
    public void clearStorage() {
        m_dataAvailabilityStorage.clear();
        m_mktDataDialog = null;
        getActivity().removeDialog(6);
        getCurrentAdapter().notifyDataSetChanged();
    }

    public abstract void contractRowClicked(QuoteRow row, QuotesAdapter adapter, int position);

    /**
     * Targets the chart screen with the tapped contract and its contract details. A fresh request
     * id is sent as the counter extra. When putToCache is set, the full contract array is cached
     * under that same id, so the two can be matched.
     */
    public Intent createOpenContractDetailsIntent(QuotePersistentItem quoteId,
                                                  Record record,
                                                  ContractSelectedParcelable[] all,
                                                  boolean putToCache) {
        Intent intent = new Intent(TwsApp.getTwsApp(), NavigationHub.getLaunchIntents().getChartClass());
        intent.putExtra("atws.contractdetails.data", new ContractSelectedParcelable(quoteId, record.getContractDetails()));
        int requestCode = AbstractSection.nextRequestId();
        if (putToCache) {
            OrderHelper.setCachedContracts(requestCode, all);
        }
        intent.putExtra("atws.intent.counter", requestCode);

        return intent;
    }

    @Override
    public abstract PageSwiper.PageViewHolder createPageViewHolder(AbstractQuotesPage page);

    @Override
    public abstract AbstractQuotesPage createQuotesAdapter(QuotePage currentPage, boolean animate);

    public abstract int currentPageIndex();

    public void doPageSortOnFirstLayout() {
    }

    public abstract PageSwiper.PageViewHolder getCurrPageControlHolder();

    public abstract QuotesAdapter getCurrentAdapter();

    @Override
    public QuotesAdapterHost getIQuotesAdapter() {
        return getCurrentAdapter();
    }

    @Override
    public String getMdDialogMessage() {
        return m_dataAvailabilityStorage.buildSummary().toString();
    }

    public abstract String getTitle();

    /**
     * Computed once from the activity's largest screen dimension, so activity() must be non-null
     * on the first call.
     */
    public int getViewportRowsCount() {
        if (m_viewportRowsCount == 0) {
            m_viewportRowsCount = BaseUIUtil.getQuotesRowCount(BaseUIUtil.getScreenMaxDimension(activity()), true);
        }
        return m_viewportRowsCount;
    }

    @Override
    public abstract void hideProgressBar();

    public abstract String layoutType();

    public PendingDataAvailability marketDataAvailabilityStorage() {
        return m_dataAvailabilityStorage;
    }

    @Override
    public abstract boolean needMarketDataAvailabilityUpdates();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setActivityResult(requestCode, resultCode, data);
    }

    public void onActivityResultDelayed(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Only successful results from contract details or search that carry data add contracts; any
     * other result is ignored here.
     */
    public void onActivityResultInt(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK &&
                (requestCode == RequestCodes.REQUEST_CONTRACT_DETAILS || requestCode == RequestCodes.REQUEST_SEARCH)) {
            if (data != null) {
                onAddContracts(data);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle, Activity dialogActivity) {
        switch (id) {
            // market data availability dialog
            case 6:
                m_mktDataDialog = PendingDataAvailability.createDialog(dialogActivity, this);
                return m_mktDataDialog;
            // scanner request failure dialog
            case 182:
                return BaseUIUtil.createProgressDialog(dialogActivity, 182,
                        new ErrorDialogInfo(Localization.getString(R.string.SCANNER_REQUEST_FAILED),
                                bundle.getString("atws.activity.scanner.rt_errors"), true));
            default:
                return super.onCreateDialog(id, bundle, dialogActivity);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        m_ignoreInitialTabIndex = savedInstanceState != null;
        m_behaviour = FragmentMode.isSingleFragmentMode() ? new SingleFragmentBehaviour() : new MultiFragmentBehaviour();
        m_dataAvailabilityStorage = savedInstanceState != null
                ? (PendingDataAvailability) savedInstanceState.getParcelable("atws.form.quotes.mktDataAvailability")
                : new PendingDataAvailability();
        getOrCreateSubscription();
    }

    @Override
    public void onDataAvailabilitySelected(boolean okPressed) {
        m_dataAvailabilityStorage.applyChanges(okPressed);
        clearStorage();
    }

    @Override
    public abstract void onExpandedRowDataUpdate(ExpanderRow data);

    /**
     * The position is taken in sorted order. An add row opens the add flow, while contract rows
     * are dispatched only when their source has a security type; other rows are ignored.
     */
    public void onListItemClick(int position, RecyclerView.Adapter adapter) {
        QuotesAdapter quotesAdapter = (QuotesAdapter) adapter;
        QuoteRow item = quotesAdapter.getSortedRow(position);
        if (item.isAddRow()) {
            addRowClicked();
        } else if (item.getSource().hasSecType()) {
            contractRowClicked(item, quotesAdapter, position);
        }
    }

    /**
     * With a page swiper and adapter, it merges the adapter's rows, then refreshes the selection
     * or resets the rows and notifies. It resets the swiper instead when the page became empty.
     * Otherwise it merges the subscription's rows, and resets only if a swiper exists.
     */
    public void onPageContentChanged(String[] pageIds) {
        QuotesAdapter adapter = getCurrentAdapter();
        if (pageSwiper() != null && adapter != null) {
            if (merge(adapter.getRows(), pageIds)) {
                if (adapter.isSymbolColumnSelected()) {
                    adapter.refreshSelection();
                } else {
                    adapter.resetRows();
                }
                adapter.notifyChange();
            } else {
                pageSwiper().reset();
            }
        } else {
            if (!merge(getSubscription().getRows(), pageIds) && pageSwiper() != null) {
                pageSwiper().reset();
            }
        }
    }

    @Override
    public void onPauseGuarded() {
        QuotesPageTracker pageTracker = pageTracker();
        if (pageTracker != null) {
            pageTracker.storeIfChanged();
        }
        super.onPauseGuarded();
    }

    @Override
    public void onPostResumeGuarded() {
        if (m_onActivityResultRunnableDelayed != null) {
            m_onActivityResultRunnableDelayed.run();
        }
    }

    /**
     * Posted to the root view, so the current page holder is detached on a later pass of the main
     * loop, not during this call.
     */
    public void onQuotesAdapterChanged() {
        QuoteRow.log("BQF.onQuotesAdapterChanged() updateVisibleRows...");
        m_rootView.post(() -> {
            PageSwiper.PageViewHolder holder = getCurrPageControlHolder();
            if (holder != null) {
                holder.onDetach();
            }
        });
    }

    @Override
    public void onResumeGuarded() {
        // A scanner modification forces a reload and marks the subscription pending reload and
        // ready. The flag is then cleared so this happens once per modification.
        if (quotesSubscription().isScannerModified()) {
            pageTracker().reload(false);
            quotesSubscription().setPendingReload(true);
            quotesSubscription().setReadyFlag(true);
            quotesSubscription().setScannerModified(false);
        }

        refreshIfNeeded(m_ignoreInitialTabIndex);

        if (m_onActivityResultRunnable != null) {
            m_onActivityResultRunnable.run();
        }

        restoreCurrentPage();

        QuotesAdapter adapter = getCurrentAdapter();
        adapter.notifyChange();
        super.onResumeGuarded();

        if (!ConnectionClient.getInstance2().isInitialized()) {
            adapter.unsubscribeDataInternal(false);
            ColumnFactory.resolveLayout(adapter.getPage(), layoutType()).load();
            adapter.subscribeData();
            adapter.notifyChange();
        }

        // The scroll listener subscribes only when adapter.isChanged() is true, so this lets the
        // next visible-rows update subscribe.
        adapter.markChanged();

        QuoteRow.log("BaseQuotesFragment.onResumeGuarded: setSubscribed " + adapter);
        checkDataAvailability();

        if (ConnectionController.isExtLogEnabled()) {
            Logger2.debug("BaseQuotesFragment.onResumeGuarded() -> subscribeRows...");
        }

        quotesSubscription().subscribeRows();

        m_rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                getRootView(BaseQuotesFragment.this).removeOnLayoutChangeListener(this);
                quotesSubscription().subscribeRows();
            }
        });
    }

    @Override
    public void onSaveInstanceGuarded(Bundle bundle) {
        super.onSaveInstanceGuarded(bundle);
        bundle.putParcelable("atws.form.quotes.mktDataAvailability", m_dataAvailabilityStorage);

        QuotesAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            OneWayScrollPaceableRecyclerView recyclerView = getCurrentRecyclerView();
            if (recyclerView != null) {
                adapter.saveState(recyclerView);
                adapter.resubscribeData();
            }
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // The root view must be stored before applyScrollToItemIfNeeded registers on its view tree
        // observer.
        m_rootView = view;
        applyScrollToItemIfNeeded();
    }

    public void openContractDetails(QuotesAdapter adapter, QuoteRow row, boolean putToCache) {
        if (row == null) {
            Logger2.error("Attempt to open Contract Details for null row");
        }

        QuotePersistentItem quoteId = row.getSource();
        if (quoteId == null) {
            Logger2.error("Failed to open Contract Details since row is undefined or fake.");
            return;
        }
        Record record = row.getRecord();
        if (record == null) {
            Logger2.error("Attempt to open Contract Details: record is not set into the Row.");
            return;
        }

        // size leaves out the header row and a trailing add row. For example, 5 items with a
        // header and an add row last give 4, then 3, so rows 0 to 2 are copied.
        int size = adapter.getItemCount() - (adapter.hasHeaderRow() ? 1 : 0);
        if (adapter.getRowAt(size - 1).isAddRow()) {
            size--;
        }
        // A leading add row makes the copy start at 1, which leaves slot 0 of cdps null.
        int start = adapter.getRowAt(0).isAddRow() ? 1 : 0;
        ContractSelectedParcelable[] cdps = new ContractSelectedParcelable[size];
        for (int i = start; i < size; i++) {
            QuoteRow qrItem = adapter.getSortedRow(i);
            cdps[i] = new ContractSelectedParcelable(qrItem.getSource());
        }

        Intent intent = createOpenContractDetailsIntent(
                quoteId,
                record,
                cdps,
                putToCache);

        m_behaviour.openContractDetails(intent);
    }

    /**
     * Lists the names and row counts of the other non-scrollable pages, preferring a page id over
     * its name. Sends them with the current page's row ids and id-or-name, and starts the edit
     * screen for REQUEST_EDIT_PAGE.
     */
    public void openEditPage(BaseActivity activity) {
        List<String> pageNames = new ArrayList<>();
        QuotesPageTracker tracker = pageTracker();
        // Sized for every page except the current one. Scrollable pages are excluded too, so their
        // slots stay zero at the end of the array.
        int[] pageSizes = new int[tracker.getPages().size() - 1]; // -1 -- for current page

        // build summary of all pages except current
        for (int i = 0, index = 0; i < tracker.getPages().size(); i++) {
            QuotePage page = tracker.getPages().get(i);

            String pageName = tracker.getPageName(page);
            // Looks the page up in the same list. The lookup by name is used only when that lookup
            // fails.
            int realIndex = tracker.getPages().indexOf(page);

            // fall back to the lookup by page name
            if (realIndex < 0) {
                realIndex = tracker.indexOfPage(pageName);
            }

            if (realIndex != currentPageIndex() && !page.isScrollable()) {
                String qdId = page.getId();
                if (StringUtils.hasText(qdId)) {
                    pageName = qdId;
                }
                pageNames.add(pageName);
                pageSizes[index++] = page.getRows().size();
            }
        }

        final Intent i = new Intent(activity, AllowedFeatures.isImpactBuild() ? ImpactQuotesPageEditActivity.class : QuotesPageEditActivity.class);
        QuotePage p = getCurrentAdapter().getPage();

        i.putExtra("atws.form.quotes.quotesPageContent", p.getRowIds());

        String id = p.getId();
        i.putExtra("atws.form.quotes.id_or_name", !StringUtils.hasText(id) ? p.getName() : id);
        i.putExtra("atws.form.quotes.quotesOtherPageList", pageNames.toArray(new String[pageNames.size()]));
        i.putExtra("atws.form.quotes.quotesOtherPageListSize", pageSizes);
        if (activity != null) {
            activity.startActivityForResult(i, RequestCodes.REQUEST_EDIT_PAGE);
        } else {
            Logger2.error("BaseQuotesFragment.openEditPage can't start page edit activity due no ref to activity");
        }
    }

    @Override
    public abstract void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab tab);

    public abstract PageSwiper pageSwiper();

    @Override
    public abstract QuotesPageTracker pageTracker();

    @Override
    public abstract void refreshIfNeeded(boolean ignoreInitialTabIndex);

    /**
     * Adds a one-time global layout listener that calls doPageSortOnFirstLayout, which is empty in
     * this class.
     */
    public void requestPageSortOnFirstLayout() {
        m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getRootView(BaseQuotesFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                doPageSortOnFirstLayout();
            }
        });
    }

    @Override
    public abstract int resolveIndex(PageSwiper.PageIndex pageIndex);

    public abstract void restoreCurrentPage();

    /**
     * Successful delayed-add results with data go to the slot run from onPostResumeGuarded. Every
     * other result, including cancels, goes to the regular slot, and a new result replaces one
     * still pending. Each runnable clears its slot before it runs.
     */
    public void setActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.REQUEST_DELAYED_ADD && data != null) {
            m_onActivityResultRunnableDelayed = () -> {
                m_onActivityResultRunnableDelayed = null;
                onActivityResultDelayed(requestCode, resultCode, data);
            };
        } else {
            m_onActivityResultRunnable = () -> {
                m_onActivityResultRunnable = null;
                onActivityResultInt(requestCode, resultCode, data);
            };
        }
    }

    @Override
    public void showDataAvailabilityDialog(String md, SubscriptionEntry entry) {
        m_dataAvailabilityStorage.add(md, entry);
        if (m_mktDataDialog == null) {
            showDialog(6);
        } else {
            m_mktDataDialog.setMessage(m_dataAvailabilityStorage.buildSummary());
        }
    }

    @Override
    public abstract void showProgressBar();

    /**
     * Keeps a window of subscribed rows (firstVisibleRow to lastVisibleRow) around the visible
     * range. It moves that window only when the visible rows leave it or an update is forced.
     */
    public class VisibleRowsScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Set when a scroll event arrives while the list is settling after a fling; the update is
         * then deferred until the scroll state becomes idle.
         */
        public boolean flingBlock;
        /**
         * Last state reported to onScrollStateChanged; onScrolled reads it to detect settling.
         */
        public int scrollState;

        // subscribed rows range
        public int firstVisibleRow = 0;
        public int lastVisibleRow = 0;

        /**
         * Layout positions are shifted down by one before they are compared with row indices. If
         * the visible range fits inside the current window and no update is forced, only rows
         * whose visibility is unset are marked, and the method returns if there were none.
         * Otherwise the window is rebuilt with a margin: with visible rows 20 to 40, a viewport of
         * 24 and 50 items, the margin is 12 and the window becomes 8 to 50.
         */
        public void updateVisibleRows(RecyclerView recyclerView, boolean forceUpdate) {
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            int firstVisible = layoutManager.findFirstVisibleRow() - 1;
            int lastVisible;

            if (s_simulateShortVisibleQuotesFrame) {
                lastVisible = firstVisible;
            } else {
                lastVisible = layoutManager.findLastVisibleRow() - 1;
            }

            if (Logger2.isDebugEnabled() && FeatureDef.isDebugFeatureEnabled()) {
                Logger2.debug(" updateVisibleRows: force=" + forceUpdate +
                        "; first=" + firstVisible + "; last=" + lastVisible +
                        "; current: first=" + firstVisibleRow + "; last=" + lastVisibleRow);
            } else {
                QuoteRow.log("BQF.updateVisibleRows() force=" + forceUpdate +
                        "; first=" + firstVisible + "; last=" + lastVisible +
                        "; current: first=" + firstVisibleRow + "; last=" + lastVisibleRow);
            }

            AbstractQuotesPage adapter = (AbstractQuotesPage) recyclerView.getAdapter();
            if (adapter == null) {
                return;
            }
            List<QuoteRow> allRowsOrg = adapter.getDisplayedRows();
            // Iterates over a copy, so changes to the displayed list during this pass do not
            // affect the loops.
            ArrayList<QuoteRow> allRows = new ArrayList<>(allRowsOrg);
            int allRowsSize = allRows.size();

            // check if all visible rows are inside of subscribed rows frame
            if (firstVisibleRow <= firstVisible && lastVisibleRow >= lastVisible && !forceUpdate) {
                boolean needToResubscribeRows = false;
                for (int i = firstVisible; i < lastVisible && i < allRowsSize; i++) {
                    QuoteRow item = allRows.get(i);
                    if (item.getVisibility() == null) {
                        boolean shouldSet = firstVisibleRow <= i && i <= lastVisibleRow;
                        QuoteRow.log("BQF.updateVisibleRows() - all visible rows are inside of subscribed rows frame, row[" + i + "] visibility is null, set to " + shouldSet);
                        item.setVisible(shouldSet);
                        needToResubscribeRows = true;
                    }
                }

                if (!needToResubscribeRows) {
                    return;
                }
            } else {
                // update subscribed rows frame
                int viewportRowsCount = getViewportRowsCount();
                // subscribe some rows outside of the visible viewport too
                int extraRowsToSubscribe = s_simulateShortVisibleQuotesFrame ? 1 : Math.max(MIN_EXTRA_ROWS_TO_SUBSCRIBE, (int) (0.5f * (float) viewportRowsCount));
                int itemCount = adapter.getItemCount();
                firstVisibleRow = Math.max(0, firstVisible - extraRowsToSubscribe);
                // The window end is clamped to the item count, and rows outside the window are
                // marked invisible.
                lastVisibleRow = Math.min(lastVisible + extraRowsToSubscribe, itemCount);

                Logger2.traceMessage(" updateVisibleRows: new frame: firstVisibleRow=" + firstVisibleRow + "; lastVisibleRow=" + lastVisibleRow +
                        "; viewportRowsCount=" + viewportRowsCount + "; extraRowsToSubscribe=" + extraRowsToSubscribe, true);

                // update visibility property for all items
                for (int i = 0; i < allRowsSize; i++) {
                    QuoteRow item = allRows.get(i);
                    item.setVisible(firstVisibleRow <= i && i <= lastVisibleRow);
                }
            }

            // Subscribes only when the adapter is marked changed; otherwise it only logs a
            // warning.
            if (adapter.isChanged()) {
                quotesSubscription().subscribeRows();
            } else {
                Logger2.warn("VScrollListener.updateVisibleRows skipped subscribe since already unsubscribed");
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            int firstVisible = layoutManager.findFirstVisibleRow();
            int lastVisible = layoutManager.findLastVisibleRow();

            if (ConnectionController.isExtLogEnabled()) {
                Logger2.debug("onScrolled: first=" + firstVisible + "; last=" + lastVisible + "; lastState=" + scrollState + "; flingBlock=" + flingBlock);
            } else if (AppFlags.isScrollLogging()) {
                QuoteRow.log("BQF.onScrolled() dx=" + dx + "; dy=" + dy + "; first=" + firstVisible + "; last=" + lastVisible + "; m_lastState=" + scrollState + "; flingBlock=" + flingBlock);
            }

            if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                QuoteRow.log("BQF.onScrolled() updateVisibleRows ignored: flingBlock: lastState == RecyclerView.SCROLL_STATE_SETTLING");
                flingBlock = true;
                return;
            }

            flingBlock = false;
            updateVisibleRows(recyclerView, false);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recycler_view, int newScrollState) {
            scrollState = newScrollState;
            boolean scrollDone = newScrollState == RecyclerView.SCROLL_STATE_IDLE;

            // unblock when scrolling becomes idle
            if (flingBlock && scrollDone) {
                flingBlock = false;
                if (ConnectionController.isExtLogEnabled()) {
                    Logger2.debug("SCROLL_STATE_IDLE -> subscribeRows...");
                }
                updateVisibleRows(recycler_view, false);
            }
        }
    }

    /**
     * Launches search screens for a result, using REQUEST_CONTRACT_DETAILS for contract search and
     * REQUEST_SEARCH for results. It only logs when the fragment has no activity.
     */
    public class MultiFragmentBehaviour implements QuotesFragmentBehaviour {

        @Override
        public void openContractDetails(Intent contractDetailsIntent) {
            // No-op.
        }

        @Override
        public void openContractSearch(Intent intent) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, RequestCodes.REQUEST_CONTRACT_DETAILS);
            } else {
                Logger2.error("Activity is null, cannot open contract search.");
            }
        }

        @Override
        public void openSearchResults(Intent intent) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, RequestCodes.REQUEST_SEARCH);
            } else {
                Logger2.error("Activity is null, cannot open search results.");
            }
        }
    }

    /**
     * Also launches contract details for REQUEST_CONTRACT_DETAILS, so a successful details result
     * that carries selected contracts reaches onAddContracts.
     */
    public class SingleFragmentBehaviour implements QuotesFragmentBehaviour {

        @Override
        public void openContractDetails(Intent intent) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, RequestCodes.REQUEST_CONTRACT_DETAILS);
            } else {
                Logger2.error("Activity is null, cannot open contract details.");
            }

        }

        @Override
        public void openContractSearch(Intent intent) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, RequestCodes.REQUEST_CONTRACT_DETAILS);
            } else {
                Logger2.error("Activity is null, cannot open contract search.");
            }
        }

        @Override
        public void openSearchResults(Intent intent) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, RequestCodes.REQUEST_SEARCH);
            } else {
                Logger2.error("Activity is null, cannot open search results.");
            }
        }
    }

    /**
     * Chosen in onCreateGuarded from the fragment mode, and used by onAddQuote and
     * openContractDetails.
     */
    public interface QuotesFragmentBehaviour {

        void openContractDetails(Intent contractDetailsIntent);

        void openContractSearch(Intent intent);

        void openSearchResults(Intent intent);
    }
}
