package selection;

import app.contract.select.ContractSearchBase;
import app.contract.select.ContractSelectedParcelable;
import app.contract.select.ContractSelectorCallbacks;
import app.contracts.ChainResponse;
import app.contracts.ContractDescriptor;
import app.contracts.ContractDetails;
import app.contracts.DerivativeType;
import app.contracts.OptionChain;
import app.contracts.RequestBuilder;
import app.contracts.SecType;

import contract.ContractData;
import contract.ContractMessage;
import contract.TypeGroupSection;

import control.ConnectionController;

import java.util.Collections;

import text.StringUtils;

import utils.DelimitedVector;

/**
 * The contract search of the query screen: runs the searches, keeps the chosen contract's selection and
 * tells its host (the ContractSelectorCallbacks given to it) of results, pending choices and the final contract.
 */
public class SearchController extends ContractSearchBase {
    private final ContractSelectorCallbacks m_callbacks;
    private boolean m_returnOnExit;

    public SearchController(ContractSelectorCallbacks callbacks) {
        m_callbacks = callbacks;
    }

    /** Starts a search; answers reach the callbacks under the text. Returns the request's id (sendFyi ends it). */
    public String search(String text, ContractMessage.SearchBy searchBy, String currency, ContractMessage.SearchType type, String filter, String secType) {
        return searchContract(text, searchBy, currency, type, filter, secType);
    }

    public void selectContract(OptionChain group, ContractData contract, QuickAddToWatchlist quickAdd) {
        select(group, contract, quickAdd);
    }

    /** The sec type code of the chosen contract; null before a choice. */
    public String getSelectedSecType() {
        return getSelected() == null ? null : getSelected().getCurrency();
    }

    public SelectedContract getSelectedSection() {
        return getSelected();
    }

    public OptionChain getSelectedGroup() {
        return getAccount();
    }

    /** The derivative kind of a chosen bag entry (chains, futures spreads, combos); null for any other choice. */
    public DerivativeType getDerivativeSelection() {
        DerivativeType type = getCurrency();
        return SecType.BAG.equals(getContractType()) && type != null && type != DerivativeType.UNKNOWN ? type : null;
    }

    /** Option chains open in the web app where the session offers it. */
    public boolean isWebAppPreferred() {
        return ConnectionController.getInstance().getSubscriptionManager().isWebAppComboAvailable();
    }

    /** The key of the chosen contract; null before a choice. */
    public String getConidExchange() {
        return getSelected() == null || (getAccount() == null && getExtraContract() == null && StringUtils.isUnset(m_contextId)) ? null : resolveKey();
    }

    public boolean getReturnOnExit() {
        return m_returnOnExit;
    }

    public void setReturnOnExit(boolean returnOnExit) {
        m_returnOnExit = returnOnExit;
    }

    /** Drops what an earlier pick added (details, extra contract) so that the pending choice starts over. */
    public void resetSelection() {
        m_details = null;
        m_extraContract = null;
        m_searchText = null;
        if (getSelected() != null) {
            updatePending();
        }
    }

    @Override
    public boolean needsExtraSelection() {
        return false;
    }

    /** Step 1 is the search, whose progress the host shows itself; later steps (details) report a new wait. */
    @Override
    public void showProgress(int step) {
        if (step != 1) {
            m_callbacks.onSearchStarted();
        }
    }

    @Override
    public void onSearchFailed(String searchText, String msg) {
        m_callbacks.onSymbolChanged(searchText, describeSymbol(msg));
    }

    @Override
    public void onSearchResult(String searchText, ChainResponse m) {
        m_callbacks.onSearchResults(searchText, m.getGroups(), m.getRedirectTarget());
    }

    @Override
    public void addDetailsToWatchlist(ContractDetails contract, QuickAddToWatchlist quickAdd) {
        m_callbacks.onShowWatchlists(Collections.singletonList(chosen(resolveKey()).getQuoteItem()), quickAdd);
    }

    @Override
    public void onMassContractsFailed(String msg) {
        m_callbacks.onError(msg);
    }

    @Override
    public void onStrikesFailed(String msg) {
        m_callbacks.onError(msg);
    }

    /** The query screen asks no strikes: its host has no strike choice. */
    @Override
    public void onStrikes(String month, String leg, DelimitedVector strikes, DelimitedVector symbols) {
    }

    /** A choice is still open (type, contract or ticker): the host opens its picker. */
    @Override
    public void showSelectionDialog(QuickAddToWatchlist quickAdd) {
        m_callbacks.onQuickAdd(quickAdd);
    }

    @Override
    public void onFailure(String error) {
        m_callbacks.onError(error);
    }

    @Override
    public void onMultipleContracts(RequestBuilder request, TypeGroupSection section) {
        if (section.size() == 0) {
            m_callbacks.onCancelled();
            return;
        }
        ContractSelectedParcelable[] selected = new ContractSelectedParcelable[section.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = chosen(buildKey(((ContractDescriptor) section.getGroups().get(i)).getConId()));
        }
        m_callbacks.onContractsSelected(selected);
    }

    @Override
    public void onReady() {
        m_callbacks.onContractSelected(chosen(resolveKey()));
    }

    private static ContractSelectedParcelable chosen(String key) {
        return ContractSelectedParcelable.fromRecord(ConnectionController.getInstance().createRecordForConid(key));
    }
}
