package atws.activity.selectcontract;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import app.root.UiHelper;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.impact.quotes.ImpactQuotesPredefinedFragment;
import atws.impact.search.ImpactSearchSubscription;
import atws.impact.search.IndustriesAdapter;
import atws.shared.activity.base.BaseSubscription;

import control.Record;

import org.json.JSONException;

/**
 * The part of the contract search screen under the search field: the recently searched quotes, or
 * the companies a search or an industry brings, shown as a child quote list in
 * contract_list_fragment_frame, with a loading state and a no-results panel. The subscription
 * (ImpactSearchSubscription) loads the data and hands it back through the *Received callbacks.
 */
public abstract class BaseQuoteListContainerFragment extends BaseFragment<ImpactSearchSubscription>
        implements ImpactQuotesPredefinedFragment.Listener {

    public View m_listLoading;
    public View m_noResults;
    public TextView m_recentHeader;
    public TextView m_noResultsText;
    public TextView m_noResultsMessage;

    /** The search subscription: it loads the industries where the screen shows the filter; recent searches come from the shared store. */
    @Override
    public ImpactSearchSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        return new ImpactSearchSubscription(subscriptionKey, allowIndustryFilter(), null);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    public abstract int layoutRes();

    /** Whether the screen lets the user narrow the companies by industry. */
    public abstract boolean allowIndustryFilter();

    /** Fills the list when the view is created: recents, or what the subscription holds. */
    public abstract void loadContracts(View view);

    /** Shows the contracts as the child quote list; isSearchResult tells a search from recents. */
    public abstract void displayContractListFragment(List<Record> contracts, boolean isSearchResult);

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutRes(), container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_listLoading = view.findViewById(R.id.list_loading);
        m_noResults = view.findViewById(R.id.no_results);
        m_recentHeader = view.findViewById(R.id.recent_header);
        m_noResultsText = view.findViewById(R.id.no_results_text);
        m_noResultsMessage = view.findViewById(R.id.no_results_message);
        loadContracts(view);
    }

    /** The recents header shows above the list; loading and no-results are hidden. */
    public void showRecents() {
        m_recentHeader.setVisibility(View.VISIBLE);
        m_listLoading.setVisibility(View.GONE);
        m_noResults.setVisibility(View.GONE);
    }

    /** A load for the industry started: the list makes way for the loading state. */
    public void showLoading(IndustriesAdapter.Industry industry) {
        removeContractListFragment();
        m_noResults.setVisibility(View.GONE);
        m_listLoading.setVisibility(View.VISIBLE);
    }

    /** Nothing to show for the query. */
    public void showNoResults() {
        removeContractListFragment();
        m_listLoading.setVisibility(View.GONE);
        m_noResults.setVisibility(View.VISIBLE);
    }

    public boolean hasListChildFragment() {
        return getChildFragmentManager().findFragmentById(R.id.contract_list_fragment_frame) != null;
    }

    public void removeContractListFragment() {
        FragmentManager manager = getChildFragmentManager();
        Fragment child = manager.findFragmentById(R.id.contract_list_fragment_frame);
        if (child != null && !manager.isStateSaved()) {
            manager.beginTransaction().remove(child).commitNow();
        }
    }

    /** The industries for the filter; only screens that allow the filter show them. */
    public void industriesReceived(ArrayList<IndustriesAdapter.Industry> industries, String id) {
    }

    public void industriesError() {
    }

    /** The popular companies (query null) or those of the query arrived. */
    public void popularImpactCompaniesReceived(List<? extends Record> companies, String query) {
        showCompanies(companies);
    }

    public void popularImpactCompaniesError(String query) {
        runOnUiThread(this::showNoResults);
    }

    /** Shows the message in the snackbar of the contract select screen that hosts the list, else as a plain message. */
    public void makeSnackbar(String message) {
        if (getActivity() instanceof AbstractContractSelectActivity) {
            ((AbstractContractSelectActivity) getActivity()).makeSnackbar(message);
        } else {
            UiHelper.showMessage(rootView(), message);
        }
    }

    public void topImpactCompaniesError() {
        runOnUiThread(this::showNoResults);
    }

    /** The top companies of an industry arrived; noSettings tells that the user has none chosen. */
    public void topImpactCompaniesReceived(List<? extends Record> companies, boolean noSettings) {
        showCompanies(companies);
    }

    private void showCompanies(List<? extends Record> companies) {
        final List<Record> contracts = new ArrayList<>(companies);
        runOnUiThread(() -> {
            if (getActivityIfSafe() == null) {
                return;
            }
            if (contracts.isEmpty()) {
                showNoResults();
            } else {
                displayContractListFragment(contracts, true);
            }
        });
    }
}
