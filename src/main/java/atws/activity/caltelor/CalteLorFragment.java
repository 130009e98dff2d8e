/*
 * Shows the spread contracts of a CalteLorSubscription in a RecyclerView, with a loading sign
 * until the subscription's futureSpreads list is available. The subscription is built from the
 * fragment arguments. setData builds a SpreadListAdapter over that list and the subscription's
 * spread UI state, with this fragment as the adapter's listener for scrolling, UI state and
 * contract choice. Choosing a contract starts a request and opens a bottom sheet with it. An
 * exchange change clears the selection, empties the list, shows the loading sign and asks the
 * subscription to switch.
 */
package atws.activity.caltelor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import caltelor.CalteLorSubscription;

import java.util.List;

import org.json.JSONException;

import spreadlist.SpreadContract;
import spreadlist.SpreadListAdapter;
import spreadlist.SpreadUiState;

public class CalteLorFragment extends BaseFragment<CalteLorSubscription> implements SpreadListAdapter.Listener {

    /**
     * Bundle key for the layout manager's saved scroll state, written in onSaveInstanceGuarded and
     * read in onViewCreatedGuarded.
     */
    private static final String FRONTSTATE = "frontstate";
    private LinearLayoutManager m_layoutManager;
    private SpreadListAdapter m_adapter;
    private View m_loadingSign;
    private RecyclerView m_recyclerView;

    /**
     * Nothing is set up here; the subscription and views are created in onViewCreatedGuarded.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {}

    @Override
    public CalteLorSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        Bundle arguments = getArguments();
        // Without arguments there is nothing to build CalteLorArgs from, so creation fails
        // fast.
        if (arguments == null) {
            throw new IllegalArgumentException("Can not create CalteLorSubscription");
        }

        return new CalteLorSubscription(
                createSubscriptionKey(),
                CalteLorArgs.Companion.parse(arguments)
        );
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.futures_spread_fragment, container, false);
    }

    @Override
    public void onDestroyViewGuarded() {
        super.onDestroyViewGuarded();
        // Releases all view-bound references. The adapter is also detached from the RecyclerView
        // so no view keeps the list alive.
        m_adapter = null;
        m_loadingSign = null;
        m_layoutManager = null;
        if (m_recyclerView != null) {
            m_recyclerView.setAdapter(null);
            m_recyclerView = null;
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle saveState) {
        // Scroll state can only be saved while the view, and so the layout manager, exists.
        if (m_layoutManager != null) {
            saveState.putParcelable(FRONTSTATE, m_layoutManager.onSaveInstanceState());
        }
        super.onSaveInstanceGuarded(saveState);
    }

    /**
     * Expects the view to exist, since m_recyclerView is used without a check. It clears the
     * adapter's selection, redraws the list and resets the subscription's state.
     */
    public void clearSelected() {
        if (m_adapter != null) {
            m_adapter.clearSelection();
            m_adapter.notifyDataSetChanged();
        }
        m_recyclerView.invalidate();
        CalteLorSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.reset();
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_loadingSign = view.findViewById(R.id.loadingSign);
        // The sign stays visible until setData finds a non-null spreads list.
        m_loadingSign.setVisibility(View.VISIBLE);
        m_recyclerView = view.findViewById(R.id.spreads_recycler_view);
        m_layoutManager = new LinearLayoutManager(requireContext());
        m_recyclerView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        m_recyclerView.setLayoutManager(m_layoutManager);

        // With change animations off, rows updated in place are redrawn directly rather than
        // cross-faded by the SimpleItemAnimator.
        RecyclerView.ItemAnimator animator = m_recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        CalteLorSubscription subscription = getOrCreateSubscription();
        // If the subscription already holds spreads (for example, when only the view was
        // re-created), they are shown at once and the saved scroll is restored. Otherwise the
        // loading sign remains until setData runs.
        if (subscription.getFutureSpreads() != null) {
            setData();
            if (savedInstanceState != null) {
                m_layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable(FRONTSTATE));
            }
        }
    }

    @Override
    public void scrollTo(int position) {
        // Scrolls only when the target is at or past the last fully visible row. With row 7 last
        // fully visible, position 5 does nothing and position 9 scrolls.
        if (m_layoutManager.findLastCompletelyVisibleItemPosition() <= position) {
            m_layoutManager.scrollToPosition(position);
        }
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public SpreadUiState getUIState() {
        CalteLorSubscription subscription = getSubscription();
        if (subscription != null) {
            return subscription.getSpreadData();
        }
        // With no subscription, an empty SpreadUiState is returned so the adapter always gets a
        // state object.
        return (new SpreadUiState());
    }

    @Override
    public void onContractChosen(SpreadContract contract) {
        CalteLorSubscription subscription;
        subscription = getSubscription();
        if (subscription != null) {
            // The request is started first so that getRequest() passes the request for this
            // contract's conid into the bottom sheet.
            subscription.startRequest(contract.getConid());
            CalteLorBottomSheetDialogFragment
                    .newInstance(contract, subscription.getRequest())
                    .show(getChildFragmentManager(), CalteLorBottomSheetDialogFragment.class.getSimpleName());
        }
    }

    public void setData() {
        // Requires a subscription; a null spreads list leaves the loading sign and the current
        // adapter untouched.
        List<SpreadContract> futureSpreads = getSubscription().getFutureSpreads();
        if (futureSpreads != null) {
            m_loadingSign.setVisibility(View.GONE);
            m_adapter = new SpreadListAdapter(futureSpreads, this, getSubscription().getSpreadData());
            m_recyclerView.setAdapter(m_adapter);
        }
    }

    public void onExchangeChanged(String exchange) {
        // Selecting the exchange the subscription already uses does nothing. With the subscription
        // on "A", choosing "A" again does not clear or reload.
        if (!exchange.equals(getSubscription().getExchange())) {
            clearSelected();
            m_recyclerView.setAdapter(null);
            m_loadingSign.setVisibility(View.VISIBLE);
            getSubscription().changeExchange(exchange);
        }
    }
}
