/*
 * Adapter that turns contract search results into RecyclerView rows: each OptionChain section
 * becomes a card listing its derivative contracts. setItems must run before the rows are read; it
 * fills filteredItems (dropping restricted sections unless showAll, and falling back to the whole
 * list when nothing is left), notes whether any section needs trading permission, collects
 * local-match positions, and may auto-select a lone result. getItemCount and getItemViewType lay
 * out a header, optional local-search rows, the cards, an optional show-more or trading-permission
 * row and a footer, and bindItemViewHolder maps positions back onto filteredItems or the full
 * list. Clicks go back to the hosting activity.
 */
package atws.activity.selectcontract;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

import contract.ContractData;
import contract.ContractSelector.QuickAddToWatchlist;
import contract.OptionsWizardMode;

import control.AllowedFeatures;
import control.ConnectionController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.resources2.ResourceStrings;

import app.contracts.ConidExchange;
import app.contracts.DerivativeType;
import app.contracts.OptionChain;
import app.contracts.SecType;

import text.StringUtils;

import utils.ListUtils;
import utils.Logger2;
import utils.ObjectFilter;

public class QueryContractAdapter extends QueryContractBaseAdapter {

    /**
     * Sec-type codes whose contracts get the heart (quick add to watchlist) button in a card; bind
     * compares each contract's getCurrency() against them.
     */
    public static final List watchlistEligibleTypes = new ArrayList(Arrays.asList(
        SecType.INDEX.getCode(), SecType.STOCK.getCode(), SecType.CFD.getCode(), SecType.COMMODITY.getCode(),
        SecType.INDIVIDUAL_OPTION.getCode(), SecType.WARRANT.getCode(), SecType.BOND.getCode(), SecType.FUND.getCode(),
        SecType.FOREX.getCode(), SecType.CRYPTO.getCode()));

    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_LOCAL = 3;
    private static final int TYPE_SHOW_MORE = 4;
    private static final int TYPE_TRADING_PERMISSION = 5;
    /**
     * Called by showAllItems whenever the adapter switches to the unfiltered list, both when
     * filtering leaves nothing and when the user taps show more.
     */
    public final ResultsCallback emptyCallback;

    public final String localSearchHeader;
    /**
     * When true, the local rows are one per matched section instead of a single local-search row.
     */
    public final boolean hasLocalMatches;
    public final String headerHint;
    public final boolean allowWatchlistAdd;
    public final int level4Background;
    public final int transparentBlack;

    /**
     * Sections actually shown as cards; null until setItems gets a non-empty list, and
     * getItemCount then reports no rows at all.
     */
    public List filteredItems;
    public boolean showAll;
    public OptionsWizardMode wizardMode;

    public boolean hasExtraSection;

    /**
     * Indices into the unfiltered list from getItems(), not into filteredItems, of sections
     * holding a watchlist-eligible contract.
     */
    public List matchedPositions = new ArrayList();
    /**
     * Set once a lone result was selected automatically; setItems never clears it.
     */
    public boolean autoSelected;

    public QueryContractAdapter(final BaseQueryContractActivity activity, String localSearchHeader, boolean hasLocalMatches, String headerHintString, boolean allowWatchlistAdd,
                         boolean showAll, ResultsCallback emptyCallback, OptionsWizardMode wizardMode) {
        super(activity);

        this.localSearchHeader = localSearchHeader;
        this.hasLocalMatches = hasLocalMatches;
        headerHint = headerHintString;
        this.allowWatchlistAdd = allowWatchlistAdd;

        // Resolved once here for the top and bottom margins of each card, which take the level-4
        // color when the first or last derivative is restricted.
        level4Background = BaseUIUtil.resolveColor(activity, R.attr.bg_level_4);
        transparentBlack = ResourceStrings.getColor(R.color.transparent_black);
        this.showAll = showAll;
        this.emptyCallback = emptyCallback;
        this.wizardMode = wizardMode;
    }

    public static boolean isWatchlistEligible(ContractData data) {
        // Eligible means the contract's getCurrency() value equals the stock sec-type code;
        // setItems uses this to find local matches.
        return SecType.STOCK.codeEquals(data.getCurrency());
    }

    private void requestTradingPermission(String requestHtml) {
        final AbstractContractSelectActivity activity = getContractSelectActivity();
        // Without a hosting activity the permission request is dropped.
        if (activity != null) {
            activity.showTradingPermissionSettings(requestHtml);
        }
    }

    /**
     * With local matches, pos below matchedPositions.size() is a local row for a matched section
     * and later pos values are cards; e.g. matches [0, 2] make pos 0 and 1 rows for items 0 and 2,
     * and pos 2 the first filtered card. With only a local header, pos 0 is that row and the cards
     * shift by one.
     */
    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (holder.getItemViewType() == TYPE_SHOW_MORE) {
            return;
        } else if (holder.getItemViewType() == TYPE_TRADING_PERMISSION) {
            // The permission link uses the first shown section's header text as its target.
            OptionChain settingsSection = (OptionChain) filteredItems.get(0);
            TradingPermissionViewHolder tradingHolder = (TradingPermissionViewHolder) holder;
            tradingHolder.bindPermissionClick(settingsSection);
        } else if (localSearchHeader != null && hasLocalMatches) {
            if (pos < matchedPositions.size()) {
                OptionChain section = (OptionChain) getItems().get((Integer) matchedPositions.get(pos));

                ((LocalSearchViewHolder) holder).bindWithConid(localSearchHeader,
                        section.getSymbol() + " " + section.getLegKeys(),
                        new ConidExchange(section.getConid(), section.getLegKeys()).toString());
            } else {
                ((ContractViewHolder) holder).bind((OptionChain) filteredItems.get(pos - matchedPositions.size()), getInflater());
            }
        } else if (pos == 0 && localSearchHeader != null) {
            ((LocalSearchViewHolder) holder).bind(localSearchHeader, headerHint);
        } else {
            ((ContractViewHolder) holder).bind(
                    (OptionChain) filteredItems.get(localSearchHeader == null ? pos : pos - 1), getInflater());
        }
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view;

        switch (viewType) {
            case TYPE_TRADING_PERMISSION:
                view = getInflater().inflate(R.layout.query_contract_trading_permissons_row, parent, false);
                return new TradingPermissionViewHolder(view, this);
            case TYPE_SHOW_MORE:
                view = getInflater().inflate(R.layout.query_contract_revel_all_search_result_row, parent, false);
                return new ShowMoreViewHolder(view);
            case TYPE_LOCAL:
                view = getInflater().inflate(R.layout.query_contract_local_search_card, parent, false);
                return new LocalSearchViewHolder(view);
            default:
                view = getInflater().inflate(R.layout.query_contract_card, parent, false);
                return new ContractViewHolder(view, allowWatchlistAdd);
        }
    }

    /**
     * Rebuilds everything from a new result list; a null or empty list leaves filteredItems null,
     * so the adapter shows nothing.
     */
    @Override
    public void setItems(List items) {
        filteredItems = null;
        hasExtraSection = false;

        if (!Logger2.isNullOrEmpty(items)) {
            filteredItems = new ArrayList();
            for (final Object m_secDef : items) {
                OptionChain section = (OptionChain) m_secDef;
                if (showAll) {
                    filteredItems.add(section);
                } else {
                    if (!section.isRestricted()) {
                        filteredItems.add(section);
                    }
                }
                // Permission need is checked on every section, restricted or not, so the extra row
                // can appear even when all such sections are hidden.
                if (section.needsTradingPermission()) {
                    hasExtraSection = true;
                }
            }
            // All sections are restricted: show them anyway, which sets showAll and fires the
            // empty callback.
            if (filteredItems.isEmpty()) {
                showAllItems(items);
            }
        }
        // The base adapter receives the unfiltered list, not filteredItems.
        super.setItems(items);

        if (hasLocalMatches) {
            matchedPositions.clear();
            ObjectFilter filter = item -> QueryContractAdapter.isWatchlistEligible((ContractData) item);
            if (!Logger2.isNullOrEmpty(items)) {
                for (int i = 0; i < items.size(); i++) {
                    OptionChain section = (OptionChain) items.get(i);

                    // A section counts when at least one of its contracts passes
                    // isWatchlistEligible; its index in the unfiltered list is stored.
                    if (ListUtils.indexOfMatch(section.getContracts(), filter) != -1) {
                        matchedPositions.add(i);
                    }
                }
            }
        }

        // a single found section with a single non-combo contract is selected automatically
        if (!showAll && ConnectionController.getInstance().getSubscriptionManager().isLiteUserEnabled()
                && !Logger2.isNullOrEmpty(filteredItems) && filteredItems.size() == 1) {
            // The enclosing check reads showAll after the fallback above, so a list that was
            // widened to show everything is never auto-selected; it also needs the lite-user
            // feature and exactly one shown section.
            List substituesList = ((OptionChain) filteredItems.get(0)).getContracts();
            boolean hasCombo = false;
            // Combo rows are looked for only when web-app combos are available; otherwise hasCombo
            // stays false.
            if (ConnectionController.getInstance().getSubscriptionManager().isWebAppComboAvailable()) {
                hasCombo = ListUtils.indexOfMatch(substituesList, new OptionChain.PrimaryExchangeFilter(DerivativeType.COMBO_BUILDER)) != -1
                        || ListUtils.indexOfMatch(substituesList, new OptionChain.PrimaryExchangeFilter(DerivativeType.COMBO_STRATEGY)) != -1;

            }
            if (substituesList.size() == 1 && !hasCombo) {
                autoSelected = true;
                // The subscription is marked exit-pending before the selection is sent through the
                // activity to its search controller.
                getContractSelectActivity().getSubscription().setExitPending(true);

                selectSection((OptionChain) filteredItems.get(0), ((ContractData) substituesList.get(0)),
                        QuickAddToWatchlist.NONE);
            }
        }
    }

    public boolean isAutoSelected() {
        return autoSelected;
    }

    public final void selectSection(OptionChain section, ContractData contract, QuickAddToWatchlist quickAdd) {
        getContractSelectActivity().sectionSelected(section, contract, quickAdd);
    }

    public final void showAllItems(List items) {
        filteredItems = items;
        // Switching to the full list is one-way within this adapter; nothing here sets showAll
        // back to false.
        showAll = true;
        emptyCallback.onEmpty();
    }

    /**
     * Counts the cards plus fixed rows: header and footer always, one local-search row when there
     * is a header without matches, one row per match when there are matches, and the permission
     * row when enabled. E.g. 3 cards, a local header with no matches and no permission row give 3
     * + 3 = 6.
     */
    @Override
    public int getItemCount() {
        if (filteredItems == null) {
            return 0;
        }
        // In the CN build the links are turned off once everything is shown, which drops the
        // trading-permission row.
        final boolean linksEnabled = !(AllowedFeatures.isCnBuildFlag() && showAll);
        boolean hasTradingPermissionRow = hasExtraSection && linksEnabled;
        return filteredItems.size() + (localSearchHeader != null ? (hasLocalMatches ? 2 + matchedPositions.size() : 3) : 2)
                + (hasTradingPermissionRow ? 1 : 0);
    }

    /**
     * Must agree with getItemCount: position 0 is the header, the last position the footer, and
     * the one before the footer the extra row when getItemCount counted it.
     */
    @Override
    public int getItemViewType(int position) {
        final boolean linksEnabled = !(AllowedFeatures.isCnBuildFlag() && showAll);

        if (position == 0) {
            return TYPE_HEADER;
        } else if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        } else if (position == getItemCount() - 2
                && hasExtraSection && linksEnabled) {
            // The extra row offers show more while results are filtered and the trading-permission
            // link once showAll is on.
            return showAll ? TYPE_TRADING_PERMISSION : TYPE_SHOW_MORE;
        } else if (localSearchHeader != null && hasLocalMatches) {
            // The header takes position 0, so positions 1 to matchedPositions.size() are the local
            // rows.
            if (position < matchedPositions.size() + 1) {
                return TYPE_LOCAL;
            } else {
                return 0;
            }
        } else if (localSearchHeader != null && position == 1) {
            return TYPE_LOCAL;
        }

        // Type 0 is the contract card, created by the default branch of createItemViewHolder.
        return 0;
    }

    public interface ResultsCallback {

        void onEmpty();
    }

    /**
     * Holds one section card: company header, symbol and exchange, a status label and a vertical
     * list of derivative rows whose views are reused between binds.
     */
    public class ContractViewHolder extends RecyclerView.ViewHolder {

        public final View companyHeader;
        public final TextView symbolText;
        public final TextView companyText;
        public final TextView exchangeText;
        public TextView extPosHolder;
        public final View topMargin;
        public final View bottomMargin;
        public final boolean watchlistEnabled;
        public final LinearLayout derivativesList;
        public final int enabledBackground;
        public final int restrictedBackground;

        public ContractViewHolder(View itemView, boolean watchlistEnabled) {
            super(itemView);

            companyHeader = itemView.findViewById(R.id.company_header);
            symbolText = (TextView) itemView.findViewById(R.id.symbol);
            companyText = (TextView) itemView.findViewById(R.id.company);
            extPosHolder = (TextView) itemView.findViewById(R.id.ext_pos_holder);
            BaseUIUtil.setContentDescriptionRes(companyText, R.string.COMPANY, "COMPANY");
            exchangeText = (TextView) itemView.findViewById(R.id.exchange);
            derivativesList = (LinearLayout) itemView.findViewById(R.id.derivativesList);
            BaseUIUtil.setContentDescriptionRes(derivativesList, R.string.DERIVATIVES_LIST, "DERIVATIVES_LIST");

            this.watchlistEnabled = watchlistEnabled;
            topMargin = itemView.findViewById(R.id.derivative_list_top_margin);
            bottomMargin = itemView.findViewById(R.id.derivative_list_bottom_margin);

            enabledBackground = R.drawable.enabled_sec_type_row_background;
            restrictedBackground = R.drawable.restricted_sec_type_row_background;
        }

        /**
         * The sec type is read from the contract's getCurrency() and the derivative type from its
         * getSymbol(), then BaseUIUtil picks the icon.
         */
        @SuppressWarnings("ConstantConditions")
        public final int getIconRes(ContractData contract) {
            final SecType secType = SecType.fromCode(contract.getCurrency());
            app.contracts.DerivativeType derType = DerivativeType.fromCode(contract.getSymbol());
            return BaseUIUtil.getIconForSide(secType, derType, contract);
        }

        /**
         * Bind current model to the view.
         */
        public void bind(OptionChain section, LayoutInflater inflater) {

            // The description is preferred; the company name is used only when the description is
            // null, and the name may stay null.
            String name = section.getDescription();
            if (name == null) {
                String company = section.getCompanyName();
                name = (company != null ? company : name);
            }
            companyText.setText(name);

            String sym = section.getSymbol();
            symbolText.setText(BaseUIUtil.wrapBidi(sym));
            BaseUIUtil.setContentDescriptionByMode(symbolText, sym, "SYMBOL");

            String exch = section.getLegKeys();
            exchangeText.setText(exch);
            BaseUIUtil.setContentDescriptionByMode(exchangeText, exch, "EXCHANGE");
            // Symbol and exchange are hidden together only when both are null or empty.
            boolean isEmpty = (sym == null || sym.length() == 0) && (exch == null || exch.length() == 0);
            exchangeText.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            symbolText.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

            if (!section.isRestricted()) {
                companyHeader.setBackgroundResource(enabledBackground);
            } else {
                companyHeader.setBackgroundResource(restrictedBackground);
            }

            String statusLabel = section.getStatusLabel();
            BaseUIUtil.setStatusLabel(extPosHolder, statusLabel);

            // The rows shown are the visible contracts, which depend on showAll, with spread
            // templates added from the full contract list, then adjusted for the wizard mode.
            List derivativesForDisplay = OptionChain.applyWizardMode(
                    OptionChain.addSpreadTemplates(section.getVisibleContracts(showAll), section.getContracts()),
                    wizardMode);

            if (derivativesForDisplay.size() < 1) {
                Logger2.warning("No section in TypeGroupSubsection. It is really weird.");
                derivativesList.removeAllViews();
            } else {
                // Existing row views are reused and only the difference is inflated or removed;
                // e.g. 5 child views and 3 derivatives give -2, so removeViews(3, 2) drops the
                // last two.
                int viewsToAdd = derivativesForDisplay.size() - derivativesList.getChildCount();
                if (viewsToAdd < 0) {
                    // remove the views left over from a longer list
                    derivativesList.removeViews(derivativesList.getChildCount() + viewsToAdd, viewsToAdd * -1);
                }
                while (viewsToAdd > 0) {
                    final LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.query_contract_card_item, null);
                    derivativesList.addView(linearLayout);
                    --viewsToAdd;
                }

                for (int i = 0; i < derivativesForDisplay.size(); ++i) {
                    final ContractData derivative = (ContractData) derivativesForDisplay.get(i);
                    final LinearLayout currItemInfo = (LinearLayout) derivativesList.getChildAt(i);
                    // A derivative that is not tradable gets the restricted background; the first
                    // and last rows also color the top and bottom margins.
                    final boolean restricted = !derivative.isTradable();
                    currItemInfo.setBackgroundResource(restricted ? restrictedBackground : enabledBackground);
                    if (i == 0) {
                        topMargin.setBackgroundColor(restricted ? level4Background : transparentBlack);
                    }
                    if (i == derivativesForDisplay.size() - 1) {
                        bottomMargin.setBackgroundColor(restricted ? level4Background : transparentBlack);
                    }
                    TextView itemTxt = (TextView) currItemInfo.findViewById(R.id.item_txt);
                    String currencyFromResolver = derivative.resolveDisplayCurrency();
                    String userCurrency = derivative.getCurrency();
                    if (StringUtils.equals(userCurrency, SecType.BAG.toString())) {// for combos a constant key (e.g. SPREAD_TEMPLATE) is used for accessibility
                        if (StringUtils.equals(ResourceStrings.getString(R.string.FUTURES_SPREAD), currencyFromResolver)) {
                            userCurrency = "FUT_SPREAD";
                        } else if (StringUtils.equals(ResourceStrings.getString(R.string.SPREAD_TEMPLATE), currencyFromResolver)) {
                            userCurrency = "SPREAD_TEMPLATE";
                        } else if (StringUtils.equals(ResourceStrings.getString(R.string.FUTURES_OPTION_CHAIN), currencyFromResolver)
                                || StringUtils.equals(ResourceStrings.getString(R.string.FUTURES_OPTION_CHAIN_SPREADS), currencyFromResolver)) {
                            userCurrency = "FUTURES_OPTION_CHAIN";
                        } else if (StringUtils.equals(ResourceStrings.getString(R.string.OPTION_CHAIN_COMBO_BUILDER), currencyFromResolver)
                                || StringUtils.equals(ResourceStrings.getString(R.string.OPTION_CHAIN_STRATEGY), currencyFromResolver)) {
                            userCurrency = "OPTION_CHAIN_COMBO_BUILDER";
                        } else if (StringUtils.equals(ResourceStrings.getString(R.string.OPTION_WIZARD), currencyFromResolver)) {
                            userCurrency = "OPTIONS_WIZARD";
                        } else if (StringUtils.isNotEmpty(derivative.getSearchText())) {
                            userCurrency = derivative.getSearchText();
                        }
                    }

                    itemTxt.setText(currencyFromResolver);
                    BaseUIUtil.setContentDescriptionByMode(itemTxt, currencyFromResolver, userCurrency);

                    ImageView itemImg = (ImageView) currItemInfo.findViewById(R.id.item_img);
                    itemImg.setImageResource(getIconRes(derivative));

                    // A row tap selects its derivative without a watchlist add; the heart button
                    // below selects the same contract with ADD.
                    currItemInfo.setOnClickListener(new ContractClickListener(section, derivative, QuickAddToWatchlist.NONE));
                    View hearth = currItemInfo.findViewById(R.id.hearth_button);
                    if (!watchlistEnabled || !watchlistEligibleTypes.contains(derivative.getCurrency())) {
                        hearth.setVisibility(View.GONE);
                    } else {
                        hearth.setVisibility(View.VISIBLE);
                        hearth.setOnClickListener(new ContractClickListener(section, derivative, QuickAddToWatchlist.ADD));
                    }
                }
                // Tapping the company header selects the first displayed derivative.
                companyHeader.setOnClickListener(new ContractClickListener(section, (ContractData) derivativesForDisplay.get(0), QuickAddToWatchlist.NONE));
            }
        }
    }

    /**
     * Row with the request-trading-permission link; it is static, so it keeps its own adapter
     * reference for the click.
     */
    public static class TradingPermissionViewHolder extends RecyclerView.ViewHolder {

        public final TextView permissionLink;
        public final QueryContractAdapter adapter;

        public TradingPermissionViewHolder(View itemView, QueryContractAdapter adapter) {
            super(itemView);

            this.adapter = adapter;
            permissionLink = (TextView) itemView.findViewById(R.id.permission_request_link);

            int accentTextColor = BaseUIUtil.resolveColor(itemView.getContext(), R.attr.colorAccent);
            // The accent color is inserted as a hex value into the resource string, which is then
            // rendered as HTML.
            final String formattedString = ResourceStrings.getFormattedString(R.string.REQUEST_TRADING_PERMISSION, BaseUIUtil.toHexColor(accentTextColor));

            permissionLink.setText(Html.fromHtml(formattedString));
        }

        /**
         * The section's header text is passed on as the link that the activity opens with
         * AssoAuthenticator.openSsoLink.
         */
        public void bindPermissionClick(OptionChain settingsSection) {
            permissionLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.requestTradingPermission(settingsSection.getHeaderText());
                }
            });
        }
    }

    public class ShowMoreViewHolder extends RecyclerView.ViewHolder {

        public ShowMoreViewHolder(View itemView) {
            super(itemView);
            final View root = itemView.findViewById(R.id.show_more_results);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Widening to all items changes both the row count and the extra row's type,
                    // so the whole list is rebound.
                    showAllItems(getItems());
                    notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Row that leaves the screen for a local search: with a conid it returns that contract,
     * otherwise the search text.
     */
    public class LocalSearchViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView;
        public String searchText;
        public String conid;

        public LocalSearchViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
            itemView.setOnClickListener(view -> onRowClicked(view));
        }

        private void onRowClicked(View view) {
            exitSearch();
        }

        private void exitSearch() {
            if (conid != null) {
                getContractSelectActivity().exitActivityForLocalSearchByConidEx(conid);
            } else {
                getContractSelectActivity().exitActivityForLocalSearch(searchText);
            }
        }

        public void bind(String header, String hint) {
            // The header is a format string whose placeholder receives the upper-cased hint; the
            // raw hint is kept as the search text.
            textView.setText(String.format(header, BaseUIUtil.wrapBidi(hint.toUpperCase())));
            this.searchText = hint;
            // Cleared here so a recycled holder does not keep a previous row's conid;
            // bindWithConid therefore sets it after calling bind.
            conid = null;
        }

        public void bindWithConid(String header, String hint, String conid) {
            bind(header, hint);
            this.conid = conid;
        }
    }

    /**
     * Captures the section, contract and quick-add choice at bind time and passes them to
     * selectSection on tap.
     */
    public class ContractClickListener implements View.OnClickListener {

        public final OptionChain section;
        public final ContractData contract;
        public final QuickAddToWatchlist quickAdd;


        public ContractClickListener(OptionChain section, ContractData contract, QuickAddToWatchlist quickAdd) {
            this.section = section;
            this.contract = contract;
            this.quickAdd = quickAdd;
        }

        @Override
        public void onClick(View v) {
            selectSection(section, contract, quickAdd);
        }
    }
}
