/*
 * Order subscription logic for algo orders that forwards algo config, algo detail and rule updates
 * to the preview view when one exists, and keeps the order, the price and a flag for processed
 * rules.
 */
package atws.shared.activity.orders;

import orders.OrderFields;
import orders.OrderRulesResponse;

/**
 * Base class for IBALGO orders
 */

public abstract class IbalgoOrderBase extends BaseOrderSubscriptionLogic {

    /**
     * Taken from the builder once. Each callback below does nothing if this has no view
     * or no activity.
     */
    public final OrderSubscriptionLogic config;
    /**
     * Set once rules have reached the preview view; nothing here clears it.
     */
    public boolean rulesProcessed;
    public OrderFields order;
    public Double price;

    public IbalgoOrderBase(OrderRequestBuilder builder) {
        super(builder);
        config = builder.getOrderSubscription();
    }

    @Override
    public void onAlgoConfigsUpdated() {
        if (getPreviewView() != null) {
            getPreviewView().processIbalgoConfig();
        }
    }

    @Override
    public void onAlgoDetailsUpdated() {
        if (getPreviewView() != null) {
            getPreviewView().processIbalgoParameters();
        }
    }

    @Override
    public void onRulesRefreshed(OrderRulesResponse rules, char descriminator) {
        // Without an activity or a preview view the rules are dropped and the flag stays
        // unchanged.
        if (config.activity() != null && getPreviewView() != null) {
            getPreviewView().processOrderRules(rules, descriminator);
            rulesProcessed = true;
        }
    }

    public OrderFields getOrder() {
        return order;
    }

    public void setOrder(OrderFields order) {
        this.order = order;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public boolean isRulesProcessed() {
        return rulesProcessed;
    }
}
