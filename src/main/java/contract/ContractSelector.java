/*
 * Turns a ContractData pick into a resolved contract. selectContract copies the data into a
 * SelectedContract and derives conId, ticker, type, context id and search key from it. It then
 * shows a selection dialog, finishes an event contract locally, or requests contract details.
 * Requests go through the ConnectionController singleton with anonymous listeners that forward
 * results to abstract hooks. Those hooks include onSearchResult, onMultipleContracts, onStrikes,
 * onReady and onFailure. State lives in public fields shared with subclasses and copied by copyTo.
 * buildKey and resolveKey join context id, CF code and conId into request keys. The needs* checks
 * read m_selected, so selectContract must run first.
 */
package contract;

import control.AllowedFeatures;
import control.ConnectionController;
import control.Record;

import app.contracts.ChainResponse;
import app.contracts.ContractDescriptor;
import app.contracts.ContractDetails;
import app.contracts.ContractListener;
import app.contracts.DerivativeType;
import app.contracts.GroupListener;
import app.contracts.OptionChain;
import app.contracts.OptionChainListener;
import app.contracts.PairListener;
import app.contracts.RequestBuilder;
import app.contracts.SecType;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.DelimitedVector;
import utils.Logger2;
import utils.TextUtils;

public abstract class ContractSelector {
    /**
     * Types for which needsTypeSelection asks the user to choose, unless a search key or extra
     * contract already settles the choice.
     */
    public static final List filterableTypes = new ArrayList(Arrays.asList(new SecType[]{
            SecType.FUTURES,
            SecType.OPTIONS,
            SecType.FUTURES_OPTIONS,
            SecType.WARRANT,
            SecType.BAG,
            SecType.BOND,
    }));

    /**
     * needsDetails is true only for these types while no details key is set.
     */
    public static final List impactTypes = new ArrayList(Arrays.asList(new SecType[]{
            SecType.OPTIONS,
            SecType.FUTURES_OPTIONS,
            SecType.WARRANT,
    }));

    public String m_ticker;
    public String m_conId;
    public String m_detailsKey;
    public ContractDetails m_details;
    public String m_searchText;
    public int m_contextId;
    public SecType m_contractType;
    public String m_searchKey;
    public OptionChain m_account;
    public ContractDescriptor m_extraContract;
    public boolean m_hasAlternate;
    public DerivativeType m_contractCurrency;

    /**
     * Recomputed by updatePending from needsSelection. It makes selectContract open the dialog and
     * keeps requestMassContracts from taking the single-result shortcut.
     */
    public boolean m_pending;
    public SelectedContract m_selected;

    //static api
    public static boolean isPending(ContractSelector quickTrade) {
        return quickTrade.m_pending;
    }

    public static void setDetails(ContractSelector quickTrade, ContractDetails contract) {
        quickTrade.m_details = contract;
    }

    public void setTicker(String ticker) {
        m_ticker = ticker;
    }

    public boolean needsConId() {
        return m_conId == null && !m_selected.getParsed().getValues().isEmpty();
    }

    public boolean needsTypeSelection() {
        // Requires no search key and no extra contract, plus either a type in filterableTypes or
        // one of the CFD/FOREX cases below.
        return StringUtils.isNull(m_searchKey) && m_extraContract == null && (filterableTypes.contains(m_contractType) || isCashType() || isBondType());
    }

    public boolean needsTicker() {
        return m_ticker == null && !m_selected.getFilters().isEmpty();
    }

    public boolean needsDetails() {
        return m_detailsKey == null && impactTypes.contains(m_contractType);
    }

    public abstract boolean needsExtraSelection();

    public boolean needsSelection() {
        // A set search key makes this false whatever else is missing.
        return StringUtils.isNull(m_searchKey) && (needsConId() || needsTicker() || needsDetails() || needsExtraSelection());
    }

    public abstract void showProgress(int step);

    /** The user picked entry `type` of the type choice that showSelectionDialog offered. */
    public abstract void onTypeSelected(int type);

    public String searchContract(final String text, ContractMessage.SearchBy type, String symbol, ContractMessage.SearchType searchType, String exchange, String currency) {
        // Progress step 1 marks the search. Its result arrives later through onSearchFailed or
        // onSearchResult, together with the original text.
        showProgress(1);

        OptionChainListener l = new OptionChainListener() {
            @Override
            public void onMessage(String msg) {
                Logger2.err(TextUtils.concatAll("ContractCommand.fail for text '", text, "', reason=", msg));
                ContractSelector.this.onSearchFailed(text, msg);
            }

            @Override
            public void onChains(ChainResponse m) {
                if (Logger2.isDebug()) {
                    Logger2.log(TextUtils.concat("ContractCommand.OK message=", m));
                }
                ContractSelector.this.onSearchResult(text, m);
            }
        };

        return ConnectionController.getInstance().searchContract(text, type, symbol, l, searchType, exchange, currency);
    }

    public abstract void onSearchFailed(String searchText, String msg);

    public abstract void onSearchResult(String searchText, ChainResponse m);

    public abstract void addDetailsToWatchlist(ContractDetails contract, QuickAddToWatchlist quickAdd);

    public void quickAddToWatchlist(final QuickAddToWatchlist quickAdd) {
        // Progress step 4 marks the details request. The key comes from resolveKey, so a search
        // key wins over the conId.
        showProgress(4);
        String key = resolveKey();

        Record r = ConnectionController.getInstance().createRecordForConid(key);

        GroupListener l;
        // ADD or REMOVE hands the details to addDetailsToWatchlist. NONE stores them in m_details
        // and calls onReady. Failures go to onFailure in both cases.
        if (quickAdd != QuickAddToWatchlist.NONE) {
            l = new GroupListener() {
                @Override
                public void onMessage(String msg) {
                    ContractSelector.this.onFailure(msg);
                }

                @Override
                public void onGroup(ContractDetails contract) {
                    ContractSelector.this.addDetailsToWatchlist(contract, quickAdd);
                }
            };
        } else {
            l = new GroupListener() {
                @Override
                public void onMessage(String msg) {
                    ContractSelector.this.onFailure(msg);
                }

                @Override
                public void onGroup(ContractDetails contract) {
                    ContractSelector.setDetails(ContractSelector.this, contract);
                    ContractSelector.this.onReady();
                }
            };
        }

        if (SecType.FOREX.equals(getContractType())) {
            r.requestContractDetails(l, null);
        } else {
            r.requestContractDetails(l, null);
        }
    }

    public void requestMassContracts(final RequestBuilder request) {
        // The order reference fills the conId slot of buildKey, giving the client id.
        request.setClientId(buildKey(request.getOrderRef())).setKeyType(m_contractType);

        ConnectionController.getInstance().requestMassContracts(request, new ContractListener() {
            @Override
            public void onMessage(String msg) {
                if (Logger2.isDebug()) {
                    Logger2.log(TextUtils.concat("MassContracts FAIL: ", msg));
                }
                ContractSelector.this.onMassContractsFailed(msg);
            }

            @Override
            public void onContract(TypeGroupSection section) {
                if (Logger2.isDebug()) {
                    Logger2.log(TextUtils.concat("MassContracts OK: ", section));
                }

                int size = section.size();
                // Goes straight to onSingleContract only for exactly one result while no selection
                // is pending. Example: one result with m_pending true still goes to
                // onMultipleContracts.
                if (!ContractSelector.isPending(ContractSelector.this) && size == 1) {
                    ContractDescriptor s = section.getFirst();
                    ContractSelector.this.onSingleContract(s);
                } else
                    ContractSelector.this.onMultipleContracts(request, section);
            }
        });
    }

    public abstract void onMassContractsFailed(String msg);

    public void requestStrikes(final String month, final String leg) {
        // The month fills the conId slot of the key. month and leg are passed back unchanged to
        // onStrikes.
        String key = buildKey(month);

        ConnectionController.getInstance().sendPriceRequest(key, m_contractType, leg, new PairListener() {
            @Override
            public void onMessage(String msg) {
                Logger2.err(TextUtils.concat("StrikesCommand.fail reason=", msg));
                ContractSelector.this.onStrikesFailed(msg);
            }

            @Override
            public void onPair(DelimitedVector strikes, DelimitedVector symbols) {
                ContractSelector.this.onStrikes(month, leg, strikes, symbols);
            }
        });
    }

    public abstract void onStrikesFailed(String msg);

    public abstract void onStrikes(String month, String leg, DelimitedVector strikes, DelimitedVector symbols);

    public enum QuickAddToWatchlist {
        ADD, REMOVE, NONE
    }

    /**
     * Copy of the ContractData taken when a selection starts. Later changes to that data do not
     * reach it, except for hasFilterValue and forced, which stay mutable here.
     */
    public static class SelectedContract {
        public final TypeGroupSection.ParsedValues parsed;
        public final boolean wildcard;
        public final DelimitedVector filters;
        public final boolean tradable;
        public final String currency;
        public final String symbol;
        public final int typeCode;
        public final String exchange;
        public boolean hasFilterValue;
        public boolean forced;
        public final String extraKey;

        public SelectedContract(ContractData data) {
            DelimitedVector source = data.getFilterList();
            // Wildcard means the filter list is exactly ["*"]. Filters then become empty, so
            // needsTicker stays false and no ticker is taken. Example: ["*"] gives no filters,
            // while ["*", "X"] keeps both.
            wildcard = !Logger2.isEmpty(source) && source.size() == 1 && StringUtils.areEqual(source.get(0), "*");
            filters = wildcard ? new DelimitedVector() : source;
            currency = data.getCurrency();
            symbol = data.getSymbol();
            typeCode = data.getTypeCode();
            exchange = data.getExchange();
            hasFilterValue = data.hasFilterValue();
            tradable = data.isTradable();
            extraKey = data.getExtraKey();
            forced = data.isForced();

            parsed = data.getGroups();
        }

        public String getSymbol() {
            return symbol;
        }

        public int getTypeCode() {
            return typeCode;
        }

        public String getExchange() {
            return exchange;
        }

        public TypeGroupSection.ParsedValues getParsed() {
            return parsed;
        }

        public boolean isWildcard() {
            return wildcard;
        }

        public boolean isForced() {
            return forced;
        }

        public DelimitedVector getFilters() {
            return filters;
        }

        public boolean isTradable() {
            return tradable;
        }

        public String getCurrency() {
            return currency;
        }

        public boolean hasFilterValue() {
            return hasFilterValue;
        }

        public String getExtraKey() {
            return extraKey;
        }

        /** The entry cloned as the options wizard's spread entry (forced) opens the options page, not a chain. */
        public boolean showsContractDetails() {
            return forced;
        }

        /** The futures spreads of the selection: the exchanges they are offered on (its filter list). */
        public CalteLor getCalteLor() {
            return new CalteLor(filters);
        }
    }

    /** A futures spread selection: the exchanges (legs of the spread screen's exchange list). */
    public static class CalteLor {
        private final List<String> legs = new ArrayList<String>();

        public CalteLor(List exchanges) {
            // String.valueOf turns every element into text, including "null" for a null element.
            for (Object exchange : exchanges) {
                legs.add(String.valueOf(exchange));
            }
        }

        public List<String> getLegs() {
            return legs;
        }
    }

    //************************************************************//
    public String getSearchText() {
        return m_searchText;
    }

    public void setSearchText(String text) {
        m_searchText = text;
    }

    public SecType getContractType() {
        return m_contractType;
    }

    public SelectedContract getSelected() {
        return m_selected;
    }

    public boolean hasAlternate() {
        return m_hasAlternate;
    }

    public void select(OptionChain account, ContractData data, QuickAddToWatchlist quickAdd) {
        selectContract(account, data, false, quickAdd);
    }

    /**
     * The fields below must all be set before updatePending, because needsSelection reads m_conId,
     * m_ticker, m_detailsKey, m_searchKey and m_contractType.
     */
    public void selectContract(OptionChain account, ContractData data, boolean copy, QuickAddToWatchlist quickAdd) {
        m_selected = new SelectedContract(data);
        m_account = account;

        final TypeGroupSection.ParsedValues parsed = m_selected.getParsed();
        // One parsed value is the conId. With several, impact builds prefer the account's leg keys
        // when listed, else the first value; other builds leave it null for the user to choose.
        // Example: ["11", "22"] with leg keys "22" gives "22" in impact builds and null otherwise.
        if (parsed.getValues().size() == 1) {
            m_conId = (String) parsed.getValues().get(0);
        } else if (parsed.getValues().size() > 0) {
            m_conId = AllowedFeatures.isImpactBuild() ? (parsed.getValues().contains(account.getLegKeys()) ? getAccount().getLegKeys() : (String) parsed.getValues().get(0)) : null;
        } else {
            m_conId = null;
        }

        // Takes the first filter when there is exactly one, or any count in impact builds.
        // Example: [A, B] outside impact builds gives null, so needsTicker becomes true.
        m_ticker = (((m_selected.getFilters().size() > 0 && AllowedFeatures.isImpactBuild()) || m_selected.getFilters().size() == 1) ? (String) m_selected.getFilters().get(0) : null);
        // Clears values left over from a previous selection.
        m_detailsKey = null;
        m_searchText = null;

        // The type is decoded from the snapshot's currency field and m_contractCurrency from its
        // symbol.
        m_contractType = SecType.fromCode(m_selected.getCurrency());
        m_contextId = m_selected.getTypeCode();
        m_searchKey = m_selected.getExchange();
        m_contractCurrency = DerivativeType.parse(m_selected.getSymbol());

        updatePending();

        // Copied here after updatePending.
        m_hasAlternate = m_selected.hasFilterValue();

        // copy=true only loads state, with no dialog and no request.
        if (!copy) {
            if (m_pending || needsTypeSelection()) {
                if (AllowedFeatures.isImpactBuild()) {
                    // Impact builds log instead of offering a dialog, leaving the selection
                    // unresolved.
                    Logger2.err("Not supported contract received for impact search: " + m_selected);
                } else {
                    showSelectionDialog(quickAdd);
                }
            } else if (m_contractType.equals(SecType.EVENT_CONTRACT)) {
                // Event contracts finish locally with a details object carrying only the security
                // type.
                ContractDetails contract = new ContractDetails();
                contract.setSecType(SecType.EVENT_CONTRACT.getCode());
                m_details = contract;
                onReady();
            } else {
                quickAddToWatchlist(quickAdd);
            }
        }
    }

    public String getDetailsKey() {
        return m_detailsKey;
    }

    public void setDetailsKey(String key) {
        m_detailsKey = key;
    }

    public void updatePending() {
        m_pending = needsSelection();
    }

    /**
     * Leaves m_selected, m_searchKey, m_contextId and m_extraContract in place.
     */
    public void clearSelection() {
        m_ticker = null;
        m_conId = null;
        m_detailsKey = null;
        m_contractType = null;
    }

    public DerivativeType getCurrency() {
        return m_contractCurrency;
    }

    public String getSearchKey() {
        return m_searchKey;
    }

    public ContractDescriptor getExtraContract() {
        return m_extraContract;
    }

    public void setExtraContract(ContractDescriptor value) {
        m_extraContract = value;
    }

    public ContractDetails getDetails() {
        return m_details;
    }

    public String getConId() {
        return m_conId;
    }

    public void setConId(String value) {
        m_conId = value;
    }

    public String getTicker() {
        return m_ticker;
    }

    public abstract void showSelectionDialog(QuickAddToWatchlist quickAdd);

    public abstract void onFailure(String error);

    public abstract void onMultipleContracts(RequestBuilder request, TypeGroupSection section);

    public abstract void onReady();

    /**
     * A non-null descriptor triggers a details request with NONE, so the result ends in onReady. A
     * null descriptor only clears m_extraContract.
     */
    public void onSingleContract(ContractDescriptor contract) {
        m_extraContract = contract;
        if (contract != null)
            quickAddToWatchlist(QuickAddToWatchlist.NONE);
    }

    public String resolveKey() {
        // Falls back to the extra contract's conId when none was chosen.
        String id = m_conId;
        if (StringUtils.isNull(id)) {
            ContractDescriptor c = getExtraContract();
            if (c != null) {
                id = c.getConId();
            }
        }

        return (StringUtils.isNotNull(m_searchKey) ? m_searchKey : buildKey(id));
    }

    public final String buildKey(String conId) {
        // Uses m_contextId unless it is unset; otherwise the extra contract's context id, or the
        // account default when there is no extra contract.
        int contextId = !StringUtils.isUnset(m_contextId) ? m_contextId
                : (m_extraContract == null ? m_account.getDefaultContextId() : m_extraContract.getContextId());

        String cfCode = m_extraContract != null ? m_extraContract.getCfCode() : null;

        StringBuilder builder = new StringBuilder();
        if (!StringUtils.isUnset(contextId)) {
            builder.append(contextId);
        }
        if (StringUtils.isNotNull(cfCode)) {
            builder.append(":CF:").append(cfCode);
        }

        if (StringUtils.isNotNull(conId)) {
            builder.append('@');
            builder.append(conId);
        }
        // Format is "<contextId>[:CF:<cfCode>][@<conId>]". Example: context 7, no CF code and
        // conId "123" give "7@123". An unset context with conId null gives "".
        return builder.toString();
    }

    public OptionChain getAccount() {
        return m_account;
    }

    public void copyTo(ContractSelector quickTrade) {
        // Assigns references, so both selectors share the same SelectedContract, account,
        // descriptor and details objects.
        quickTrade.m_selected = m_selected;
        quickTrade.m_account = m_account;
        quickTrade.m_conId = m_conId;
        quickTrade.m_ticker = m_ticker;
        quickTrade.m_extraContract = m_extraContract;
        quickTrade.m_searchText = m_searchText;
        quickTrade.m_detailsKey = m_detailsKey;
        quickTrade.m_details = m_details;
        quickTrade.m_pending = m_pending;
        quickTrade.m_contextId = m_contextId;
        quickTrade.m_contractType = m_contractType;
        quickTrade.m_contractCurrency = m_contractCurrency;
        quickTrade.m_searchKey = m_searchKey;
    }

    public boolean isTotalValueType() {
        return StringUtils.areEqual(SecType.BOND, m_contractType);
    }

    public final boolean isBondType() {
        // True for FOREX with an unset context id and no search key. needsTypeSelection then asks
        // for a choice.
        return SecType.FOREX.equals(m_contractType) && StringUtils.isUnset(m_contextId) && StringUtils.isNull(m_searchKey);
    }

    public final boolean isCashType() {
        // Same test as above, for CFD.
        return SecType.CFD.equals(m_contractType) && StringUtils.isUnset(m_contextId) && StringUtils.isNull(m_searchKey);
    }
}
