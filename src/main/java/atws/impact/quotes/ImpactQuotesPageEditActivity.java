/*
 * Lets the user edit the rows of one watchlist page. fillAdapter looks up each requested row ID in
 * the stored watchlists and hands the rows it finds to an EditRowAdapter, which drives drag
 * reordering and swipe removal. A swiped row and its index stay in the adapter, so the Undo action
 * on the snackbar can put the row back where it was. A modified flag, read from saved state or
 * from the launch extras, is combined with the order check to report changes, and it is written
 * back on save so it survives recreation.
 */
package atws.impact.quotes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.quotes.edit.BaseQuoteEditAdapter;
import atws.activity.quotes.edit.BasePageEditActivity2;
import atws.activity.quotes.edit.ItemMoveCallback;
import atws.activity.quotes.edit.QuoteEditRow;
import atws.app.R;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.ui.table.DescriptionColumn;
import atws.shared.ui.table.ToggleState;
import atws.shared.util.FeatureUtils;

import com.google.android.material.snackbar.Snackbar;

import contracts.QuotePersistentItem;

import model2.ModelItemBase;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ImpactQuotesPageEditActivity extends BasePageEditActivity2<QuoteEditRow> {

    /**
     * Anchor view for the undo snackbar. It is set in onCreateGuarded, so showUndoSnackbar depends
     * on that having run.
     */
    private CoordinatorLayout m_coordinatorLayout;
    /**
     * Set only by fillAdapter. adapter() returns this field directly, so it is null until
     * fillAdapter has been called.
     */
    private EditRowAdapter m_adapter;
    /**
     * True when a previous instance, or the caller through the intent extras, reported edits.
     * isChanged ORs it with the order check.
     */
    private boolean m_dataEdited;

    /**
     * Column weight handed to the description helper that each row view creates.
     */
    private static final int CONTRACT_DETAILS_COLUMN_WEIGHT = 75;

    @Override
    public String loggerName() {
        return "ImpactQuotesPageEditActivity";
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        super.onCreateGuarded(bundle);
        m_coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // On first creation there is no saved state, so the flag comes from the launch intent's
        // extras instead. When both are absent, the flag stays false.
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            m_dataEdited = bundle.getBoolean("atws.form.quotes.quotesPageContentModifiedFlag", false);
        }
    }

    @Override
    public BaseQuoteEditAdapter adapter() {
        return m_adapter;
    }

    @Override
    public int contentRes() {
        return R.layout.impact_quote_page_edit;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public void notifyActivity() {

    }

    @Override
    public boolean isChanged() {
        return m_dataEdited || isOrderChanged();
    }

    @Override
    public ItemMoveCallback itemMoveCallback() {
        return new ItemMoveCallback(adapter(), true);
    }

    @Override
    public void fillAdapter(Bundle bundle, String wlGuid, String[] rowIds, boolean[] selection) {
        // Null IDs are skipped, and IDs that match no stored quote are logged and skipped, so the
        // adapter can hold fewer rows than rowIds. A null rowIds gives an empty adapter. selection
        // is read at the same index as rowIds, and a null selection leaves every row unselected.
        ArrayList<QuoteEditRow> rows = new ArrayList<>();
        if (rowIds != null) {
            rows = new ArrayList<QuoteEditRow>(rowIds.length);
            for (int i = 0; i < rowIds.length; i++) {
                String rowId = rowIds[i];
                if (rowId != null) {
                    QuotePersistentItem item = constructFromQuoteItemId(rowId, wlGuid);
                    if (item != null) {
                        rows.add(new QuoteEditRow(item, selection == null ? false : selection[i]));
                    } else {
                        logger().err(String.format(".fillAdapter: failed to find row with ID=%s in watchlist=%s", rowIds[i], wlGuid));
                    }
                }
            }
        }
        m_adapter = new EditRowAdapter(rows);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Stores the combined isChanged result rather than only m_dataEdited, so the next instance
        // also counts a reorder made here as a change.
        outState.putBoolean("atws.form.quotes.quotesPageContentModifiedFlag", isChanged());
    }

    /**
     * Scans each watchlist returned for watchlistId in order and returns the first quote whose
     * local ID equals id. Returns null when nothing matches. The cost grows with the total number
     * of quotes across those lists.
     */
    private static QuotePersistentItem constructFromQuoteItemId(String id, String watchlistId) {
        List<QuotePagePersistentItem> list = WatchlistToCcpStorageMgr.findWatchlistsById(watchlistId);
        for (QuotePagePersistentItem wl: list) {
            List<QuotePersistentItem> quotes = wl.getAllItems();
            for (QuotePersistentItem quote: quotes) {
                if (StringUtils.isEqual(quote.getLocalId(), id)) {
                    return quote;
                }
            }
        }
        return null;
    }

    @Override
    public void onSaveAndExit(Intent intent) { //Unselect all rows on exit
        // A null intent is replaced so that the base save always receives one.
        if (intent == null) {
            intent = new Intent();
        }
        // Deselection runs before super.onSaveAndExit, so the base sees every row already
        // unselected when it saves.
        int count = adapter().rowCount();
        for (int idx = 0; idx < count; idx++) {
            getRow(idx).setSelected(false);
        }
        super.onSaveAndExit(intent);
    }

    /**
     * Builds the message from removedRow's symbol, so it must only run after onSwiped has stored a
     * row. The Undo action reinserts that row through restoreRow.
     */
    private void showUndoSnackbar() {
        Snackbar snackbar = Snackbar
                .make(m_coordinatorLayout, getString(R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST, m_adapter.removedRow.getQuoteItem().getSymbol()), Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.UNDO, v -> m_adapter.restoreRow());
        snackbar.show();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    /**
     * Static entry point that the adapter's onSwiped uses to reach the private snackbar method.
     */
    public static void showUndo(ImpactQuotesPageEditActivity activity) {
        activity.showUndoSnackbar();
    }

    /**
     * Uses two view types: rowViewType for normal quotes and blankViewType for hidden rows.
     * removedRow and removedPosition keep only the latest removal, so a second swipe before Undo
     * replaces the first.
     */
    public class EditRowAdapter extends BaseQuoteEditAdapter {
        public final int rowViewType = 0;
        public final int blankViewType = 1;

        public QuoteEditRow removedRow;
        public int removedPosition;

        public EditRowAdapter(ArrayList<QuoteEditRow> rows) {
            super(rows, ImpactQuotesPageEditActivity.this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((RowHolder) holder, position);
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RowHolder holder;
            if (viewType == rowViewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.impact_quote_edit_row_layout, parent, false);
                holder = new EditRowViewHolder(view, getListener());
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quote_blank_row_layout, parent, false);
                holder = new BlankRowHolder(view, getListener());
            }
            return holder;
        }

        public void bindRow(final RowHolder viewHolder, int position) {
            viewHolder.bind(getRow(position));
        }

        /**
         * Hidden rows get the blank layout. onCreateViewHolder picks the layout from this value.
         */
        @Override
        public int getItemViewType(int position) {
            QuoteEditRow row = (QuoteEditRow) getRow(position);
            return row.isHiddenRow() ? blankViewType : rowViewType;
        }

        public class EditRowViewHolder extends RowHolder {

            public Animation slideAnimation;

            public final DescriptionColumn.DescriptionViewHolder swipeHelper;

            public EditRowViewHolder(View itemView, AdapterListener newListener) {
                super(itemView, newListener);

                // Label builder. For items that pass FeatureUtils.meetsEligibility, the source's
                // description text is combined with the base label through buildSizedText. All
                // other items keep the base label.
                swipeHelper = new DescriptionColumn.DescriptionViewHolder(itemView, CONTRACT_DETAILS_COLUMN_WEIGHT, false) {
                    @Override
                    public CharSequence buildLabelText(ModelItemBase item) {
                        CharSequence label = super.buildLabelText(item);
                        boolean isImpact = FeatureUtils.meetsEligibility(Boolean.TRUE, item.getRecord().getDisplayTitle(), item.getRecord().getSecType(), null,
                                item.getRecord().getExtra(), item.getRecord().getSubtitle(), item.isSpecial());
                        if (isImpact) {
                            CharSequence desc = item.getSource().getDescriptionText(getContext());
                            label = FeatureUtils.buildSizedText(itemView.getContext(), label, desc);
                            return label;
                        } else {
                            return label;
                        }
                    }
                };
                // A touch listener, not a click listener, so the slide starts as soon as the
                // finger goes down.
                itemView.findViewById(R.id.delete_btn).setOnTouchListener((v, e) ->
                        onDeleteTouch(itemView, v, e));
            }

            @Override
            public void bind(ToggleState rowData) {
                bindItem((QuoteEditRow) rowData);
            }

            @Override
            public boolean isSlideOutEnabled(ToggleState rowData) {
                return canSlideOut((QuoteEditRow) rowData);
            }

            /**
             * A recycled holder may still carry a slide from its previous row. Cancelling it and
             * forcing the view visible makes the new row start in a clean state.
             */
            public void bindItem(QuoteEditRow newItem) {
                super.bind(newItem);
                cancelSlideAnimation();
                itemView.setVisibility(View.VISIBLE);
                swipeHelper.bind(newItem);
            }

            /**
             * The listener is detached before cancel so that cancelling does not notify it.
             * Clearing the reference then lets onDeleteTouch start a fresh slide.
             */
            public void cancelSlideAnimation() {
                if (slideAnimation != null && slideAnimation.hasStarted()) {
                    slideAnimation.setAnimationListener(null);
                    slideAnimation.cancel();
                }
                slideAnimation = null;
            }

            /**
             * Returns false for every row, so isSlideOutEnabled never enables slide-out.
             */
            public boolean canSlideOut(QuoteEditRow data) {
                return false;
            }

            // slides the row out when the delete button is pressed
            public final boolean onDeleteTouch(View liView, View view, MotionEvent event) {
                // Acts only on the down action (0), and only when no slide is in progress, so
                // repeated touches do not restart the animation. The slide runs for 300 ms and its
                // listener gets this holder and the row view. The method returns false every time,
                // so the touch is not consumed.
                boolean result = false;
                if (event.getAction() == 0 && slideAnimation == null) {
                    slideAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.slide_out_right);
                    slideAnimation.setDuration(300);
                    slideAnimation.setAnimationListener(new ImpactQuotesPageEditActivity$EditRowAdapter$EditRowViewHolder$SlideOutListener(this, liView));
                    liView.startAnimation(slideAnimation);
                }

                return result;
            }

        }

        /**
         * Reinserts the last removed row at its old index. For example, if row 2 of 5 was removed,
         * Undo puts it back at index 2. The index must still lie within the list's bounds.
         */
        public void restoreRow() {
            getRows().add(removedPosition, removedRow);
            notifyItemInserted(removedPosition);
        }

        @Override
        public void onSwiped(int position, RowHolder viewHolder) {
            if (viewHolder instanceof EditRowViewHolder) {
                EditRowViewHolder holder = (EditRowViewHolder) viewHolder;
                holder.cancelSlideAnimation();
            }

            removedRow = (QuoteEditRow) getRows().get(position);
            removedPosition = position;
            getRows().remove(position);
            notifyItemRemoved(position);

            showUndo(ImpactQuotesPageEditActivity.this);
        }

    }
}
