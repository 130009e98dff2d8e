/*
 * Exposes a PriceRulesPresenter through the PriceRuleSubscription interface. The constructor
 * registers the instance with SubscriptionKeys, then builds the presenter from this instance and
 * the given view. Every other method forwards its arguments and result to that presenter
 * unchanged. subscribe and unsubscribe are empty, so this class starts or stops nothing when the
 * subscription changes state.
 */
package atws.shared.subscription;

import app.bridge.SubscriptionKeys;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ActivityHost;

import app.contract.select.ContractSelectedParcelable;
import control.PriceRule;

import alerts.PriceRulesPresenter;
import app.alerts2.PriceRulesView;
import app.alerts2.PriceRuleSubscription;

public class CompositeSubscription extends ActivityHost implements PriceRuleSubscription {

    public final PriceRulesPresenter engine;

    public CompositeSubscription(final BaseSubscription.SubscriptionKey key,
                                 final PriceRulesView view) {
        super(key);
        SubscriptionKeys.register(this);
        // The presenter receives this instance before the constructor finishes; registration with
        // SubscriptionKeys has already happened at this point.
        engine = new PriceRulesPresenter(this, view);
    }

    /**
     * Left empty: the presenter is created once in the constructor, and nothing here is started on
     * subscribe or stopped on unsubscribe.
     */
    @Override
    public void subscribe() {
    }

    @Override
    public void unsubscribe() {
    }

    public double computeValue(double price) {
        return engine.computeValue(price);
    }

    public int getCount() {
        return engine.getCount();
    }

    public PriceRule getSettings() {
        return engine.getSettings();
    }

    public boolean isEnabled() {
        return engine.isEnabled();
    }

    public double getRate() {
        return engine.getRate();
    }

    /**
     * Takes a PriceRulesView, the same type the constructor gave the presenter, and hands it
     * straight to the presenter.
     */
    public void setParams(PriceRulesView presenter) {
        engine.setParams(presenter);
    }

    @Override
    public void setPercent(int percent) {
        engine.setPercent(percent);
    }

    @Override
    public String getSymbol() {
        return engine.getSymbol();
    }

    @Override
    public void setPrice(ContractSelectedParcelable price) {
        engine.setPrice(price);
    }

    @Override
    public String getCurrency() {
        return engine.getCurrency();
    }

    @Override
    public void setCaption(String caption) {
        engine.setCaption(caption);
    }

    @Override
    public void setRule(String valueJson, String currency, String symbol) {
        engine.setRule(valueJson, currency, symbol);
    }
}
