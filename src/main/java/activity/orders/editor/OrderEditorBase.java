/*
 * Base for order-field editors backed by an OrderQuantityModel. The editor holds the current value
 * in value2, the last rules in rules and its choices in data. showValue stores a value and
 * recomputes validity; updateIfChanged and setValueAndRefresh also make the field visible and
 * report to the ValueListener from getRows. applyValue expects OrderFields and hands them to the
 * subclass's applyOrderState. Locking is expressed through the builder's view: a visible view
 * means locked.
 */
package activity.orders.editor;

import android.content.Context;
import android.view.View;

import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.activity.orders.OrderFieldBase.ValueListener;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderPriceUtil;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.util.CompletionCallback;

import text.StringUtils;

import java.util.Collections;
import java.util.List;

import app.orderedit.OrderQuantityModel;

import orders.OrderFields;
import orders.OrderKey;
import orders.OrderPresets;
import orders.OrderRulesResponse;

import utils.Logger2;

public abstract class OrderEditorBase extends OrderFieldBase implements CompletionCallback {
    public final OrderQuantityModel dataSource;
    public final View view;
    /**
     * Current value, returned by getCurrentValue and replaced by showValue and setValueAndRefresh.
     */
    public Object value2;
    /**
     * Null until setOrderRules runs; getOrderRules2 then falls back to a default response.
     */
    public OrderRulesResponse rules;
    /**
     * Choices list, null until setData runs.
     */
    public List data;

    public OrderEditorBase(OrderQuantityModel dataSourceProp, FieldViewsBuilder builder) {
        super(builder);
        dataSource = dataSourceProp;
        view = builder.getView();
        ImpactQuantityRow presenter = getPresenter();
        // The instanceof check also skips a null presenter.
        if (presenter instanceof ImpactQuantityRow) {
            presenter.setQuantityModel(dataSourceProp);
        }
    }

    @Override
    public void setEnabledState(boolean visible) {
        // Example: even when visible is false, an editor with exactly one allowed item and a valid
        // value stays enabled.
        super.setEnabledState(visible || (getAllowedItems().size() == 1 && isValidValue()));
    }

    @Override
    public boolean isLocked() {
        // Mirrors setLocked, which shows the view when locked.
        return view.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onCompleted() {
        OrderFieldViews presenter = getPresenter();
        if (presenter != null) {
            // A null presenter is skipped.
            presenter.onRefresh();
        }
    }

    @Override
    public OrderFieldViews createPresenter(FieldViewsBuilder builder) {
        return new ImpactQuantityRow(null, this, builder);
    }

    public void updateIfChanged(Object newValue) {
        // Compared with equalsNullSafe; an equal value shows, reveals and notifies nothing.
        if (!StringUtils.equalsNullSafe(newValue, getCurrentValue())) {
            showValue(newValue);
            setVisible(true);
            notifyListener(newValue);
        }
    }

    public void applyIncrement(boolean up) {
        // Default for editors without stepping; it only logs a warning.
        Logger2.logWarning(getClass().getName() + " doesn't support applyIncrement");
    }

    /** The id of the hidden view that takes the focus from this editor; Integer.MAX_VALUE for none. */
    public int getFocusRequesterId() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getFocusViewId() {
        return getFocusRequesterId();
    }

    /** The rules key of this editor: the one of getRulesType() unless a subclass names its own. */
    public OrderKey getOrderKey() {
        return super.getRulesType();
    }

    /**
     * getRulesType and getOrderKey both end at the superclass's getRulesType unless a subclass
     * overrides one of them; making getOrderKey call this method would recurse.
     */
    @Override
    public OrderKey getRulesType() {
        return getOrderKey();
    }

    /** The context of the order screen this editor is on. */
    public Context getContext() {
        return activity;
    }

    /** Whether the editor edits an existing order. */
    public boolean hasOrderTemplate() {
        return getDataSource().hasOrderTemplate();
    }

    /** A step of the value up or down, as the editor's stepper asks for it: applyIncrement by default. */
    public void unsupportedIncrement(boolean isIncrement) {
        applyIncrement(isIncrement);
    }

    public final void setValueAndRefresh(Object newValue) {
        // Unlike showValue, updateValidity runs only after the listener has been told.
        value2 = newValue;
        setVisible(true);
        notifyListener(newValue);
        updateValidity();
    }

    public final void notifyListener(Object newValue) {
        // Without a listener the change is not reported anywhere.
        ValueListener eventListener = getRows();
        if (eventListener != null) {
            eventListener.onChange(this, newValue);
        }
    }

    @Override
    public void applyValue(Object newValue) {
        // Throws ClassCastException unless the value is OrderFields.
        applyOrderState((OrderFields) newValue);
    }

    public abstract void applyOrderState(OrderFields orderFields);

    public List getData() {
        return data;
    }

    public void setData(List data) {
        this.data = data;
    }

    public OrderQuantityModel getDataSource() {
        return dataSource;
    }

    public List getAllowedItems() {
        // Empty by default, so the single-item case of setEnabledState never applies.
        return Collections.emptyList();
    }

    @Override
    public OrderRulesResponse getOrderRules2() {
        return rules != null ? rules : OrderRulesResponse.createDefault();
    }

    @Override
    public void setLocked(boolean locked) {
        // Locked shows the view, unlocked removes it with GONE, matching isLocked.
        view.setVisibility(locked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setOrderRules(OrderRulesResponse rules) {
        this.rules = rules;
    }

    @Override
    public Object parseValue(String value) {
        // The base editor parses no text and always returns null.
        return null;
    }

    /** The price snapped to the precision of the rules' price rule (see OrderEntryUtils.getRoundedPriceValue). */
    public Double normalizePrice(Double price, OrderRulesResponse rules) {
        return OrderEntryUtils.getRoundedPriceValue(price, rules);
    }

    /** The text as a price by the rules; NumberFormatException when it is no price. */
    public double parsePrice(String text, OrderRulesResponse rules) {
        Double price = OrderPriceUtil.parsePrice(text, rules);
        if (price == null) {
            throw new NumberFormatException(text);
        }
        return price;
    }

    public Double parseValue(String value, OrderRulesResponse rules) {
        // Example: null or "   " gives 0.0; " 1.5" is only trimmed for the blank test and goes
        // untrimmed to OrderPriceUtil.parsePrice.
        boolean isEmpty = StringUtils.isBlank(StringUtils.nullToEmpty(value).trim());
        return isEmpty ?
                Double.valueOf(0.0) : OrderPriceUtil.parsePrice(StringUtils.nullToEmpty(value), rules);
    }

    @Override
    public String formatValue(Object value) {
        return null;
    }

    @Override
    public Object getCurrentValue() {
        return value2;
    }

    @Override
    public void showValue(Object value) {
        value2 = value;
        updateValidity();
    }

    @Override
    public void updateValidity() {
        // Display-only models are always shown as valid.
        setDisplayValid(dataSource.isDisplayOnly() || isValidValue(getCurrentValue()));
    }

    public void pushValue(Object value) {
        // The presenter must not be null here.
        getPresenter().commitValue(value);
    }

    @Override
    public String getSummary() {
        OrderPresets priceIncrementRules = getOrderRules2().getPriceIncrementRules();
        String error = priceIncrementRules != null ? priceIncrementRules.getError() : null;
        // An error from the price increment rules replaces the summary.
        return StringUtils.isNotEmpty(error) ?
                error : super.getSummary();
    }

    @Override
    public ImpactQuantityRow getPresenter() {
        // The presenter must be an ImpactQuantityRow or null, or the cast fails.
        return (ImpactQuantityRow) super.getPresenter();
    }
}
