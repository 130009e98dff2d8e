/*
 * Shows a contract's related positions in a dedicated RecyclerView inside a contract details
 * section, with a row count in the section title. onDataReady builds the MelroViaHeaderRow adapter
 * around the model kept by the ContractDetailsDelegate and stores the adapter's model back there.
 * setupViews attaches whatever positionsAdapter holds at that moment. bindRecord hides the whole
 * section when the record's related positions string is empty. Otherwise it filters the model with
 * that string and shows the count. resizeListToContent gives the list a fixed height equal to the
 * summed heights of its measured rows, skipping the work while the item count stays the same.
 */
package atws.activity.contractdetails2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.persistent.AppSettings;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.UiHost;

import app.contract.select.ContractSelectedParcelable;
import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import app.navigation.NavigationHub;
import app.resources2.ResourceStrings;
import app.contracts.SymbolInfo;

import contracts.QuotePersistentItem;

import control.OrderEntryBase;
import control.Record;

import text.StringUtils;

/**
 * Related positions info section on contract details screen.
 */
public class MelroViaSection extends BaseCdSectionWrapper {

    /**
     * Supplies both the subscription key and the title passed to the constructor.
     */
    public static AppSettings defaultSubscriptionKey = AppSettings.RELATED_POSITIONS;
    /**
     * Returned by getSectionKey to identify this section's market data field.
     */
    public static final IntFlags sectionKey = new IntFlags(MarketDataField.FIELD_91);
    /**
     * Read once when the class loads. It is shared by the list's layout manager and the row
     * adapter, so both use the same gap.
     */
    public static final int gapWidth = ResourceStrings.getDimension(R.dimen.general_gap);
    // A dedicated recycler view for the related positions
    public OneWayScrollPaceableRecyclerView positionsList;

    public MelroViaHeaderRow positionsAdapter;

    // Shows the number of related positions.
    public TextView counterView;

    /**
     * -1 never equals a real item count, which is zero or more. The next resizeListToContent call
     * therefore always measures.
     */
    public int cachedItemCount = -1;

    public MelroViaSection(ViewGroup container, ContractDetailsHost csi, SymbolInfo symbolInfo) {
        super(defaultSubscriptionKey.getKey(), container, csi, symbolInfo, R.layout.contract_details_section_related_positions, defaultSubscriptionKey.getTitle());
    }

    @Override
    public IntFlags getSectionKey() {
        return sectionKey;
    }

    /**
     * Binds the related positions data of the record.
     *
     * @param rec received from server.
     */
    @Override
    public void bindRecord(Record rec) {
        // A null or empty string makes applyEmptyVisibility hide the section and return true, so
        // the model is left untouched.
        String data = rec.getMelroVia();
        if (applyEmptyVisibility(data)) {
            // no data - hide the section
            return;
        }

        // positionsAdapter must already exist here; it is created in onDataReady.
        MelroViaTableModel tm = positionsAdapter.getMelroViaModel();
        if (tm != null) {
            tm.setFilter(data, true);
            // The counter shows the model size after filtering, so a filter that leaves 3 rows
            // displays "3".
            String count = Integer.toString(tm.getSize());
            counterView.setText(count);
        } else {
            // Without a model the counter is cleared rather than left showing an old value.
            counterView.setText("");
        }
    }

    @Override
    public void onSectionChanged(boolean visible) {
        super.onSectionChanged(visible);

        // Force layout resize when the section is re-expanded
        cachedItemCount = -1;
        resizeListToContent();
    }

    public MelroViaHeaderRow getAdapter() {
        return positionsAdapter;
    }

    /**
     * Show the section only if we got some data.
     *
     * @param s - data string.
     * @return true if the entire section should be hidden.
     */
    public final boolean applyEmptyVisibility(String s) {
        boolean noData = StringUtils.isEmpty(s);
        // Visibility is only written when it differs. For example, an empty string on a visible
        // section sets it to GONE and returns true.
        int sectionVisibility = getSectionView().getVisibility();
        int newVisibility = noData ? View.GONE : View.VISIBLE;
        if (sectionVisibility != newVisibility) {
            getSectionView().setVisibility(newVisibility);
        }

        return noData;
    }

    @Override
    public void onDataReady(Object element) {
        ContractDetailsDelegate delegate = (ContractDetailsDelegate) getSectionSubscription();
        // This is null until an earlier section instance stored a model. Whatever is held is
        // passed into the new adapter so the model carries over.
        MelroViaTableModel currentAdapter = delegate.getPresenter();

        UiHost uiHost = new UiHost.ActivityUiHost(getHost().activity());

        // Create the adapter for the positions list.
        positionsAdapter = new MelroViaHeaderRow(uiHost, this, currentAdapter,
                R.layout.related_positions_row, gapWidth, TableLayoutRegistry.getMelroViaLayout());
        // Stores the adapter's model in the delegate, so the next section created for the same
        // delegate reuses it.
        delegate.setPresenter(positionsAdapter.getMelroViaModel());
    }

    @Override
    public View createView(String title) {
        View v = super.createView(title);
        // The counter header is inflated into the title's extra container. counterView must be
        // found here before bindRecord writes to it.
        ViewGroup titleExtraContainer = v.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater li = LayoutInflater.from(v.getContext());
        li.inflate(R.layout.contract_details_section_related_positions_header, titleExtraContainer);
        counterView = titleExtraContainer.findViewById(R.id.counter);
        return v;
    }

    /**
     * Create and bind a separate recycle view for positions.
     */
    @Override
    public void setupViews() {
        super.setupViews();

        positionsList = getSectionView().findViewById(R.id.related_positions_list);
        // The layout manager takes the max scroll dimension and the same gapWidth the adapter
        // receives.
        FixedColumnTableLayoutManager lm = new FixedColumnTableLayoutManager(getSectionView().getContext(), ResourceStrings.getDimension(R.dimen.max_scroll), gapWidth);

        positionsList.setLayoutManager(lm);
        positionsList.setHasFixedSize(true);
        // The list does not take part in nested scrolling, and its height is set explicitly by
        // resizeListToContent.
        positionsList.setNestedScrollingEnabled(false);
        positionsList.setItemAnimator(null);
        positionsList.setAdapter(positionsAdapter);
        positionsList.setOnRowClickListener(new BaseFixedColumnTableRowAdapter.OnRowClickListener() {

            @Override
            public void onClick(int position, RecyclerView.Adapter adapter) {
                // Launch CDv2 activity on the row tap.
                OrderEntryBase record = ((RelatedPositionRow) adapterOf(MelroViaSection.this).getRowAt(position)).record();

                // The tapped row's record supplies the contract spec and security type for the
                // contract details screen it opens.
                QuotePersistentItem item = new QuotePersistentItem(record.getContractSpec());
                item.setSecType(record.getSecurityTypeCode());

                final Intent intent = new Intent(getHost().activity(), NavigationHub.getLaunchIntents().getContractDetailsActivity());
                intent.putExtra("atws.contractdetails.data", new ContractSelectedParcelable(item));
                // When the host was itself opened from contract details, FLAG_ACTIVITY_CLEAR_TOP
                // closes any activities above an existing instance of the target in the task.
                if (getHost().launchedFromContractDetails()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                getHost().activity().startActivity(intent);
            }
        });

        // resize list if needed on the next layout pass
        positionsList.post(new Runnable() {
            @Override
            public void run() {
                // The posted task runs after the current layout pass, so the list has a width. The
                // attached check skips lists that have since left the window.
                if (recyclerViewOf(MelroViaSection.this).isAttachedToWindow()) {
                    resizeListToContent();
                }
            }
        });
    }

    public static OneWayScrollPaceableRecyclerView recyclerViewOf(MelroViaSection tx) {
        return tx.positionsList;
    }

    public static MelroViaHeaderRow adapterOf(MelroViaSection tx) {
        return tx.positionsAdapter;
    }

    /**
     * Calculate correct height for the recycler view to render all items and no paddings.
     */
    public void resizeListToContent() {
        // Before setupViews runs there is no list to size.
        if (positionsList == null) {
            return;
        }

        // For example, if the last resize saw 3 items and the adapter still has 3, nothing is
        // measured. With 4 items, every row is measured again.
        int itemCount = positionsAdapter.getItemCount();
        if (itemCount == cachedItemCount) {
            // no changes, skip layout resize
            return;
        }

        cachedItemCount = itemCount;
        ViewGroup.LayoutParams lp = positionsList.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // measure every row with the list width as the limit
        int width = positionsList.getWidth();
        // AT_MOST lets a row be narrower than the list but never wider.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < itemCount; i++) {
            int itemType = positionsAdapter.getItemViewType(i);
            // A fresh holder with no parent is created for each position only to measure it. No
            // bind call is made, so the height comes from the row layout for that view type.
            RecyclerView.ViewHolder holder = positionsAdapter.onCreateViewHolder(null, itemType);
            View view = holder.itemView;
            // A height spec of 0 equals MeasureSpec.UNSPECIFIED, so each row takes its own natural
            // height.
            view.measure(widthSpec, 0);
            height += view.getMeasuredHeight();
        }

        // apply the exact height
        lp.height = height;
        positionsList.setLayoutParams(lp);
        positionsList.requestLayout();
    }
}
