/*
 * Applies a rules answer on the owner's action queue. It clears requestId and drops the answer if
 * it is secondary while the secondary task is no longer open, or if the side char or conidEx no
 * longer match the owner. For an accepted answer it updates orderRules by request type, then
 * releases the task and refreshes via requestRules and calls onRulesRefreshed. After a strict
 * initial answer it saves the cost record.
 */
package atws.shared.activity.orders;

import orders.OrderPresets;
import orders.OrderRulesType;

import utils.Logger2;

public class RulesResponseHandler implements Runnable {
    public final RulesResponsePoster poster;

    public RulesResponseHandler(final RulesResponsePoster poster) {
        this.poster = poster;
    }

    @Override
    public void run() {
        poster.response.setOrderRulesType(poster.callback.type);
        final BaseOrderSubscriptionLogic owner = poster.callback.owner;
        owner.requestId = null;
        Logger2.debug("RequestRules OK. conidEx=" + poster.callback.conidEx + "; Response: " + poster.response, true);
        if (OrderRulesType.secondary(poster.callback.type) && !owner.secondaryRequestTask.isOpen()) {
            Logger2.warn("Ignoring Secondary Order Rules response as user has closed hourglass state.");
        } else if (poster.callback.sourceChar == owner.orderSource && poster.callback.conidEx.equals(poster.callback.owner.getRecord().conidEx())) {
            if (owner.orderRules != null) {
                // The stored rules take the new type even when the answer only merges presets into
                // them.
                owner.orderRules.setOrderRulesType(poster.callback.type);
            }
            // Attached and price-cap types merge only price increment rules into the stored rules.
            // ORDER_TYPE_CHANGE also takes the new order types and calls onRulesReceived. Every
            // other type replaces orderRules.
            if (OrderRulesType.attached(poster.callback.type)) {
                OrderPresets.attachChildPreset(poster.callback.type, owner.orderRules != null ? owner.orderRules.getPriceIncrementRules() : null, poster.response
                        .getPriceIncrementRules());
            } else if (OrderRulesType.ORDER_TYPE_CHANGE == poster.callback.type) {
                owner.orderRules.setOrderTypes(poster.response.getOrderTypes());
                OrderPresets.mergePresets(owner.orderRules != null ? owner.orderRules.getPriceIncrementRules() : null, poster.response.getPriceIncrementRules());
                owner.onRulesReceived(poster.response);
            } else if (OrderRulesType.priceCapChange(poster.callback.type)) {
                OrderPresets.mergePresets(owner.orderRules != null ? owner.orderRules.getPriceIncrementRules() : null, poster.response.getPriceIncrementRules());
            } else {
                final Double availableFunds = owner.params.getPrice();
                // For INITIAL_LIMIT, when params.getPrice() is not a valid number, the answer's
                // presets are converted to a default limit before the answer is stored.
                if (OrderRulesType.INITIAL_LIMIT.equals(poster.callback.type) && !Logger2.isValidNumber(availableFunds)) {
                    OrderPresets.convertToDefaultLimit(poster.response.getPriceIncrementRules(), availableFunds, poster.response);
                }
                owner.orderRules = poster.response;
                owner.onRulesReceived(poster.response);
            }
            // requestRules releases the matching task asynchronously on the worker thread.
            poster.callback.owner.requestRules(poster.callback.type);
            owner.onRulesRefreshed(owner.orderRules, owner.orderSource);
            if (owner.isInitialResponse(owner.orderRules, poster.callback.type)) {
                owner.saveCostRecord(poster.callback.record);
            }
        }
    }
}
