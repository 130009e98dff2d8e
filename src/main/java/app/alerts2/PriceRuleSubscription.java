/*
 * Declares the price-rule operations: setting a percent and a contract-based price, reading symbol
 * and currency, setting the caption, and setting a rule from strings.
 */
package app.alerts2;

import app.contract.select.ContractSelectedParcelable;

public interface PriceRuleSubscription
{
    void setPercent(int percent);

    void setPrice(ContractSelectedParcelable contractMetadata);

    String getSymbol();

    String getCurrency();

    void setCaption(String description);

    void setRule(String ruleType, String percent, String price);
}
