/*
 * Listener that a contract selector reports to: search start, results and errors, one or several
 * chosen contracts, clearing, cancelling, symbol changes, quick-add to a watchlist and the
 * watchlists to offer for it.
 */
package app.contract.select;

import contract.ContractSelector;

import java.util.ArrayList;
import java.util.List;

public interface ContractSelectorCallbacks {
    void onCancelled();

    void onClear();

    void onContractSelected(ContractSelectedParcelable contractSelectedParcelable);

    void onContractsSelected(ContractSelectedParcelable[] contractSelectedParcelableArr);

    void onError(String str);

    void onQuickAdd(ContractSelector.QuickAddToWatchlist quickAddToWatchlist);

    void onSearchResults(String str, ArrayList arrayList, String str2);

    void onSearchStarted();

    void onShowWatchlists(List list, ContractSelector.QuickAddToWatchlist quickAddToWatchlist);

    void onSymbolChanged(String str, String str2);
}
