/*
 * Editor for the order type that offers only limit, market and stop, and narrows that for existing
 * orders. setOrderRules stores the rules and rebuilds the data as one holder per rule that passes
 * isSelectable. applyOrderState turns the order's symbol rule into a holder and matches it against
 * that data through syncWithRange. showValue does the same matching before storing the value and
 * putting the type's name on the presenter. Locking follows whether the data source is editable.
 */
package activity.orders.editor;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import app.contracts.SecType;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import orders.OrderFields;
import orders.OrderKey;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import app.orderedit.OrderQuantityModel;

import utils.ListUtils;
import utils.Logger2;
import utils.ObjectFilter;

public class ImpactOrderType extends OrderEditorBase {
    /**
     * Fallback holder whose EMPTY token marks a value that was not found in the range.
     */
    public static final OrderRule defaultHolder = new OrderRule(OrderTypeToken.EMPTY.getCode());
    /**
     * Types offered for new orders; isValidValue accepts only holders of these types.
     */
    public static final List<OrderTypeToken> impactTokens = Arrays.asList(new OrderTypeToken[]{OrderTypeToken.LIMIT, OrderTypeToken.MARKET, OrderTypeToken.STOP});
    /**
     * For an existing limit or stop order, market is offered as well; market has no entry here, so
     * it gets no extra type.
     */
    public final static Map<OrderTypeToken, OrderTypeToken> aliasMap = createAliasMap();

    public ImpactOrderType(OrderQuantityModel model, FieldViewsBuilder builder) {
        super(model, builder);
    }

    /**
     * Used by getAllowedItems; every item is cast to OrderRule.
     */
    public final ObjectFilter rangeFilter = item -> isSelectable((OrderRule) item);

    public static Map<OrderTypeToken, OrderTypeToken> createAliasMap() {
        Map<OrderTypeToken, OrderTypeToken> aliasMap = new HashMap<>();
        aliasMap.put(OrderTypeToken.LIMIT, OrderTypeToken.MARKET);
        aliasMap.put(OrderTypeToken.STOP, OrderTypeToken.MARKET);
        return aliasMap;
    }

    public static OrderParamValueHolder syncWithRange(OrderParamValueHolder holder, List<OrderParamValueHolder> range, boolean isWorkingOrder) {
        // Position is -1 when the holder is null, the range is null or empty, or indexOf finds no
        // equal holder.
        int position = holder != null && !Logger2.isEmptyCollection(range) ? range.indexOf(holder) : -1;
        OrderParamValueHolder resultHolder = position >= 0 ? range.get(position) : new OrderParamValueHolder(defaultHolder);
        // Example: holder LIMIT in range [LIMIT, MARKET] returns the range's own LIMIT holder. A
        // type missing from the range gives the EMPTY default: a working order then keeps the
        // original holder, while any other order gets the EMPTY holder back.
        if (resultHolder.getValue() != null && StringUtils.equalsNullSafe(((OrderRule) resultHolder.getValue()).getToken(), OrderTypeToken.EMPTY)) {
            if (isWorkingOrder) {
                Logger2.logError(String.format("ImpactOrderType.syncWithRange: %s is out of range %s but keep orig since working order.", holder, range));
                return holder;
            } else {
                Logger2.logError(String.format("ImpactOrderType.syncWithRange: %s is out of range %s keep NULL", holder, range));
            }
        }

        return resultHolder;
    }

    @Override
    public OrderFieldViews createPresenter(FieldViewsBuilder builder) {
        // The presenter is a PrivacyEditor for the ORDER_TYPE editor type.
        return new PrivacyEditor(Oe2EditorType.ORDER_TYPE, this, builder);
    }

    @Override
    public List getAllowedItems() {
        // Takes the rules from getOrderRules(true), or from the default response when no rules are
        // set, and keeps only those isSelectable allows.
        return ListUtils.filterList(getOrderRules2().getOrderRules(true), rangeFilter);
    }

    @Override
    public OrderKey getRulesType() {
        return BaseOrderEntryDataHolder.ORDER_TYPE_KEY;
    }

    @Override
    public String formatValue(Object val) {
        return getValueText((OrderParamValueHolder) val);
    }

    @Override
    public void setData(List data) {
        super.setData(data);
        Logger2.logDebug("ImpactOrderType.setData:" + data);
    }

    @Override
    public void applyOrderState(OrderFields orderFields) {
        // Builds the holders if none exist yet, so syncHolder has a range to match against.
        if (Logger2.isEmptyCollection(getData())) {
            setData(buildHolders());
        }

        // The symbol rule may be an OrderRule, a token (an empty token gives a holder of null), or
        // another object parsed by its text; null or blank text gives a holder of null.
        Object rule = orderFields.getSymbolRule();
        if (rule instanceof OrderRule) {
            setValue(syncHolder(new OrderParamValueHolder((OrderRule) rule)));
        } else if (rule instanceof OrderTypeToken) {
            OrderTypeToken token = (OrderTypeToken) rule;
            OrderRule orderRule = !OrderTypeToken.isEmptyType(token) ? new OrderRule(token.getCode()) : null;
            setValue(syncHolder(new OrderParamValueHolder(orderRule)));
        } else if (rule != null && !StringUtils.isBlank(rule.toString())) {
            setValue(parseValue(rule.toString()));
        } else {
            setValue(new OrderParamValueHolder(null));
        }
    }

    @Override
    public int getFocusRequesterId() {
        return R.id.hidden_focus_requester;
    }

    /**
     * One holder per allowed rule, in the order getAllowedItems returns them.
     */
    public final List buildHolders() {
        List newHolders = new ArrayList();
        List<OrderRule> rules = getAllowedItems();
        for (OrderRule rule : rules) {
            newHolders.add(new OrderParamValueHolder(rule));
        }

        return newHolders;
    }

    @Override
    public OrderParamValueHolder parseValue(String text) {
        // Data must already be set. The text is compared with each type's code and then its name
        // through matchesIgnoreCase.
        List<OrderParamValueHolder> holders = getData();
        for (OrderParamValueHolder holder : holders) {
            OrderTypeToken orderType = ((OrderRule) holder.getValue()).getToken();
            if (StringUtils.matchesIgnoreCase(orderType.getCode(), text)
                    || StringUtils.matchesIgnoreCase(orderType.getName(), text)) {
                return holder;
            }
        }

        // When nothing matches, the result is an EMPTY holder, which isValidValue rejects.
        return new OrderParamValueHolder(new OrderRule(OrderTypeToken.EMPTY.getCode()));
    }

    /**
     * For an existing order, the symbol rule of the data source's order fields wins over the
     * stored value; otherwise, or when there is no such rule, the stored value is returned.
     */
    public final OrderParamValueHolder getCurrentHolder() {
        OrderRule rulesBackedOrderFields = null;
        if (hasOrderTemplate()) {
            OrderFields.RulesBackedOrderFields orderFields = getDataSource().getOrderFields();
            if (orderFields != null) {
                rulesBackedOrderFields = orderFields.getSymbolRule();
            }

            return rulesBackedOrderFields != null ? new OrderParamValueHolder(rulesBackedOrderFields) : (OrderParamValueHolder) getCurrentValue();
        } else {
            return (OrderParamValueHolder) getCurrentValue();
        }
    }

    public String getValueText(OrderParamValueHolder value) {
        OrderRule currentHolder = (OrderRule) value.getValue();
        // A null rule shows as empty text; the holder itself must not be null.
        return currentHolder != null ? currentHolder.getToken().getName() : "";
    }

    @Override
    public boolean isValidValue(Object value) {
        return isImpactHolder((OrderParamValueHolder) value);
    }

    public boolean isImpactHolder(OrderParamValueHolder valueHolder) {
        OrderRule currentHolder = valueHolder != null ? (OrderRule) valueHolder.getValue() : null;

        // False for a null holder or a holder without a rule.
        return currentHolder != null ? impactTokens.contains(currentHolder.getToken()) : false;
    }

    /**
     * Examples: a new order offers LIMIT, MARKET and STOP. An existing limit stock order offers
     * LIMIT and MARKET, and an existing market order offers only MARKET. An existing limit crypto
     * order offers only LIMIT. An existing order with no current type is treated as a new one.
     */
    public final boolean isSelectable(OrderRule range) {
        OrderParamValueHolder currentHolder = getCurrentHolder();
        SecType secType = getDataSource().getSecType();
        final boolean isSelectable;
        if(!hasOrderTemplate() || OrderParamValueHolder.isNullOrEmpty(currentHolder)) {
            isSelectable = impactTokens.contains(range.getToken());
        } else {
            OrderRule currentRule = (OrderRule) currentHolder.getValue();
            OrderTypeToken token = currentRule != null ? currentRule.getToken() : OrderTypeToken.EMPTY;

            if (StringUtils.equalsNullSafe(token, range.getToken())) {
                isSelectable = true;
            } else if(SecType.isCrypto(secType)) {
                isSelectable = false;
            } else {
                isSelectable = StringUtils.equalsNullSafe(aliasMap.get(token), range.getToken());
            }
        }

        return isSelectable;
    }

    public void setHolderValue(OrderParamValueHolder newHolderValue) {
        // Syncing first makes the shown holder the range's own instance, or the EMPTY fallback.
        OrderParamValueHolder synced = syncHolder(newHolderValue);

        // Calls the base showValue to store the value and update validity, without re-entering
        // this class's showValue.
        super.showValue(synced);

        OrderRule rule = synced != null ? (OrderRule) synced.getValue() : null;

        ImpactQuantityRow presenter = getPresenter();
        if (presenter != null) {
            presenter.setDisplayText(rule != null ? rule.getToken().getName() : "");
        }
    }

    public final OrderParamValueHolder syncHolder(OrderParamValueHolder holder) {
        return syncWithRange(holder, getData(), getDataSource().isWorkingOrder());
    }

    @Override
    public void onUpdate() {
        // Locks the field whenever the data source is not editable.
        setLocked(!getDataSource().isEditable());
    }

    @Override
    public void setOrderRules(OrderRulesResponse rules) {
        super.setOrderRules(rules);
        // Rebuilt after the rules are stored, so getAllowedItems filters with the new rules.
        setData(buildHolders());
    }

    @Override
    public void showValue(Object val) {
        // Every displayed value goes through syncHolder.
        setHolderValue((OrderParamValueHolder) val);
    }
}
