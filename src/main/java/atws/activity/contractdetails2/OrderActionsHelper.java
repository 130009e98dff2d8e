/*
 * Builds and starts the intents for order actions on a contract: day P&L alerts, duplicate or
 * opposite side orders, exit strategy round trips, closing a position, option exercise and option
 * rolls. Static methods take the activity and data as arguments. Instance methods use the
 * activity, contract, and optional position and portfolio type given to the constructor. Data
 * moves to the next screen only through intent extras under fixed string keys.
 * onExitStrategyResult completes what showExitStrategy starts: an OK result for the EXIT_STRATEGY
 * request finishes the current screen and reopens order entry with its extras plus any returned
 * profit taker and stop loss prices.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Pair;

import atws.activity.base.BaseActivity;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.contractdetails.ContractDetailsActUtils;
import atws.activity.orders.ExitStrategyActivity;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.options.OptionsUtils;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OptionExerciseUtils;
import atws.shared.util.RequestCodes;

import app.alerts.Alert;
import app.alerts.PnlType;
import app.alerts2.ConditionGroup;
import app.alerts2.ParcelableEntry;
import app.contract.select.ContractSelectedParcelable;
import app.contracts.ConidExchange;
import app.contracts.SecType;
import app.navigation.NavigationHub;
import app.contracts.SymbolInfo;

import account.Account;

import control.ConnectionController;
import control.Record;
import control.Record2;
import control.Side;

import orders.OrderFields;
import orders.OrderStatusSubscription;

import portfolio.PositionRecord;

import text.StringUtils;

import uportfolio.UPortfolioType;

import utils.Logger2;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Helper that provides some common logic for orders
 */
public class OrderActionsHelper {

    public final BaseActivity activity;
    public final ContractSelectedParcelable contractData;
    /**
     * May be null. closePositionAtMarket and openOptionsComboDefault dereference it directly, and
     * getDisplayName does so for option and FOP contracts.
     */
    public final PositionRecord portfolio;
    public final UPortfolioType portfolioType;

    public OrderActionsHelper(BaseActivity act, ContractSelectedParcelable cd) {
        // Leaves the position and portfolio type null, so only actions that do not read them are
        // usable.
        this(act, cd, null, null);
    }

    public OrderActionsHelper(BaseActivity act, ContractSelectedParcelable cd, /* Nullable */ PositionRecord pr, UPortfolioType type) {
        activity = act;
        contractData = cd;
        portfolio = pr;
        portfolioType = type;
    }

    public static void putContractExtras(ContractSelectedParcelable csp, Intent intent, BaseSubscription.SubscriptionKey subscription) {
        intent.putExtra("atws.contractdetails.data", csp);
        // Only the index of the subscription key travels with the intent, next to the contract.
        intent.putExtra("atws.contractdetails.index", subscription.index());
    }

    public static Intent createAlertIntent(Activity activity, ContractSelectedParcelable contract, String fieldName, Account account) {
        // Each step tolerates null, so a missing contract, symbol info or conid exchange still
        // yields an alert intent.
        SymbolInfo symbolInfo = contract != null ? contract.getDetails() : null;
        ConidExchange conidExchange = symbolInfo != null ? symbolInfo.getConidEx() : null;
        String secType = Record2.chooseValue(conidExchange != null ? conidExchange.getSecType() : null, null);

        // Day P&L alert condition.
        Alert.AlertCondition cond = new Alert.AlertCondition();
        cond.setType(PnlType.DAY.getId());
        // Builds the condition's contract as conid@secType, with "*" for any missing part. For
        // example, conid "1234" with secType "STK" gives "1234@STK", and no contract gives "*@*".
        cond.setContract((conidExchange != null ? conidExchange.conid() : "*") + "@" + (!StringUtils.isNotEmpty(secType) ? "*" : secType));
        cond.setFieldName(fieldName);
        cond.setOperator("o");
        ArrayList<ParcelableEntry> entries = new ArrayList<>();
        entries.add(new ParcelableEntry(cond));
        ConditionGroup alertData = new ConditionGroup("", "", entries, false, null, false);
        Intent intent = new Intent(activity, NavigationHub.getLaunchIntents().getAlertActivity());
        intent.putExtra("atws.activity.alerts.AlertData", alertData);
        intent.putExtra("atws.activity.transparent", true);
        // The account extra is added only when an account is given.
        if (account != null) {
            intent.putExtra("atws.act.order.account", account.getId());
        }
        return intent;
    }

    /**
     * Create order, and copy data for provided order.
     *
     * @param act              current activity (CD)
     * @param orderData        - extras for placing order screen
     * @param order            order to be copied
     * @param isPlaceOppSide   true for place opposite side order, false for place same side order
     * @param openPlaceOrderUI - true to finish the current activity first
     */
    public static void placeOrderCopy(Activity act, Bundle orderData, OrderFields order, boolean isPlaceOppSide, boolean openPlaceOrderUI) {
        // A null or inactive order only logs and returns. The current activity is not finished and
        // nothing is started.
        if (order == null || !order.isActive()) {
            Logger2.warning("OrderActionsHelper.placeOrderCopy failed: no activity or order data is missing");
            return;
        }

        // The current screen is finished before order entry is launched, not after.
        if (openPlaceOrderUI) {
            act.finish();
        }

        OrderDataParcelable duplicateOrderData = OrderDataParcelable.fromOrder(order);
        // The order data is copied, so extras removed or added below do not change the caller's
        // bundle.
        Bundle extras = new Bundle(orderData);
        // A missing side is parsed from an empty string rather than null.
        Side side = Side.fromString(StringUtils.nullToEmpty(duplicateOrderData.getSide()));

        if (isPlaceOppSide) {
            Side opposite = side.opposite();
            char oppSideChar;

            // Sides with no opposite fall back to Side.DEFAULT's code, and a warning is logged.
            if (opposite == null) {
                Logger2.warning("orderSide=" + side + " is invalid to get oppositeSide: order=" + order);
                oppSideChar = Side.DEFAULT.getCode();
            } else {
                oppSideChar = opposite.getCode();
            }

            duplicateOrderData.setSide(String.valueOf(oppSideChar));
            extras.putChar("atws.act.contractdetails.orderSide", oppSideChar);
        } else {
            extras.putChar("atws.act.contractdetails.orderSide", side.getCode());
        }

        // Drops the order id and OCA group id, so the copy carries neither identifier of the
        // source order.
        extras.remove("atws.act.order.orderId");
        extras.remove("atws.act.order.oca_group_id");
        extras.putParcelable("atws.activity.order.data.duplicate", duplicateOrderData);
        // Marks where the order came from: "moppside" for opposite side, "mduplicate" for same
        // side.
        extras.putString("atws.act.contractdetails.orderOrigin", isPlaceOppSide
            ? "moppside"
            : "mduplicate");
        Intent intent = new Intent(act, NavigationHub.getLaunchIntents().getOrderEntryActivity());
        intent.putExtras(extras);
        act.startActivity(intent);
    }

    /** Places a copy of the order of the given status. */
    public static void duplicateOrder(Activity act, Record record, OrderStatusSubscription status, boolean isPlaceOppSide) {
        // All three must be present, and the status must carry an order message; otherwise nothing
        // happens.
        if (record != null && status != null && status.hasOrderMessage()) {
            ContractSelectedParcelable contractSelected = ContractSelectedParcelable.fromRecord(record);
            Bundle b = new Bundle();
            b.putParcelable("atws.contractdetails.data", contractSelected);
            Number size = status.getSizeOrCashQuantity();
            // Without a size or cash quantity the copy is silently abandoned.
            if (size == null) {
                return;
            }
            b.putDouble("atws.act.contractdetails.orderSize", size.doubleValue());
            b.putBoolean("atws.activity.orders.sameRecord", true);

            OrderFields fields = new OrderFields.RulesBackedOrderFields(status, null);
            // Passes false so the current activity stays open underneath order entry.
            placeOrderCopy(act, b, fields, isPlaceOppSide, false);
        }
    }

    public static void onExitStrategyResult(Activity act, int requestCode, int resultCode, Intent data) {
        // Any other request code or result code is ignored.
        if (requestCode == RequestCodes.EXIT_STRATEGY && resultCode == Activity.RESULT_OK) {
            act.finish();
            // The finished activity's own launch extras are reused as the base for the new order
            // entry intent.
            Bundle b = act.getIntent().getExtras();
            Bundle ccb = new Bundle(b);
            Intent intent = new Intent(act, NavigationHub.getLaunchIntents().getOrderEntryActivity());
            intent.putExtras(ccb);

            // Each price is copied only when the exit strategy screen returned it, so the
            // MAX_VALUE default is never passed on.
            if (data.hasExtra("atws.activity.exit.strategy.profit.taker.price")) {
                double val = data.getDoubleExtra("atws.activity.exit.strategy.profit.taker.price", Double.MAX_VALUE);
                intent.putExtra("atws.activity.exit.strategy.profit.taker.price", val);
            }
            if (data.hasExtra("atws.activity.exit.strategy.stop.loss.price")) {
                double val = data.getDoubleExtra("atws.activity.exit.strategy.stop.loss.price", Double.MAX_VALUE);
                intent.putExtra("atws.activity.exit.strategy.stop.loss.price", val);
            }
            act.startActivity(intent);
        }
    }

    public static void showExitStrategy(Activity ac, BaseSubscription.SubscriptionKey key, ContractSelectedParcelable csp, Long orderId, Side side) {
        ActivityStateMask states = ((BaseActivity) ac).states();
        Logger2.log("PTE.showExitStrategy(orderId=" + orderId + ") states: " + states, true);
        // A paused activity only logs, and no exit strategy screen is opened.
        if (states.isPaused()) {
            Logger2.info("ignored showExitStrategyTool: OrderEditActivity is paused");
        } else {
            try {
                Intent i = ExitStrategyActivity.createIntent(ac, side.getCode());
                i.putExtra("atws.act.order.orderId", orderId);
                putContractExtras(csp, i, key);

                // The EXIT_STRATEGY request code is the one onExitStrategyResult checks for.
                ac.startActivityForResult(i, RequestCodes.EXIT_STRATEGY);
            } catch (PackageManager.NameNotFoundException e) {
                // When createIntent throws NameNotFoundException the error is logged and nothing
                // is started.
                Logger2.error("showExitStrategyTool error: " + e, e);
            }
        }
    }

    public static void showExitStrategyForOrder(BaseActivity activity, ContractSelectedParcelable csp, Character orderSide, Long orderId) {
        // The subscription key comes from the activity, and the side is converted from the given
        // character.
        showExitStrategy(activity, activity.createSubscriptionKey(), csp, orderId, Side.fromCharacter(orderSide));
    }

    /**
     * Create an intent to open place order activity to close a position.
     */
    public void closePositionAtMarket() {
        String positionSize = portfolio.getQuantity();
        createClosePositionOrder(positionSize);
    }

    /**
     * Create an intent to open place order activity to close a position.
     *
     * @param positionSize for the order.
     */
    public void createClosePositionOrder(String positionSize) {
        // Event trader contracts open their own order screen and skip the rest of this method.
        if (contractData.getDetails().isEventTrader()) {
            ConidExchange conidEx = contractData.getContract();
            ContractDetailsActUtils.openEventTraderOrder(activity, conidEx.getConid(), true);
            return;
        }

        Logger2.debug("createClosePositionOrder()");

        double orderSize = BaseUIUtil.parseDoubleSafe(positionSize);

        // A negative position selects one side code; zero or positive selects the other. The size
        // is passed on without its sign.
        int orderSide = orderSize < 0 ? 66 : 83;

        final Intent intent = new Intent(activity, NavigationHub.getLaunchIntents().getOrderEntryActivity());
        intent.putExtra("atws.contractdetails.data", contractData);
        intent.putExtra("atws.act.contractdetails.orderSize", Math.abs(orderSize));
        intent.putExtra("atws.act.contractdetails.orderSide", (char) orderSide);
        intent.putExtra("atws.act.contractdetails.orderClose", true);
        intent.putExtra("atws.activity.orders.sameRecord", true);
        // While no account is selected the intent goes through roRwSwitchLogic instead of being
        // started directly.
        if (ConnectionController.getInstance().isAccountUnselected()) {
            activity.roRwSwitchLogic().start(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    public ContractSelectedParcelable getContractData() {
        return contractData;
    }

    public void openContractInfo() {
        NavigationHub.getPortfolioRoute().openPage(activity, contractData.getContract().getConidex());
    }

    /**
     * A contract name to be displayed.
     */
    public String getDisplayName() {
        return resolveDisplayName(portfolio);
    }

    public String resolveDisplayName(PositionRecord position) {
        // Option and FOP contracts are named from portfolio positions; every other type uses the
        // contract's display name.
        SecType secTypeEnum = SecType.fromCode(contractData.getCode());
        if (SecType.isOptionsOrFop(secTypeEnum)) {
            if (position.hasUnderlying()) {
                // An option with an underlying takes its name from the underlying's position in
                // the portfolio of portfolioType.
                PositionRecord underlying = uportfolio.UPortfolio.forType(portfolioType)
                    .getPosition(position.getUnderlying());
                // An empty company name falls back to the short name.
                return StringUtils.isEmpty(underlying.getCompanyName())
                ? underlying.getShortName()
                : underlying.getCompanyName();
            } else {
                return StringUtils.isEmpty(position.getCompanyName())
                ? position.getShortName()
                : position.getCompanyName();
            }
        } else {
            return contractData.getContract().getDisplayName();
        }
    }

    /** Opens the option exercise screen for this contract. */
    public void exerciseOption() {
        // A record is created for the contract's conidex and handed to the option exercise screen.
        OptionExerciseUtils.openOptionExercise(ConnectionController.getController().createRecordForConid(contractData.getContract().getConidex()));
    }

    /** The position that a roll (openOptionsComboDefault) closes and reopens; null without one. */
    public PositionRecord rollPositionData() {
        return portfolio;
    }

    /**
     * Create an intent to open multi-leg order activity.
     */
    public void openOptionsComboDefault() {
        openOptionsCombo(portfolio.getQuantity());
    }

    /**
     * Create an intent to open multi-leg order activity.
     *
     * @param positionSize position size
     */
    public void openOptionsCombo(String positionSize) {
        String symbol = contractData.getContract().getSymbol();
        ConidExchange underlying = contractData.getContract();
        String underSecType = contractData.getCode();
        // The roll's display contract is built from the resolved display name.
        ConidExchange display = new ConidExchange(getDisplayName());

        double positionDouble = BaseUIUtil.parseDoubleSafe(positionSize);
        // Throws NullPointerException when the contract has no symbol. The contract and the signed
        // position size travel together as a Pair.
        OptionsUtils.ComboWebAppStartParams startParams = OptionsUtils.ComboWebAppStartParams.newRollover(display, Objects.requireNonNull(symbol),
                SecType.fromCode(underSecType), Pair.create(underlying, positionDouble), true);

        Intent intent = WebAppComboActivity.getStartActivityIntent(activity, startParams, false);
        // The combo screen's result returns under the COMBO request code.
        activity.startActivityForResult(intent, RequestCodes.COMBO);
    }
}
