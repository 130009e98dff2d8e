/*
 * Base fragment for trade lists. Filter reads and writes go to a subscription obtained through
 * getOrCreateSubscription. openTradeDetails packs a row into the intent extras that the trade
 * details activity reads on creation, including execution id, time and liquidation flag. For the
 * config menu, taxOptimizerWebAppAllowed checks the user's permission and, when the fragment
 * arguments carry a conid:exchange search, the contract's security type. configItemsList then adds
 * one action that opens either a contract-specific or a general tax optimizer web app.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;

import androidx.fragment.app.Fragment;

import app.contract.select.ContractSelectedParcelable;
import app.contracts.ConidExchange;
import app.contracts.ContractDetails;
import app.contracts.SecType;
import app.contracts.SymbolInfo;
import app.counters.BaseOrdersSubscription;
import app.navigation.NavigationHub;
import app.orders.NormalizedKey;
import app.trades.state.Order;
import app.resources2.ResourceStrings;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.impact.transactionhistory.ImpactTradeDetailsActivity;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.orderstrades.OrdersTradesUtils;

import control.AllowedFeatures;
import control.ConnectionController;
import control.OrderEntryBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment for trades.
 */
public abstract class BaseTradesFragment<T extends BaseOrdersSubscription> extends BaseFragment<T> implements ConfigMenuHost {

    public NormalizedKey filter() {
        return getOrCreateSubscription().getFilter();
    }

    /**
     * Passes noReloadData through and returns whatever setFilter reports.
     */
    public boolean filter(NormalizedKey filterList, boolean noReloadData) {
        return getOrCreateSubscription().setFilter(filterList, noReloadData);
    }

    public abstract void filterChanged();

    public abstract void resetFilter();

    /**
     * True when this fragment's or its parent's arguments carry local search text, or when this
     * fragment's own arguments carry a conid:exchange.
     */
    private boolean isInSearchByConIdExOrSearchByExactSymbolMode() {
        Fragment parentFragment = getParentFragment();
        return OrdersTradesUtils.hasLocalSearchText(getArguments()) ||
                (parentFragment != null && OrdersTradesUtils.hasLocalSearchText(parentFragment.getArguments())) ||
                OrdersTradesUtils.hasConidExchange(getArguments());
    }

    private boolean isSearchByConIdEx() {
        return OrdersTradesUtils.hasConidExchange(getArguments());
    }

    public void openTradeDetails(TradeRow row) {
        SecType secType = row.getSecType();

        // For bonds, the order description replaces both the row description and the symbol in the
        // extras below.
        boolean bond = SecType.isBond(secType);

        Order t = row.getOrder();
        // Impact builds open ImpactTradeDetailsActivity; all other builds open
        // TradeDetailsActivity with the same extras.
        Intent intent = new Intent(getActivity(), AllowedFeatures.isImpactBuild() ? ImpactTradeDetailsActivity.class : TradeDetailsActivity.class);
        // The execId, time and liquidation keys match those read in
        // BaseTradeDetailsActivity.onCreateGuarded.
        intent.putExtra("atws.trade.execId", row.getExecId());
        intent.putExtra("atws.trade.info", bond ? t.getDescription() : row.describe());
        intent.putExtra("atws.trade.symbol", bond ? t.getDescription() : row.getSymbol());
        intent.putExtra("atws.trade.time", t.getTime());
        intent.putExtra("atws.activity.secType", secType.toString());
        intent.putExtra("atws.trade.liquidation", row.isLiquidation());
        startActivity(intent);
    }

    public abstract void onExitFromParameterizedQueryContractSearch();

    public abstract void onEnterParameterizedQueryContractSearch();

    public void resubscribe() {
        getOrCreateSubscription().resubscribe();
    }

    /**
     * Is access to TAX optimizer allowed by following reasons
     * 1) User has right.
     * 2) If trades or executions is filtered by some specific conId:exchange then its sec type
     * must be one of the supported types.
     */
    public boolean taxOptimizerWebAppAllowed() {
        if (!ConnectionController.getInstance().getSubscriptionManager().isTaxOptimizerAllowed()) {
            return false;
        }
        BaseBundle fragmentArgs = getArguments();
        // Without arguments, or without a conid:exchange search, the permission alone decides.
        if (fragmentArgs == null || !isSearchByConIdEx()) {
            return true;
        }

        // If there is a search by conId:exchange
        List<SecType> allowedSecTypes = SecType.getSupportedTypes();
        SecType fragmentSecType = SecType.fromCode(fragmentArgs.getString("atws.activity.secType"));
        // When the argument's sec type code maps to UNKNOWN, the type comes from the orders
        // manager's record for that conid:exchange instead.
        if (fragmentSecType == SecType.UNKNOWN) {
            String conIdEx = fragmentArgs.getString("atws.activity.conidExchange");
            ConidExchange conidExchange = new ConidExchange(conIdEx);
            String recordSecType = ConnectionController.getInstance().getOrCreateOrdersManager()
                    .getOrCreateRecord(conidExchange, null, null).getSecTypeCode();
            return allowedSecTypes.contains(SecType.fromCode(recordSecType));
        } else {
            return allowedSecTypes.contains(fragmentSecType);
        }
    }

    @Override
    public boolean configItemsPresent() {
        // The menu is offered if the default items exist or the tax optimizer action would be
        // added.
        return ConfigMenuHost.super.configItemsPresent() || taxOptimizerWebAppAllowed();
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> configMenuItems = new ArrayList<>();

        // The same permission and sec type checks decide whether the single tax optimizer action
        // is added.
        if (taxOptimizerWebAppAllowed()) {
            // Runs only when the menu item is chosen, so the activity and arguments are read at
            // that moment and may be missing by then.
            Runnable runnable = () -> {
                Activity activity = getActivity();
                if (activity != null) {
                    if (isSearchByConIdEx()) {
                        BaseBundle fragmentArgs = getArguments();
                        if (fragmentArgs == null) {
                            logger().err(".configItemsList Can't open TAX optimizer webapp due arguments missed");
                            return;
                        }
                        Intent tradeLotIntent;
                        String conIdEx = fragmentArgs.getString("atws.activity.conidExchange");
                        // The numeric id extracted from the conid:exchange string is what gets
                        // passed as marketRuleId.
                        int marketRuleId = ConidExchange.extractId(conIdEx);
                        // If the hosting activity's intent carries a selected contract, its symbol
                        // and the record's description are used, with a null description when the
                        // record has no contract details; otherwise a record is built from
                        // conIdEx.
                        ContractSelectedParcelable contractSelectedParcelable = ContractSelectedParcelable.fromIntent(activity.getIntent());
                        if (contractSelectedParcelable != null) {
                            SymbolInfo details = contractSelectedParcelable.getDetails();
                            ContractDetails contractDetails = ConnectionController.getInstance().createRecord(details.getConidEx())
                                    .getContractDetails();
                            tradeLotIntent = NavigationHub.getTwsIntentFactory().createContractTaxOptimizerIntent(activity, marketRuleId,
                                    details.getSymbol(), contractDetails != null ? contractDetails.getDescription() : null, null, null);
                        } else {
                            OrderEntryBase orderEntryBase = ConnectionController.getInstance().createRecordForConid(conIdEx);
                            tradeLotIntent = NavigationHub.getTwsIntentFactory().createContractTaxOptimizerIntent(activity, marketRuleId,
                                    orderEntryBase.getSymbol(), orderEntryBase.getDescription(), null, null);
                        }
                        // Both branches start their intents through roRwSwitchLogic rather than
                        // calling startActivity directly.
                        roRwSwitchLogic().startIntent(tradeLotIntent);
                    } else {
                        roRwSwitchLogic().startIntent(NavigationHub.getTwsIntentFactory().createTaxOptimizerIntent(activity));
                    }
                } else {
                    logger().err(".configItemsList Can't open TAX optimizer webapp due can't get activity to start");
                }
            };
            // The action is labelled with CHANGE_TAX_LOTS and carries the runnable above.
            configMenuItems.add(new PageConfigContext(ResourceStrings.getString(R.string.CHANGE_TAX_LOTS), PageConfigContext.PageConfigType.ACTION, runnable, null, "WebTaxOptimizer"));
        }

        return configMenuItems;
    }
}
