package contractlist;

import atws.activity.selectcontract.QueryContractAdapter;

import contract.ContractData;

/**
 * One derivative (stock, option chain, future, spread template...) of a search result chain: the
 * row that opens it, as the derivative rows of QueryContractAdapter's cards do.
 */
public class DerivativeItem implements ContractListItem {
    private final ContractData m_derivative;

    public DerivativeItem(ContractData derivative) {
        m_derivative = derivative;
    }

    /** The derivative that a tap on the row hands to the search (onDerivativeClicked). */
    public ContractData typeGroupSection() {
        return m_derivative;
    }

    /**
     * The derivative can go on a watchlist straight away (its sec type is one of
     * QueryContractAdapter.watchlistEligibleTypes), so the row offers the quick-add button.
     */
    public boolean isExpandable() {
        return m_derivative != null && QueryContractAdapter.watchlistEligibleTypes.contains(m_derivative.getCurrency());
    }

    @Override
    public ContractData getValue() {
        return m_derivative;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getViewType() {
        return 1;
    }
}
