/*
 * Drives a header of name, change, price, bid and ask texts above a scrolling market-data list,
 * and collapses or expands an app bar when the header or a list row is clicked. A click only asks
 * the AppBarLayout to change. The expanded flag is updated later by the offset listener, which
 * then tells every ExpandListener, the chevron among them. Record updates arrive through
 * updateFromRecord, are posted to the UI thread, and go to both the painter base class and the
 * list adapter. A layout listener hides bid and ask when they would overlap the price, and the
 * constructor installs an order-type footer on the host if it has none.
 */
package atws.shared.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import atws.shared.activity.combo.OptionChainHost;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.appbar.AppBarLayout;

import control.Record;

import records.OrderTypeSupplier;
import records.RecordUpdatable;

import resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

import utils.Logger2;

/**
 * ViewModel for panel with scrolling associated data and hiding/showing quotes panel
 */
public class ScrollablePricePanel extends RecordTextPainter implements RecordUpdatable {
    /**
     * The app bar's vertical offset is the source of the expanded state: offset 0 means fully
     * expanded, any other offset means collapsed.
     */
    final public AppBarLayout appBar;
    final public TextView nameView;
    final public TextView changeView;
    final public TextView priceView;
    final public TextView bidView;
    final public TextView askView;
    final public ChevronView chevron;
    final public RecyclerView recyclerView;
    final public MarketDataAdapter adapter;
    /**
     * Read once from the panel at construction; the field is final, so later changes to the view's
     * minimum height are not seen here.
     */
    final public int minHeight;
    /**
     * Default market-data fields for the footer; they are merged with the adapter's own field list
     * when that list is not empty.
     */
    final static public IntFlags defaultConfig = new IntFlags(MarketDataField.LAST_PRICE, MarketDataField.BID_PRICE, MarketDataField.ASK_PRICE, MarketDataField.VOLUME, MarketDataField.CLOSE_PRICE);

    /**
     * Starts true and is flipped only by AppBarOffsetListener, when the offset moves between 0 and
     * non-zero.
     */
    public boolean expanded = true;

    /**
     * Every listener here is called on each expand or collapse transition; addExpandListener keeps
     * the list free of duplicates.
     */
    public final List<ExpandListener> expandListeners = new ArrayList<>(2);



    public ScrollablePricePanel(AppBarLayout appBar, View panel, OptionChainHost host) {
        super(panel);
        this.appBar = appBar;

        // Each header view is looked up inside the price_panel child, so the layout must contain
        // that child and every id inside it.
        final View pricePanel = panel.findViewById(ViewIds.price_panel);
        nameView = (TextView) pricePanel.findViewById(ViewIds.name_text);
        changeView = (TextView) pricePanel.findViewById(ViewIds.change_text);
        priceView = (TextView) pricePanel.findViewById(ViewIds.price_text);
        bidView = (TextView) pricePanel.findViewById(ViewIds.bid_text);
        askView = (TextView) pricePanel.findViewById(ViewIds.ask_text);
        chevron = (ChevronView) pricePanel.findViewById(ViewIds.chevron);

        appBar.addOnOffsetChangedListener(new AppBarOffsetListener());
        addExpandListener(new ChevronExpandListener());

        // One listener instance serves both the header and the adapter's rows, so clicking either
        // one toggles the app bar.
        ToggleClickListener clickListener = new ToggleClickListener();
        pricePanel.setOnClickListener(clickListener);
        recyclerView = (RecyclerView) panel.findViewById(ViewIds.market_data_list);
        adapter = new MarketDataAdapter(panel.getContext());
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(clickListener);

        minHeight = panel.getMinimumHeight();
        // Re-checks the bid/ask overlap after every layout pass of the header, for example when
        // the price text grows wider.
        pricePanel.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutChangeListener());

        // A footer is installed only when the host has none, so a footer that is already set is
        // kept.
        if (host.getFooter() == null) {
            List rawConfig = adapter.getMarketDataFields();
            IntFlags config;
            if (!Logger2.isEmpty(rawConfig)) {
                config = new IntFlags(defaultConfig, rawConfig);
            } else {
                config = defaultConfig;
            }
            host.setFooter(new OrderTypeSupplier(this, config));
        }
    }

    @Override
    public String getLoggerName() {
        return "ScrollablePricePanelViewModel";
    }

    @Override
    public void bindRecord(Record newRecord, int colorFlags) {
        super.bindRecord(newRecord, colorFlags);
        updatePriceTexts(newRecord);
    }

    public void addExpandListener(ExpandListener listener) {
        if (!expandListeners.contains(listener)) {
            expandListeners.add(listener);
        }
    }

    public ScrollState getScrollState() {
        // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when no row
        // is fully visible. The layout manager must be a LinearLayoutManager, or the cast throws.
        int currentPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        return new ScrollState(this.expanded, currentPosition);
    }

    public void setScrollState(ScrollState state) {
        // The expanded flag is not set here; it follows once the app bar's offset changes. The
        // zero offset below puts the saved row at the top edge.
        appBar.setExpanded(state.expanded);
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(state.position, 0);
    }

    public final void updatePriceTexts(Record newRecord) {
        // Bid and ask are both formatted with the record's own price format.
        CharSequence bid = BaseUIUtil.formatPrice(newRecord.bidPrice(), newRecord.priceFormat());
        bidView.setText(bid);
        CharSequence ask = BaseUIUtil.formatPrice(newRecord.askPrice(), newRecord.priceFormat());
        askView.setText(ask);
    }

    @Override
    public List<TextView> getPrefixedViews() {
        return nonNullViews(priceView);
    }

    @Override
    public List<TextView> getTextViews() {
        return nonNullViews(changeView);
    }

    @Override
    public List<TextView> getAllViews() {
        return nonNullViews(nameView);
    }

    /**
     * Called with the panel and its new state once per transition, not on every offset change.
     */
    public interface ExpandListener {
        void onExpandChanged(ScrollablePricePanel source, boolean expanded);
    }

    @Override
    public void updateFromRecord(Record record) {
        // Posting to nameView's message queue moves the work to the UI thread, so this may be
        // called from any thread. The record is applied later, after this method returns.
        nameView.post(() -> updateFromRecordOnUi(record));
    }

    // UI thread
    private void updateFromRecordOnUi(Record record) {
        // The base painter updates first, then the adapter updates its rows from the same record.
        super.updateFromRecord(record);
        adapter.updateFromRecord(record);
    }

    /**
     * Both click paths ignore which view or row was clicked and only toggle the app bar.
     */
    public class ToggleClickListener implements View.OnClickListener, SelectionAdapter.ItemClickListener<Integer> {
        @Override
        public void onClick(View v) {
            toggleExpanded();
        }

        @Override
        public void handleItemClicked(SelectionAdapter adapter, Integer position, View view) {
            toggleExpanded();
        }

        /**
         * Requests the opposite of the current flag. Because expanded changes only once the offset
         * reaches or leaves 0, two quick clicks made before the offset moves both request the same
         * state.
         */
        public final void toggleExpanded() {
            appBar.setExpanded(!expanded);
        }
    }

    public class ChevronExpandListener implements ExpandListener {
        @Override
        public void onExpandChanged(ScrollablePricePanel source, boolean expanded) {
            // UP while expanded, DOWN while collapsed.
            chevron.setDirection(expanded ? Chevron.Direction.UP : Chevron.Direction.DOWN);
        }
    }

    public class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Only transitions notify. With expanded true, an offset of -40 flips it to false and
            // calls each listener; a further offset of -80 changes nothing; a return to 0 flips it
            // back to true.
            if (expanded != (verticalOffset == 0)) {
                expanded = !expanded;
                for (ExpandListener listener : expandListeners) {
                    listener.onExpandChanged(ScrollablePricePanel.this, expanded);
                }
            }
        }
    }

    public class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // If bid starts left of the price's right edge, both bid and ask are hidden; otherwise
            // both are shown. For example, a bid left of 120 against a price right of 150 counts
            // as an overlap, so both are set GONE.
            if (bidView.getLeft() < priceView.getRight()) {
                bidView.setVisibility(View.GONE);
                askView.setVisibility(View.GONE);
            } else {
                bidView.setVisibility(View.VISIBLE);
                askView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Immutable snapshot from getScrollState, used to restore the panel through setScrollState;
     * position may be -1.
     */
    public static class ScrollState {
        public final boolean expanded;
        public final int position;

        public ScrollState(boolean expanded, int position) {
            this.expanded = expanded;
            this.position = position;
        }
    }
}
