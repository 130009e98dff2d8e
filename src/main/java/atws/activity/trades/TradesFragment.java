/*
 * Shows a list of trades from a TradesSubscription's TradesDataModel through a TradesTableAdapter,
 * with an optional strip for picking one trading day, a local prefix search over symbols, a sort
 * bottom sheet and a placeholder, progress and footer handling. onCreateGuarded creates the sort
 * view model, onViewCreatedGuarded binds views and wires listeners, and onResumeGuarded applies
 * contract or order filters from the arguments, requests the needed fields, reloads and
 * resubscribes when something changed. The subscription's busy flag is the local search mode
 * switch: the filter icon sets it, clearLocalSearch resets it, and a busy observer swaps the day
 * filter for an all-days filter while it is set. Model events arrive through dataChanged, which
 * refreshes visibility, footers and the adapter.
 */
package atws.activity.trades;

import amc.datamodel.trades.TradesDataModel;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.orderstrades.OrdersTradesUtils;
import atws.shared.ui.SelectionAdapter;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ViewportState;

import com.google.android.material.textfield.TextInputLayout;

import control.ConnectionController;

import filters.SearchFilterFactory;

import app.marketdata.IntFlags;

import app.orders.NormalizedKey;

import text.Features;

import app.trades.state.Order;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kotlin.Unit;

import trades.TradeSortMethod;
import trades.TradesSortBottomSheetDialogFragment;
import trades.TradesSortViewModel;

import utils.Logger2;
import utils.TwsLocalBroadcastObserver;

public class TradesFragment extends BaseTradesFragment<TradesSubscription> {

    /**
     * Bit mask with bits 0 to 6 set (127), the union of every single-day mask that
     * filterForSelectedDay builds as 1 << index for indexes 0 to 6.
     */
    public final static int MAX_DAYS_FLAG = (1 << 7) - 1;
    /**
     * Field ids always requested from the subscription; onResumeGuarded copies this set before
     * adding column ids, so the shared instance is never changed.
     */
    private static final IntFlags BASE_FLAGS = new IntFlags(
            0, 23, 24, 19,
            28, 2, 17,
            15, 1, 16, 18,
            37, 39,
            40, 64);

    protected ListView m_tradesList;

    /**
     * Saves and restores the list scroll position; created in onViewCreatedGuarded, so it is null
     * until the view exists.
     */
    private ViewportState m_viewPortRestoreLogic;

    protected TradesTableAdapter m_adapter;

    private RecyclerView m_dayRecyclerView;
    private View m_dayRecyclerViewHolder;

    private TradeDaysAdapter m_tradesDayAdapter;

    private TextView m_tvSortText;

    private View m_filterSortPanel;

    private ImageView m_ivFilter;

    private TextInputLayout m_tilFilter;

    private EditText m_etFilter;

    private ViewGroup m_sortPill;

    private ViewGroup m_listContainer;

    private ViewGroup m_placeholder;

    private ProgressBar m_progressBar;

    /**
     * Created in onCreateGuarded and dereferenced without a null check in onViewCreatedGuarded and
     * onResumeGuarded.
     */
    private TradesSortViewModel m_tradesSortViewModel;

    /**
     * Regulatory fees footer; addOrRemoveRegulatoryFeeNote keeps it non-null only while it is
     * attached to the list.
     */
    private View m_regulatoryFeesView;

    /**
     * Kept so setupLocalSearch can detach the previous watcher before adding a new one; it runs on
     * every resume, and the watchers would otherwise stack.
     */
    private TextWatcher m_filterTextWatcher;

    /**
     * Static entry point to the private filter method; the anonymous text watcher calls through it
     * with TradesFragment.this.
     */
    public static void applyLocalSearchFor(TradesFragment fragment, Predicate<TradeRow> searchPredicate) {
        fragment.applyLocalSearch(searchPredicate);
    }

    public static Predicate<TradeRow> getLocalSearchPredicateFor(TradesFragment fragment) {
        return fragment.getLocalSearchPredicate();
    }

    /**
     * Setting a null predicate shows all rows; the empty state is recomputed because the count of
     * visible rows may have changed.
     */
    private void applyLocalSearch(Predicate<TradeRow> searchPredicate) {
        m_adapter.setFilter(searchPredicate);
        m_adapter.refreshFilter();

        updateEmptyState();
    }

    /**
     * Reacts to the subscription's busy flag, which this fragment uses as the on or off switch for
     * local search mode. On entry it turns off the day strip, applies the typed text and opens the
     * keyboard. On exit it clears the filter and restores the day filter, unless the fragment is
     * in contract or exact-symbol search, where the day strip stays off.
     */
    private final Observer<Boolean> m_localSearchModeEnabledStateObserver = localSearchModeEnabled -> {
        updateFilterAndSortIconVisibilities();

        setSevenDaysOfTradeEnabledState(!localSearchModeEnabled
                && !isInSearchByConIdExOrSearchByExactSymbolMode());

        if (localSearchModeEnabled) {
            applyLocalSearch(getLocalSearchPredicate());

            m_etFilter.requestFocus();

            BaseUIUtil.showSoftKeyboard(m_etFilter);
        } else {
            applyLocalSearch(null);

            BaseUIUtil.hideSoftKeyboard(getActivity());
            m_etFilter.clearFocus();
        }
    };

    private void assignViewReferences(View v) {
        m_listContainer = v.findViewById(R.id.listContainer);
        m_placeholder = v.findViewById(R.id.placeholder);
        m_progressBar = v.findViewById(R.id.progressBar);
        m_dayRecyclerView = v.findViewById(R.id.dayRecyclerView);
        m_dayRecyclerViewHolder = v.findViewById(R.id.dayRecyclerViewHolder);
        m_tradesList = v.findViewById(R.id.trades_list);
        m_filterSortPanel = v.findViewById(R.id.filterSortPanel);
        m_tilFilter = v.findViewById(R.id.tilFilter);
        m_etFilter = v.findViewById(R.id.etFilter);
        m_ivFilter = v.findViewById(R.id.ivFilter);
        m_sortPill = v.findViewById(R.id.sortPill);
        m_tvSortText = v.findViewById(R.id.tvSortText);
    }

    private Predicate<TradeRow> getLocalSearchPredicate() {
        // The text is captured once, so each edit needs a new predicate; the text watcher builds
        // one on every change.
        final String text = m_etFilter.getText().toString().toLowerCase();

        // Keeps a row when any word of its symbol starts with any word of the search text. For
        // example, symbol "ES Mini" and text "xy mi" give "mini".startsWith("mi"), a match. Empty
        // text keeps every row, special rows are always kept, and rows without an order or symbol
        // are dropped.
        return row -> {
            if (text.isEmpty()) {
                return true;
            }

            if (row instanceof TradeRow.SpecialTradeRow) {
                return true;
            }

            if (row.getOrder() == null) {
                return false;
            }

            String symbol = row.getSymbol();
            if (symbol == null || symbol.isEmpty()) {
                return false;
            }

            // break into terms, any one with prefix match is a green light
            String[] symbolTerms = symbol.toLowerCase().split(" ");
            String[] textTerms = text.split(" ");
            boolean match = false;

            for (String symbolTerm : symbolTerms) {
                for (String textTerm : textTerms) {
                    // Empty terms come from repeated spaces in split(" ") and are skipped so they
                    // cannot match everything.
                    if (!symbolTerm.isEmpty() && !textTerm.isEmpty() && symbolTerm.startsWith(textTerm)) {
                        match = true;
                        // Ends only the inner loop; the outer loop keeps running, but match stays
                        // true.
                        break;
                    }
                }
            }

            return match;
        };
    }

    /**
     * Evaluates as: search text in this fragment's arguments, or (a parent exists and its
     * arguments carry search text), or a conid-exchange argument.
     */
    private boolean isInSearchByConIdExOrSearchByExactSymbolMode() {
        Fragment parentFragment = getParentFragment();

        return OrdersTradesUtils.hasLocalSearchText(getArguments())
                || parentFragment != null
                && OrdersTradesUtils.hasLocalSearchText(parentFragment.getArguments())
                || OrdersTradesUtils.hasConidExchange(getArguments());
    }

    private boolean isSearchByConIdEx() {
        return OrdersTradesUtils.hasConidExchange(getArguments());
    }

    /**
     * The filter icon shows while not in search mode and the text field while in it; both stay
     * hidden in contract or exact-symbol search.
     */
    private void updateFilterAndSortIconVisibilities() {
        final boolean isInSearchByConIdExOrSearchByExactSymbolMode = isInSearchByConIdExOrSearchByExactSymbolMode();
        final boolean localSearchEnabled = getOrCreateSubscription().isBusy();

        BaseUIUtil.setVisibleOrGone(m_ivFilter, !isInSearchByConIdExOrSearchByExactSymbolMode && !localSearchEnabled);
        BaseUIUtil.setVisibleOrGone(m_tilFilter, !isInSearchByConIdExOrSearchByExactSymbolMode && localSearchEnabled);
    }

    /**
     * Enabled shows the day strip and filters by the selected day; disabled hides it and covers
     * all seven days through MAX_DAYS_FLAG.
     */
    private void setSevenDaysOfTradeEnabledState(boolean enabledState) {
        BaseUIUtil.setVisibleOrGone(m_dayRecyclerView, enabledState);

        final SearchFilterFactory filter = enabledState ? filterForSelectedDay()
                : SearchFilterFactory.forDays(MAX_DAYS_FLAG);

        getOrCreateSubscription().setFilter(filter, true);
    }

    private void setupLocalSearch() {
        final TradesSubscription subscription = getOrCreateSubscription();

        subscription.observeBusy(getViewLifecycleOwner(), m_localSearchModeEnabledStateObserver);

        // Tapping the filter icon only sets the busy flag; the busy observer does the rest.
        m_ivFilter.setOnClickListener(v -> subscription.setBusy(true));

        m_tilFilter.setEndIconOnClickListener(v -> clearLocalSearch());

        // The start icon dismisses the keyboard without leaving search mode.
        m_tilFilter.setStartIconOnClickListener(v -> {
            BaseUIUtil.hideSoftKeyboard(getActivity());
            m_etFilter.clearFocus();
        });

        m_etFilter.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                BaseUIUtil.hideSoftKeyboard(getActivity());
                m_etFilter.clearFocus();

                return true;
            } else {
                return false;
            }
        });

        m_etFilter.removeTextChangedListener(m_filterTextWatcher);
        m_filterTextWatcher =
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Rebuilds the predicate from the current text on each edit and reapplies
                        // it.
                        applyLocalSearchFor(TradesFragment.this, getLocalSearchPredicateFor(TradesFragment.this));
                    }
                };
        m_etFilter.addTextChangedListener(m_filterTextWatcher);
    }

    /**
     * Removes any attached footer first, then re-adds it if the model has short trades, so
     * repeated calls never attach it twice. Trace: footer attached and short trades still present
     * gives remove then add again; footer attached and none present gives remove and drop the
     * reference; no footer and none present does nothing.
     */
    public void addOrRemoveRegulatoryFeeNote() {
        TradesSubscription subscription = getOrCreateSubscription();

        if (m_regulatoryFeesView != null) {
            m_tradesList.removeFooterView(m_regulatoryFeesView);
        } else if (subscription.getDataModel().hasShortTrades()) {
            m_regulatoryFeesView = getLayoutInflater().inflate(R.layout.regulatory_fees_row, null);
        }
        if (subscription.getDataModel().hasShortTrades()) {
            // Added as non-selectable, so clicks on the note are not treated as item clicks.
            m_tradesList.addFooterView(m_regulatoryFeesView, null, false);
        } else if (m_regulatoryFeesView != null) {
            m_regulatoryFeesView = null;
        }
    }

    /**
     * Empties the text, shows all rows, then clears the busy flag so the observer leaves search
     * mode and restores the day filter.
     */
    public void clearLocalSearch() {
        m_etFilter.setText("");

        applyLocalSearch(null);

        getOrCreateSubscription().setBusy(false);
    }

    @Override
    public TradesSubscription createSubscription(BaseSubscription.SubscriptionKey subKey, Object... createAdditionals) {
        return new TradesSubscription(subKey);
    }

    /**
     * Progress, list and placeholder visibility change only for LOADING and UPDATE events and only
     * when custom loading is supported; footers and adapter contents refresh on every event.
     */
    public void dataChanged(TradesDataModel.TradesUpdateEvents event) {
        if (supportsCustomEmptyStatesAndCustomLoading()
                && (event == TradesDataModel.TradesUpdateEvents.LOADING
                || event == TradesDataModel.TradesUpdateEvents.UPDATE)) {
            final var model = getOrCreateSubscription().getDataModel();

            // The progress bar shows while isLoading() is false and the list container while it is
            // true.
            BaseUIUtil.setVisibleOrGone(m_progressBar, !model.isLoading());
            BaseUIUtil.setVisibleOrGone(m_listContainer, model.isLoading());

            updateEmptyState();
        }

        updateListFooters();

        m_adapter.reloadTrades();
        m_adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("UnusedParameters")
    public void dataSetChanged(List<Order> newTrades) {
        updateEmptyState();
    }

    /**
     * Subclasses may return false to skip the day strip even when the subscription manager enables
     * it.
     */
    public boolean enableSevenDaysTrades() {
        return true;
    }

    @Override
    public SearchFilterFactory filter() {
        return getOrCreateSubscription().getFilter();
    }

    @Override
    public boolean filter(NormalizedKey conId, boolean add) {
        return getOrCreateSubscription().setFilter(conId, add);
    }

    /**
     * Syncs the day strip with the current filter. A null filter selects the first day, a days
     * filter selects the item at the stored index, and any other filter, such as a contract
     * filter, hides the strip. Returns early before the adapter exists, since the strip is set up
     * in the same pass.
     */
    @Override
    public void filterChanged() {
        if (m_adapter == null) {
            return;
        }

        final var subscription = getOrCreateSubscription();
        final var filter = subscription.getFilter();

        if (filter == null) {
            if (m_tradesDayAdapter != null) {
                m_tradesDayAdapter.selectItem(m_tradesDayAdapter.getItem(0));
                m_dayRecyclerViewHolder.setVisibility(View.VISIBLE);
            }
        } else {
            if (SearchFilterFactory.isDaysFilter(filter)) {
                if (m_tradesDayAdapter != null) {
                    m_tradesDayAdapter.selectItem(m_tradesDayAdapter.getItem(subscription.getFilterIndex()));
                    m_dayRecyclerViewHolder.setVisibility(View.VISIBLE);
                }
            } else {
                m_dayRecyclerViewHolder.setVisibility(View.GONE);
            }
        }
    }

    public SearchFilterFactory filterForSelectedDay() {
        // For example, a stored index of 2 gives forDays(4).
        return SearchFilterFactory.forDays(1 << getOrCreateSubscription().getFilterIndex());
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The view model is scoped to this fragment and only created while attached to an
        // activity.
        if (getActivity() != null) {
            m_tradesSortViewModel = new ViewModelProvider(this).get(TradesSortViewModel.class);
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trades, null);
    }

    @Override
    public void onEnterParameterizedQueryContractSearch() {
        // The observer is removed before clearing so that the busy change made by clearLocalSearch
        // does not run it and reset the day filter during the contract search.
        getOrCreateSubscription().removeBusyObserver(m_localSearchModeEnabledStateObserver);
        clearLocalSearch();
    }

    @Override
    public void onExitFromParameterizedQueryContractSearch() {
        // The observer comes back through setupLocalSearch, but only when local search applies and
        // no contract or exact-symbol search is active.
        clearLocalSearch();
        updateFilterAndSortIconVisibilities();

        if (supportsLocalSearchAndLocalSort() && !isInSearchByConIdExOrSearchByExactSymbolMode()) {
            setupLocalSearch();
        }
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();

        BaseUIUtil.hideSoftKeyboard(getActivity());
        m_etFilter.clearFocus();
    }

    @Override
    public void onResumeGuarded() {
        final TradesSubscription subscription = getOrCreateSubscription();

        final var arguments = getArguments();
        final String conidExchange = arguments != null ? arguments.getString("atws.activity.conidExchange") : "";
        final var args = getArguments();
        // Long.MAX_VALUE is the default when the argument or key is absent. Logger2.isUnsetId
        // decides whether an order id was passed.
        final long orderId = args != null ? args.getLong("atws.act.order.orderId", Long.MAX_VALUE) : Long.MAX_VALUE;
        boolean filterSet = false;
        // A contract filter is set when the arguments carry a conid-exchange string or a real
        // order id; setFilter's result decides a later resubscribe.
        if (Features.isNotEmpty(conidExchange) || !Logger2.isUnsetId(orderId)) {
            final var filter = SearchFilterFactory.forConidExchange(conidExchange)
                    .withOrderId(orderId);
            filterSet = subscription.setFilter(filter, false);
        }

        final TradesDataModel model = subscription.getDataModel();
        m_adapter.setDataModel(model);

        // Copy of the base fields plus the adapter's columns, and field 34 when realized P&L is
        // enabled; updateTradeFilter reports whether the requested set changed.
        final IntFlags ids = new IntFlags(BASE_FLAGS);
        ids.addAll(m_adapter.getColumnIds());

        if (ConnectionController.getInstance().getSubscriptionManager().realizedPnlEnabled()) {
            ids.add(34);
        }

        final boolean filterChanged = subscription.updateTradeFilter(ids);

        m_adapter.reloadTrades();
        m_adapter.notifyDataSetChanged();

        m_adapter.resume();

        // Posted so the viewport is restored after the list has laid out the reloaded rows.
        m_tradesList.post(() -> m_viewPortRestoreLogic.restoreViewport(getArguments()));

        // Resubscribes once if the fields or the contract filter changed.
        if (filterChanged || filterSet) {
            subscription.resubscribe(false);
        }

        // Runs after the filter may have changed so the day strip matches it.
        filterChanged();

        if (supportsLocalSearchAndLocalSort() && !isInSearchByConIdExOrSearchByExactSymbolMode()) {
            setupLocalSearch();
        }

        updateFilterAndSortIconVisibilities();

        m_tradesSortViewModel.refresh();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        // Also written into the arguments so that onResumeGuarded, which restores from
        // getArguments, finds the position when no saved state is passed.
        m_viewPortRestoreLogic.saveViewport(outState);
        m_viewPortRestoreLogic.saveViewport(getArguments());

        super.onSaveInstanceGuarded(outState);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        assignViewReferences(view);

        // Sort pill, filter icon and text field start hidden; updateEmptyState and
        // updateFilterAndSortIconVisibilities show them once the data and mode are known.
        BaseUIUtil.setVisibleOrGone(m_sortPill, false);
        BaseUIUtil.setVisibleOrGone(m_ivFilter, false);

        m_adapter = createAdapter();
        BaseUIUtil.setVisibleOrGone(m_tilFilter, false);

        // The day strip needs both the subscription manager setting and enableSevenDaysTrades;
        // otherwise its holder is hidden and no day adapter exists, so later code checks it for
        // null.
        if (ConnectionController.getInstance().getSubscriptionManager().sevenDaysTradesEnabled() && enableSevenDaysTrades()) {
            m_tradesDayAdapter = new TradeDaysAdapter(getActivity());
            m_dayRecyclerView.setAdapter(m_tradesDayAdapter);
            m_tradesDayAdapter.setSelectionListener((SelectionAdapter selectionAdapter,
                                                     int[] newPositions, int[] oldPositions) -> {

                final TradeDaysAdapter.DayItem dayItem = (TradeDaysAdapter.DayItem) ((TradeDaysAdapter) selectionAdapter).getSelectedItem();
                final TradesSubscription subscription = getOrCreateSubscription();
                // The index is stored even in search mode so that leaving search restores the
                // chosen day through filterForSelectedDay.
                subscription.setFilterIndex(m_tradesDayAdapter.indexOfSingleBit(dayItem));

                // In search mode the all-days filter stays in force, so the day filter is only
                // applied when not busy.
                if (dayItem != null && !subscription.isBusy()) {
                    subscription.setFilter(SearchFilterFactory.forDays(dayItem.dayMask), true);
                }
            }
            );
        } else {
            m_dayRecyclerViewHolder.setVisibility(View.GONE);
        }

        m_viewPortRestoreLogic = new ViewportState(m_tradesList);
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);

        m_tradesList.setOnItemClickListener((parent, view1, position, id) -> {
            final TradeRow trow = (TradeRow) m_adapter.getItem(position);
            // Only real trade rows open details; special rows and null items are ignored.
            if (trow != null && trow.isTradeRow()) {
                openTradeDetails(trow);
            }
        });

        updateListFooters();

        m_sortPill.setOnClickListener(v -> {
            final FragmentActivity activity = getActivity();

            if (activity != null) {
                BaseUIUtil.hideSoftKeyboard(activity);
                m_etFilter.clearFocus();

                FragmentManager fm = getChildFragmentManager();

                // The tag check prevents stacking a second sort sheet on repeated taps.
                if (fm.findFragmentByTag("TradesSortBottomSheetDialogFragment") == null) {
                    TradesSortBottomSheetDialogFragment.Companion.newInstance()
                            .show(fm, "TradesSortBottomSheetDialogFragment");
                }
            }
        });

        if (!supportsCustomEmptyStatesAndCustomLoading()) {
            BaseUIUtil.setVisibleOrGone(m_progressBar, false);
            BaseUIUtil.setVisibleOrGone(m_placeholder, false);
        }

        if (!supportsLocalSearchAndLocalSort()) {
            BaseUIUtil.setVisibleOrGone(m_filterSortPanel, false);
        }

        // With local sort the chosen method is shown and applied, and the list scrolls to the top
        // only when setSortMethod reports a change; without it the default method is forced.
        m_tradesSortViewModel.observeSortViewState(getViewLifecycleOwner(), sortViewState -> {
            if (supportsLocalSearchAndLocalSort()) {
                m_tvSortText.setText(sortViewState.getSelectedSortMethod().getSortName());

                if (m_tradesSortViewModel.getCurrentState() != null) {
                    if (m_adapter.setSortMethod(sortViewState.getSelectedSortMethod())) {
                        if (m_tradesList != null) {
                            m_tradesList.smoothScrollToPosition(0);
                        }
                    }
                }
            } else {
                m_adapter.setSortMethod(TradeSortMethod.Companion.defaultSortMethod());
            }
        });

        // Tied to the view lifecycle, so the scroll-up broadcast is only handled while the view
        // exists.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(
                Collections.singletonList("atws.SCROLL_UP_ACTION"),
                (context, intent) -> {
                    m_tradesList.smoothScrollToPosition(-10);
                    return Unit.INSTANCE;
                }
        ));
    }

    @Override
    public void resetFilter() {
        // reset to the selected day filter
        filter(filterForSelectedDay(), true);
    }

    /**
     * Stores the scroll position in the arguments so the next resume can restore it; skipped
     * before the view is created.
     */
    public void resubscribed() {
        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.saveViewport(getArguments());
        }
    }

    /**
     * Subclasses may return false to hide the progress bar and placeholder and skip the custom
     * loading logic.
     */
    public boolean supportsCustomEmptyStatesAndCustomLoading() {
        return true;
    }

    /**
     * Subclasses may return false to hide the filter and sort panel and force the default sort.
     */
    public boolean supportsLocalSearchAndLocalSort() {
        return true;
    }

    /**
     * Special rows are not counted, so a list holding only special rows counts as empty. The
     * placeholder shows when the model has no trades and isLoading() is true, or when search mode
     * leaves no visible rows while isLoading() is true. For example, trades present, busy and
     * nothing matching shows the placeholder and hides the list. The sort pill needs trades,
     * isLoading() true and no contract or exact-symbol search.
     */
    public void updateEmptyState() {
        if (supportsLocalSearchAndLocalSort() && m_adapter != null) {
            final List<TradeRow> visibleRows = m_adapter.getVisibleRows()
                    .stream()
                    .filter(row -> !(row instanceof TradeRow.SpecialTradeRow))
                    .collect(Collectors.toList());

            final TradesSubscription subscription = getOrCreateSubscription();
            final boolean canSourceBeEmpty = subscription.getDataModel().getTrades().isEmpty();
            final boolean isSourceLoaded = subscription.getDataModel().isLoading();
            final boolean isLocalSearchExecuting = subscription.getDataModel().isLoading() && subscription.isBusy() && visibleRows.isEmpty();
            final boolean isPlaceholderShown = canSourceBeEmpty && isSourceLoaded || isLocalSearchExecuting;

            BaseUIUtil.setVisibleOrGone(m_placeholder, isPlaceholderShown);
            BaseUIUtil.setVisibleOrGone(m_sortPill, !canSourceBeEmpty && isSourceLoaded && !isInSearchByConIdExOrSearchByExactSymbolMode());
            BaseUIUtil.setVisibleOrGone(m_listContainer, !isPlaceholderShown && subscription.getDataModel().isLoading());
        }
    }

    /**
     * Subclasses may override this to supply another adapter; onViewCreatedGuarded calls it once
     * per view.
     */
    public TradesTableAdapter createAdapter() {
        return new TradesTableAdapter(this);
    }

    public void updateListFooters() {
        addOrRemoveRegulatoryFeeNote();
    }
}
