package app.alerts2;

import orders.OrderRulesResponse;

/**
 * A section of the alert editor that takes a contract's order rules: RulesUpdateCallback hands it
 * the loaded rules' price for its symbol (or the rules' limit price) and lets its price processor
 * apply the price rules.
 */
public interface SectionFragment {

    /** The loaded order rules; null while none arrived. */
    OrderRulesResponse getResponse();

    void setRulesLoaded(boolean loaded);

    /** The symbol whose price rule is looked up; empty for none. */
    String getSymbol();

    void setPrice(Double price);

    /** Drops a price the user typed over the rules' price; null clears it. */
    void clearOverride(String override);

    /** The view that applies the price rules once the price is set. */
    PriceRulesView getPriceProcessor();
}
