package alerts;

import app.alerts2.PriceRuleSubscription;
import app.alerts2.PriceRulesView;
import app.alerts2.RulesUpdateCallback;
import app.alerts2.SectionFragment;
import app.contract.select.ContractSelectedParcelable;
import app.contracts.SymbolInfo;
import atws.shared.activity.base.ActivityHost;
import control.ConnectionController;
import control.PriceRule;
import orders.OrderRulesCallback;
import orders.OrderRulesResponse;
import text.StringUtils;

/**
 * What the alert condition editor's price and percent rows show: the chosen contract (symbol and currency), its
 * price rule, the condition's price (the rate) and percent (the count). It hands captions to the view and has it
 * rebuild the price row once a contract is chosen. A chosen contract's order rules, asked of the backend as order
 * entry asks them, bring its price rule and its price now, which RulesUpdateCallback makes the condition's price.
 */
public class PriceRulesPresenter implements SectionFragment {

    public final PriceRuleSubscription subscription;
    private PriceRulesView m_view;
    private String m_symbol;
    private String m_currency;
    private PriceRule m_settings = PriceRule.createDefault();
    private double m_rate;
    private int m_count;
    private OrderRulesResponse m_response;

    public PriceRulesPresenter(PriceRuleSubscription subscription, PriceRulesView view) {
        this.subscription = subscription;
        m_view = view;
    }

    /** The price as the rule gives it: rounded to the rule's decimals. */
    public double computeValue(double price) {
        return m_settings.toPriceValue(price).toDoubleObject();
    }

    /** The condition's percent. */
    public int getCount() {
        return m_count;
    }

    public PriceRule getSettings() {
        return m_settings;
    }

    /** The price row works once there is a contract. */
    public boolean isEnabled() {
        return m_symbol != null;
    }

    /** The condition's price. */
    public double getRate() {
        return m_rate;
    }

    /** The view that the presenter now works for (a recreated screen). */
    public void setParams(PriceRulesView view) {
        m_view = view;
    }

    public void setPercent(int percent) {
        m_count = percent;
    }

    public String getSymbol() {
        return m_symbol;
    }

    /**
     * The contract chosen for the condition: its symbol (else its conid@exchange) and currency; the view rebuilds its
     * price row, and again once the contract's order rules have come with its price rule and price.
     */
    public void setPrice(ContractSelectedParcelable contract) {
        SymbolInfo info = contract.contractInfo();
        m_symbol = StringUtils.isNotEmpty(contract.getSymbol()) ? contract.getSymbol()
                : info != null && StringUtils.isNotEmpty(info.symbol) ? info.symbol : contract.conidExch();
        m_currency = info != null ? info.getCurrency() : null;
        if (m_view != null) {
            m_view.processPriceRules();
        }
        ConnectionController.getInstance().sendOrderJson(contract.conidExch(), 'B', null, new OrderRulesCallback() {
            @Override
            public void onOrderRules(OrderRulesResponse response) {
                m_response = response;
                m_settings = response.getPriceRules();
                new RulesUpdateCallback(PriceRulesPresenter.this, (ActivityHost) subscription).start();
            }
        });
    }

    /** The order rules of the chosen contract; null until they came. */
    @Override
    public OrderRulesResponse getResponse() {
        return m_response;
    }

    /** Nothing waits for the rules here: the view builds its price row again once they came (getPriceProcessor). */
    @Override
    public void setRulesLoaded(boolean loaded) {
    }

    /** The contract's price now, from its order rules: the condition's price. */
    @Override
    public void setPrice(Double price) {
        if (price != null) {
            m_rate = price;
        }
    }

    /** The price row holds no price of its own beside the rate: processPriceRules builds it again from the rate. */
    @Override
    public void clearOverride(String override) {
    }

    @Override
    public PriceRulesView getPriceProcessor() {
        return m_view;
    }

    public String getCurrency() {
        return m_currency;
    }

    public void setCaption(String caption) {
        if (m_view != null) {
            m_view.setCaption(caption);
        }
    }

    /** The rule of a condition being edited: its contract's symbol and currency, and its price. */
    public void setRule(String symbol, String currency, String value) {
        m_symbol = symbol;
        m_currency = currency;
        Double price = StringUtils.isNotEmpty(value) ? m_settings.parseBoxed(value) : null;
        m_rate = price != null ? price : 0;
    }
}
