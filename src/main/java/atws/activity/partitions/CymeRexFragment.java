/*
 * Concrete partitioned-portfolio fragment: supplies CymeRexAdapter, a pull-to-refresh controller
 * built after the base view setup, positions-page config items and the currency FAQ tag.
 * Contract-search results feed the model's filter text. P&L columns are reset while the connection
 * client is not initialized. A pending scroll-to-top request makes the next viewport update
 * forced. Some position clicks go to the convert-currency flow instead of the default action.
 */
package atws.activity.partitions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import atws.activity.base.BaseActivity;
import atws.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment;
import atws.activity.portfolio.PortfolioPages;
import atws.activity.portfolio.PortfolioPullToRefresh;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.RequestCodes;

import app.bridge.ConnectionClient;
import control.ConnectionController;

import java.util.List;

import org.json.JSONException;

import cymerex.CymeRexTableModel;

import portfolio.PositionRecord;

import uportfolio.UPortfolioType;

public class CymeRexFragment extends BaseCymeRexFragment {

    /**
     * Null until onViewCreatedGuarded; CymeRexAdapter and PartitionedRowHolder reach it through
     * pullDownAdapterOf.
     */
    private PullDownController m_pullDownAdapter;

    public static PullDownController pullDownAdapterOf(CymeRexFragment f) {
        return f.m_pullDownAdapter;
    }

    @Override
    public boolean configItemsPresent() {
        return true;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // With an activity, items come from the POSITIONS page with callbacks tied to this
        // fragment; without one, super's list is returned.
        BaseActivity a = (BaseActivity) activity();
        if (a != null) {
            return PortfolioPages.POSITIONS.configItemsList(a, new PortfolioPages.ConfigCallback() {
                @Override
                public ColumnLayout columnLayout() {
                    return getColumnLayout();
                }

                @Override
                public void resubscribe() {
                    resubscribeData();
                }

                @Override
                public void onPortfolioTypeChanged(UPortfolioType newType) {
                    // A type change is pushed into the model of the current adapter.
                    adapter().getModel().setPortfolioType(newType);
                }
            });
        }
        return super.configItemsList();
    }

    public void resubscribeData() {
        // Called by the config callback's resubscribe: all model rows are expanded, read-only mode
        // is switched off, then all records are requested.
        adapter().getModel().expandAll();
        ConnectionController.getInstance().applyReadOnlyMode(false);
        ConnectionController.getInstance().requestAllRecords();
    }

    /**
     * Pull-to-refresh controller of the partitioned portfolio list
     */
    public class PullDownController extends PortfolioPullToRefresh {

        public PullDownController(OneWayScrollPaceableRecyclerView listView, SwipeRefreshLayout swipeRefresh) {
            super(listView, swipeRefresh);

            // If the adapter is missing, sorting is treated as not refreshed and pending
            // keeps its previous value.
            CymeRexActivity adapter = CymeRexFragment.this.adapter();
            boolean sortRefreshed;
            if (adapter != null) {
                // Read from the table model behind the adapter's model.
                sortRefreshed = adapter.getModel().getTableModel().isSortRefreshed();
                pending = sortRefreshed;
            } else {
                sortRefreshed = false;
            }
            // Called in every case, with false when there is no adapter.
            setPending(sortRefreshed);
        }

        @Override
        public Activity getHostActivity() {
            return CymeRexFragment.this.getActivity();
        }

        @Override
        public void loadData() {
            super.loadData();
            // Runs after the base load, and needs adapter() to be non-null.
            CymeRexFragment.this.adapter().cleanup();
        }
    }

    @Override
    public int layoutResId() {
        return R.layout.partitioned_portfolio;
    }

    @Override
    public BaseCymeRexFragment.PortfolioAdapter createCymeRexAdapter(CymeRexTableModel model) {
        // this goes in twice: as the enclosing instance of the inner PortfolioAdapter and as the
        // owning fragment.
        return new CymeRexAdapter(this, this, model);
    }

    @Override
    public void onViewportPositionChanged(boolean forced, int start, int range) {
        // The request forces only one update and is cleared: with it set, an unforced call (false,
        // 0, 10) reaches super as (true, 0, 10), and the next call stays unforced.
        if (m_scrollToTopRequested) {
            m_scrollToTopRequested = false;
            forced = true;
        }

        super.onViewportPositionChanged(forced, start, range);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Must follow super, which sets up the recycler view and adapter that the controller's
        // constructor reads.
        m_pullDownAdapter = new PullDownController(getRecyclerView(), getSwipeRefresh());
    }

    @Override
    public String fxConvFAQTag() {
        return "atws_convert_currency";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful contract selection with data can change the filter; super runs for
        // every result.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.SELECT_CONTRACT && data != null) {
            String newSearchText = data.getStringExtra("atws.selectcontract.local_search_text");
            if (newSearchText != null) {
                // A missing extra leaves the filter as it was; an empty string is still applied.
                adapter().getModel().setFilterText(newSearchText);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        // While the connection client is not initialized, each view creation resets the P&L
        // columns of the shared layout.
        if (!ConnectionClient.getInstance().isInitialized()) {
            TableLayoutRegistry.getCymeRexLayout().resetPnlColumns();
        }
        return v;
    }

    @Override
    public void onPositionClickAction(PositionRecord position) {
        // Positions with status 16 and no trade tag (T) go to the convert-currency flow. All
        // others take the default action.
        if (position.isSpecialStatus() && !position.hasTagT()) {
            FragmentManager fragmentManager = getChildFragmentManager();
            Activity activity = requireActivity();
            String scheme = "cls1pch";
            // The child fragment manager makes the sheet or dialog owned by this fragment;
            // requireActivity throws if the fragment is detached.
            ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(fragmentManager, activity, scheme, position);
        } else {
            super.onPositionClickAction(position);
        }
    }
}
