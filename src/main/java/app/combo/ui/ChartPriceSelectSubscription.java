package app.combo.ui;

/**
 * What a combo leg row (QuantityRowView) tells the panel that holds it (ComboLegsPanel): a leg's quantity or price
 * changed, so the net price of the combo is to be shown again.
 */
public interface ChartPriceSelectSubscription {

    void updateNetPrice();
}
