/*
 * Static exit-strategy checks for post-trade screens. isExitStrategyAvailable gates on the order
 * fields and contract alone. buildExitStrategyAvailability walks an ordered chain: order
 * permission, the record's availability flag, the subscription feature, then order status,
 * contract type, order type and cash quantity. The first failing check fixes the result. It
 * returns a summary section with a log reason, an optional string resource id and an availability
 * level.
 */
package atws.activity.orders.posttrade;

import atws.activity.orders.OrderActionsViewModel;
import atws.activity.orders.PostTradeExperienceFragment;
import atws.app.R;
import atws.shared.activity.orders.AttachOrderHelper;
import atws.shared.chart.ChartTraderModel;
import atws.shared.orders.OrderStatus;

import control.AllowedFeatures;
import control.ConnectionController;
import control.Record;
import control.Side;

import app.contracts.SecType;

import orders.OrderFields;
import orders.OrderTypeToken;

import text.StringUtils;

public abstract class ExitStrategyAvailabilityHelper {

    public static boolean isExitStrategyAvailable(final Side actualSide,
                                                         final OrderFields orderFields,
                                                         final SecType actualSecType) {

        // True only when all five hold: hidden fields, a buy or sell side, not a bag, an empty
        // custom field and not a fund. A hidden stock buy with no custom field passes; the same
        // order with a custom field fails.
        if (orderFields.isHidden() && (actualSide.isBuy() || actualSide.isSell()) && !SecType.isBag(actualSecType) && !StringUtils.isNotEmpty(orderFields.getCustomField()) && !SecType.isFund(actualSecType)) {
            return true;
        }
        return false;
    }

    public static PostTradeExperienceFragment.OrderSummarySection buildExitStrategyAvailability(final String orderStatus,
                                                                                                final boolean cashQtyOrder,
                                                                                                final OrderTypeToken actualOrderTypeToken,
                                                                                                final Record record,
                                                                                                final Number filledQty,
                                                                                                final boolean exitStrategyAllowedForOrder) {

        // If every check passes, these defaults are returned: AVAILABLE, with a null reason id and
        // a null log.
        OrderActionsViewModel.OrderActionAvailability availability = OrderActionsViewModel.OrderActionAvailability.AVAILABLE;
        Integer reasonId = null;
        String reasonLog = null;
        // This flag has three states, and null is handled apart from false.
        final Boolean exitStrategyRecordAvailability = record.isExitStrategyAvailable();
        // An order-level restriction comes first and is the only early case with a user-facing
        // reason id.
        if (!exitStrategyAllowedForOrder) {
            reasonLog = "exit strategy not allowed for this order";
            availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
            reasonId = R.string.EXIT_STRATEGY_RESTRICTED_FOR_ORDER;
        } else if (exitStrategyRecordAvailability == null) {
            reasonLog = "unknown exitStrategyAvailable";
            availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
        } else if (!exitStrategyRecordAvailability) {
            reasonLog = "exitStrategy is not available per Record";
            availability = OrderActionsViewModel.OrderActionAvailability.HIDDEN;
        } else if (!ConnectionController.getInstance().getSubscriptionManager().allowExitStrategy()) {
            reasonLog = "AllowedFeatures: allowExitStrategy not allowed";
            reasonLog += ": " + AllowedFeatures.exitStrategyTool;
            availability = OrderActionsViewModel.OrderActionAvailability.HIDDEN;
        } else {
            String unavailabilityReason = null;
            // A cancelled order is blocked only when nothing filled, and a null fill counts as
            // zero. Cancelled with 5 filled falls through to the later checks.
            if (StringUtils.areEqual(OrderStatus.CANCELLED.getId(), orderStatus) && (filledQty == null || filledQty.doubleValue() == 0)) {
                unavailabilityReason = "order is Cancelled";
                availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                reasonId = R.string.EXIT_STRATEGY_ORDER_CANCELLED;
            } else if (StringUtils.areEqual(OrderStatus.INACTIVE.getId(), orderStatus)) {
                unavailabilityReason = "order is Inactive";
                availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                reasonId = R.string.EXIT_STRATEGY_ORDER_INACTIVE;
            } else if (StringUtils.areEqual(OrderStatus.FILLED.getId(), orderStatus)) {
                unavailabilityReason = "order is Filled";
                availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                reasonId = R.string.EXIT_STRATEGY_ORDER_FILLED;
            } else if (!ChartTraderModel.isSupportedContract(record)) {
                unavailabilityReason = "chart is not supported for contract: sectype=" + record.secType();
                unavailabilityReason += "; record" + record;
                availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                reasonId = R.string.EXIT_STRATEGY_CONTRACT_TYPE_NOT_SUPPORTED;
            } else if (!AttachOrderHelper.isSupportedForAttach(actualOrderTypeToken)) {
                unavailabilityReason = "order Type is not supported: " + actualOrderTypeToken;
                availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                reasonId = R.string.EXIT_STRATEGY_ORDER_TYPE_NOT_SUPPORTED;
            } else if (cashQtyOrder) {
                unavailabilityReason = "CashQtyOrder";
                availability = OrderActionsViewModel.OrderActionAvailability.UNAVAILABLE;
                reasonId = R.string.POSTTRADE_TOOLS_NOTSUPPORTED;
            }

            // The log prefix is added only when one of the inner checks failed; otherwise
            // reasonLog stays null.
            if (unavailabilityReason != null) {
                reasonLog = "exit strategy tool available per record but: " + unavailabilityReason;
            }
        }

        return new PostTradeExperienceFragment.OrderSummarySection(reasonLog, reasonId, availability);
    }
}
