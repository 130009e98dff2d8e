/*
 * Shows a portfolio table in a fixed-column recycler view, backed by a CymeRexTableModel taken
 * from a located subscription. When the view is created, the recycler view is set up, and an
 * adapter is built through the overridable createCymeRexAdapter and attached. A scroll listener
 * and a row click listener are then installed. Both scrolling and viewportSynch feed the first
 * visible row and the visible row count into the model's setRowExpanded, so the model tracks which
 * rows are on screen. The nested PortfolioAdapter adds a web widget row type and takes its FAQ
 * header from the subclass. It also builds its model and subscription through this fragment.
 */
package atws.activity.partitions;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.portfolio.BasePortfolioFragment;
import atws.activity.portfolio.BasePortfolioFragmentSubscription;
import atws.activity.portfolio.PortfolioPages;
import atws.activity.portfolio.PortfolioSubscriptionHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.InteractiveAdvisorsDialog;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.BaseUIUtil;

import org.json.JSONException;

import cymerex.CymeRexSubscription;
import cymerex.CymeRexTableModel;

import utils.Logger2;

public abstract class BaseCymeRexFragment<SubsT extends CymeRexSubscription> extends BasePortfolioFragment<SubsT> {

    /**
     * Built in onViewCreatedGuarded and null until then, so calls that reach the model through it
     * depend on the view having been created.
     */
    private CymeRexActivity m_adapter;
    /**
     * Cached row count, 0 until getViewportRowsCount first computes it.
     */
    private int m_viewportRowsCount;
    /**
     * Row clicks are logged and forwarded by position to the adapter's onRowClick; the
     * RecyclerView.Adapter argument is not used.
     */
    private final BaseFixedColumnTableRowAdapter.OnRowClickListener m_listItemClick = new BaseFixedColumnTableRowAdapter.OnRowClickListener() {
        @Override
        public void onClick(int position, RecyclerView.Adapter n) {
            Logger2.log("Click on CymeRex item: rowNum=" + position);
            BaseCymeRexFragment.adapterOf(BaseCymeRexFragment.this).onRowClick(position);
        }
    };

    @Override
    public CymeRexActivity adapter() {
        return m_adapter;
    }

    @Override
    public void onViewportPositionChanged(int position) {
        // Assumes the layout manager is a FixedColumnTableLayoutManager, else the cast throws. The
        // start comes from the caller while the range is read live from the layout manager.
        FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager();
        onViewportPositionChanged(false, position, lm.getVisibleRowCount());

    }

    @Override
    public SubsT createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // params[0] must be a CymeRexTableModel. The cast to SubsT is unchecked.
        return (SubsT) new CymeRexSubscription((CymeRexTableModel) params[0], key);
    }

    /**
     * Passes the visible row range to the portfolio model.
     * Forced updates are applied even if the range did not change.
     */
    public void onViewportPositionChanged(boolean forced, int start, int range) {
        // The model takes the arguments in a different order: for example (false, 20, 10) becomes
        // setRowExpanded(20, 10, false).
        m_adapter.getModel().setRowExpanded(start, range, forced);
    }

    /**
     * Reads the field directly, so it returns null for a fragment whose view was never created.
     */
    public static CymeRexActivity adapterOf(BaseCymeRexFragment fragment) {
        return fragment.m_adapter;
    }

    /**
     * Reports viewport changes while scrolling; during a fling the update
     * is deferred until the list becomes idle again
     */
    public class ViewportScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Last state from onScrollStateChanged; starts at 0, which equals
         * RecyclerView.SCROLL_STATE_IDLE.
         */
        public int scrollState;
        /**
         * Set when a scroll arrives while settling, so that a single update is sent once the list
         * goes idle.
         */
        public boolean pendingUpdate;
        /**
         * When true, onScrolled returns at once, so no update is sent or deferred.
         */
        public boolean ignoreScroll = false;

        public final void notifyViewportChanged(RecyclerView recyclerView) {
            // Only the first row is read here; the one-argument onViewportPositionChanged reads
            // the visible count itself.
            final int position = ((FixedColumnTableLayoutManager) recyclerView.getLayoutManager()).getFirstVisibleRow();
            onViewportPositionChanged(position);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (ignoreScroll) {
                return;
            }
            // During a fling only the flag is set instead of pushing every scroll step to the
            // model; in any other state the update is sent now and the flag cleared.
            if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                pendingUpdate = true;
            } else {
                pendingUpdate = false;
                notifyViewportChanged(recyclerView);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            scrollState = newState;
            // Only a change to idle flushes a deferred update; a change from settling to dragging
            // keeps the flag set.
            if (pendingUpdate && scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                pendingUpdate = false;
                notifyViewportChanged(recyclerView);
            }
        }
    }


    /**
     * Create a Partitioned portfolio specific adapter
     */
    public PortfolioAdapter createCymeRexAdapter(CymeRexTableModel model) {
        // Default adapter bound to this fragment; CymeRexFragment overrides this to return its own
        // subclass.
        return new PortfolioAdapter(this, model);
    }

    /**
     * Set the table adapter and attach it to the recycler view
     *
     * @param model table model of the located subscription, or null
     */
    private void setTableAdapter(CymeRexTableModel model) {
        // The field is stored before attaching, so adapter() already returns the new adapter once
        // it is on the recycler view.
        m_adapter = createCymeRexAdapter(model);
        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        recyclerView.setAdapter(m_adapter);
        m_adapter.setRecyclerView(recyclerView);
    }


    @Override
    public ColumnLayout getColumnLayout() {
        return TableLayoutRegistry.getCymeRexLayout();
    }

    /**
     * Tag of the currency conversion FAQ
     */
    public abstract String fxConvFAQTag();

    @Override
    public int getViewportRowsCount() {
        if (m_viewportRowsCount < 12) {
            m_viewportRowsCount = BaseUIUtil.getPortfolioRowCount(BaseUIUtil.getScreenMaxDimension(getContext()), true);
        }
        return m_viewportRowsCount;
    }

    /**
     * Inset used when setting up the recycler view
     *
     * @return the inset, 0 by default
     */
    public int inset() {
        return 0;
    }

    /**
     * Empty, and it does not call super.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        // Dialog id 107 builds the interactive advisors dialog from args; every other id goes to
        // super.
        if (id == 107) {
            return InteractiveAdvisorsDialog.createDialog(getActivity(), args);
        }
        return super.onCreateDialog(id, args, activity);
    }


    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Must run before setTableAdapter, which uses getRecyclerView and expects it set up with
        // the subclass inset.
        initRecyclerView(inset());

        // A found subscription must be a CymeRexSubscription or the cast throws; its portfolio
        // subscription is cast to the model, and with none found the adapter gets null.
        PortfolioSubscriptionHost subscriptionHost = (CymeRexSubscription) locateSubscription();
        setTableAdapter(subscriptionHost == null ? null : (CymeRexTableModel) subscriptionHost.getPortfolioSubscription());

        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        // Each view creation adds a fresh listener with its own scroll state.
        recyclerView.addOnScrollListener(new ViewportScrollListener());
        recyclerView.setOnRowClickListener(m_listItemClick);
    }

    @Override
    public void viewportSynch(boolean forced) {
        FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager();
        // Unlike the one-argument variant, both start and range come from the layout manager and
        // the forced flag is passed through.
        onViewportPositionChanged(forced, lm.getFirstVisibleRow(), lm.getVisibleRowCount());
    }

    /**
     * Partitioned portfolio adapter bound to this fragment's subscription
     */
    public class PortfolioAdapter extends CymeRexActivity {

        public PortfolioAdapter(BaseCymeRexFragment fragment, CymeRexTableModel model) {
            super(fragment, model);
        }

        @Override
        public boolean supportsFooter() {
            // The footer exists only while PortfolioPages enables the portfolio widget.
            return PortfolioPages.showPortfolioWidget();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 19 is the web widget row type
            if (viewType == 19) {
                // The holder is an inner class of the fragment, hence the qualified creation; the
                // view is inflated unattached so the recycler view can attach it.
                return BaseCymeRexFragment.this.new WebWidgetViewHolder(BaseCymeRexFragment.this.getLayoutInflater()
                        .inflate(R.layout.portfolio_web_widget_container, parent, false));
            }
            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        public String getFaqHeader() {
            // Delegates to the subclass; CymeRexFragment returns "atws_convert_currency".
            return fxConvFAQTag();
        }

        @Override
        public BasePortfolioFragmentSubscription createSubscription(CymeRexTableModel model, BaseSubscription.SubscriptionKey key) {
            // Reuses or creates the subscription for the model, then registers it on the fragment
            // before returning, so fragment and adapter share it; the key argument is not used.
            CymeRexSubscription subs = (CymeRexSubscription) getOrCreateSubscription(model);
            setSubscription((SubsT) subs);
            return subs;
        }

        @Override
        public CymeRexTableModel createDataModel(int viewportRows, CymeRexActivity adapter) {
            // Each new model is bound to the adapter passed in and sized by viewportRows.
            return new CymeRexTableModel(adapter, viewportRows, 0);
        }
    }
}
