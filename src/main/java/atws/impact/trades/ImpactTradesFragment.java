package atws.impact.trades;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import atws.activity.trades.TradesFragment;
import atws.activity.trades.TradesTableAdapter;
import atws.shared.util.BaseUIUtil;

import trades.impact.ImpactTradesAdapter;

import filters.SearchFilterFactory;

/**
 * Trades list variant that swaps in ImpactTradesAdapter and turns off several base features:
 * seven-day trades, list footers, local search and sort, and custom empty and loading states.
 * After the base view is created, it sets a fixed search filter on the trades subscription and
 * removes the list's dividers.
 */
public class ImpactTradesFragment extends TradesFragment {

    @Override
    public boolean enableSevenDaysTrades() {
        return false;
    }

    @Override
    public TradesTableAdapter createAdapter() {
        return new ImpactTradesAdapter(this);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Applies the filter that the factory builds for code 127, passing true through to
        // setFilter. Divider removal is skipped when m_tradesList is null.
        getOrCreateSubscription().setFilter(SearchFilterFactory.createFilter(127), true);
        ListView tradesList = m_tradesList;
        if (tradesList != null)
            BaseUIUtil.removeDividers(tradesList);
    }

    @Override
    public void updateListFooters(){}

    @Override
    public boolean supportsLocalSearchAndLocalSort() {
        return false;
    }

    @Override
    public boolean supportsCustomEmptyStatesAndCustomLoading() {
        return false;
    }
}
