/*
 * Selects a time in force. Choices are ExchangeCapability items from the order rules' TIF list,
 * filtered by an OrderTypeTokenFilter and wrapped in OrderParamValueHolder. setOrderRules and
 * reloadTifs rebuild the list, while applyOrderState builds it only when it is empty. Incoming
 * values pass through resolveHolder, so an equal entry is replaced by the list's own holder.
 * Validity and the hint both test whether the selected TIF supports the order type token of the
 * data source's order rule.
 */
package activity.orders.editor;

import atws.app.R;
import atws.impact.orders.ImpactOrderEntryDataHolder;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderPriceUtil;
import atws.shared.activity.orders.OrderTypeTokenFilter;
import atws.shared.activity.orders.RegularTifItem;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import text.StringUtils;

import app.resources2.ResourceStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import orders.OrderKey;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.OrderFields;
import orders.TimeInForce;
import orders.ExchangeCapability;

import utils.ListUtils;
import utils.Logger2;

public class TimeInForceParam extends OrderEditorBase {
    public static List availableTifs = Arrays.asList(TimeInForce.ALL_VALUES);
    /**
     * Built from the data source and used by getAllowedItems to filter the rules' TIFs.
     */
    public final OrderTypeTokenFilter tifTracker;

    public TimeInForceParam(ImpactOrderEntryDataHolder dataSource, FieldViewsBuilder builder) {
        super(dataSource, builder);

        tifTracker = new OrderTypeTokenFilter(dataSource);
    }

    /**
     * Wraps each allowed capability in its own holder, in the order of getAllowedItems.
     */
    private List buildTifHolders() {
        final List values = new ArrayList<>();
        for (ExchangeCapability capability : (List<ExchangeCapability>) getAllowedItems()) {
            values.add(new OrderParamValueHolder(capability));
        }
        return values;
    }

    /**
     * A null holder is returned as is. If an equal holder is in the source list, that instance is
     * used. Otherwise the value is looked up in the rules' TIFs and the matching rules item is
     * wrapped. If neither matches, the original holder is kept.
     */
    private OrderParamValueHolder resolveHolder(OrderParamValueHolder holder,
                                                List source) {
        if (holder == null) {
            return holder;
        }

        OrderParamValueHolder result = holder;
        int foundIndex = -1;

        if (!Logger2.isEmpty(source)) {
            foundIndex = source.indexOf(holder);
        }

        if (foundIndex >= 0) {
            result = (OrderParamValueHolder) source.get(foundIndex);
        } else {
            List tifs = getOrderRules2().getTifs();
            int idx = -1;
            if (Logger2.isNotEmpty(tifs)) {
                idx = tifs.indexOf(holder.getValue());
            }

            if (idx >= 0) {
                result = new OrderParamValueHolder((ExchangeCapability) tifs.get(idx));
            }
        }
        return result;
    }

    @Override
    public OrderFieldViews createPresenter(FieldViewsBuilder builder) {
        return new PrivacyEditor(Oe2EditorType.TIF, this, builder);
    }

    @Override
    public List getAllowedItems() {
        final List allowedTifs = getOrderRules2().getTifs();
        return !Logger2.isEmpty(allowedTifs) ? ListUtils.filterList(allowedTifs, tifTracker) : Collections.emptyList();
    }

    @Override
    public String getHint() {
        final ExchangeCapability selectedTif = (ExchangeCapability) ((OrderParamValueHolder) getCurrentValue()).getValue();
        final TimeInForce tif = (selectedTif != null) ? selectedTif.getExchange() : null;
        final List orderTypes = (selectedTif != null) ? selectedTif.getOrderTypes() : null;
        OrderRule rule = getDataSource().getOrderRule();
        final OrderTypeToken orderType = (rule != null) ? rule.getToken() : null;
        if (tif != null && orderType != null && !RegularTifItem.isTifSupported(orderTypes, orderType)) {
            return ResourceStrings.format(R.string.TIF_IS_NOT_PERMITTED_FOR_ORDER_TYPE_ERROR,
                    tif.getDisplayName(),
                    tif.getCode(),
                    orderType.getName(),
                    orderType.getDisplayName());
        } else {
            return null;
        }
    }

    @Override
    public OrderKey getRulesType() {
        return BaseOrderEntryDataHolder.ALGO_OPTION;
    }

    @Override
    public String formatValue(Object val) {
        return getTifName((OrderParamValueHolder) val);
    }

    @Override
    public void setData(List data) {
        super.setData(data);
        Logger2.log("ImpactOrderParamTimeInForce.setData:" + data);
    }

    @Override
    public void applyOrderState(OrderFields orderState) {
        if (Logger2.isEmpty(getData())) {
            List tifHolders = buildTifHolders();
            if (!Logger2.isEmpty(tifHolders)) {
                setData(tifHolders);
            }
        }

        // A capability value is resolved against the list. Any other value is matched by its text,
        // with allowsCustomTif passed as findTifHolder's newOrder flag.
        Object val = orderState.getTotalValue();
        if (val instanceof ExchangeCapability) {
            setValue(resolveHolder(new OrderParamValueHolder((ExchangeCapability) val), getData()));
        } else {
            setValue(findTifHolder(StringUtils.valueOf(val), getData(), getDataSource().allowsCustomTif()));
        }
    }

    public void applyDefaultTif() {
        // RegularTifItem decides from the rules, the listed TIFs, new-order state and default
        // mode; a null answer leaves the current value untouched.
        ExchangeCapability forceSelectedTif = RegularTifItem.getForceSelectedTif(
                getOrderRules2(),
                getSelectedTifs(),
                getDataSource().isNewOrder(),
                getDataSource().getDefaultTifMode());
        if (forceSelectedTif != null) {
            setValue(new OrderParamValueHolder(forceSelectedTif));
        }
    }

    @Override
    public int getFocusRequesterId() {
        return R.id.hidden_focus_requester_tif;
    }

    public String getTifName(OrderParamValueHolder holder) {
        ExchangeCapability capability = (ExchangeCapability) holder.getValue();
        return capability.getExchange().getDisplayName();
    }

    /**
     * Unwraps the listed holders into their capabilities; returns an empty list when there is no
     * data.
     */
    public final List getSelectedTifs() {
        List selectedTifs = new ArrayList();
        List holders = getData();
        if (Logger2.isNotEmpty(holders)) {
            for (OrderParamValueHolder holder : (List<OrderParamValueHolder>) holders) {
                selectedTifs.add((ExchangeCapability) holder.getValue());
            }
        }

        return selectedTifs;
    }

    public final boolean isTifAllowedForOrder(ExchangeCapability value) {
        // A null capability or TimeInForce.NONE is never allowed. Otherwise support is checked
        // against the order rule's token, or null when there is no order rule.
        TimeInForce timeInForce = value != null ? value.getExchange() : null;
        if (timeInForce != null && !StringUtils.areEqual(timeInForce, TimeInForce.NONE)) {
            OrderRule rule = getDataSource().getOrderRule();
            return RegularTifItem.isTifSupported(value.getOrderTypes(), rule != null ? rule.getToken() : null);
        } else {
            return false;
        }
    }

    public boolean isTifValid(OrderParamValueHolder v) {
        return isTifAllowedForOrder(v != null ? (ExchangeCapability) v.getValue() : null);
    }

    public void updateDisplayedTif(OrderParamValueHolder value) {
        // Resolves the holder against the list before display. The presenter shows the SELECT text
        // for NONE, the TIF display name otherwise, and an empty string when no TIF is set.
        value = resolveHolder(value, getData());

        super.showValue(value);

        ExchangeCapability tif = value != null ? (ExchangeCapability) value.getValue() : null;

        ImpactQuantityRow resolvedView = getPresenter();
        if (resolvedView != null) {
            if (tif != null) {
                resolvedView.setDisplayText(StringUtils.areEqual(tif.getExchange(), TimeInForce.NONE) ?
                        ResourceStrings.getString(R.string.SELECT) : tif.getExchange().getDisplayName());
            } else {
                resolvedView.setDisplayText("");
            }
        }
    }

    public void reloadTifs() {
        // Rebuilds the choices from the current rules, then reruns validation on the selected
        // value.
        setData(buildTifHolders());
        updateValidity();
    }

    /**
     * Searches the list by name first, then the rules' TIFs if the first hit is a default item. If
     * the result is still default, the flag is set and the trimmed name is not empty, a custom
     * capability with that name and index -1 is created. For example, a name found in neither list
     * with the flag set yields a custom entry.
     */
    public final OrderParamValueHolder findTifHolder(String name, List data, boolean newOrder) {
        OrderParamValueHolder holder = OrderEntryUtils.findFirstParamHolder(data,
                name);
        if (ExchangeCapability.isDefault((ExchangeCapability) holder.getValue())) {
            holder = OrderEntryUtils.findParamHolderFromList(getOrderRules2().getTifs(),
                    name);
        }
        return ExchangeCapability.isDefault((ExchangeCapability) holder.getValue()) && newOrder &&
                StringUtils.isNotEmpty(StringUtils.notNull(name.trim())) ?
                new OrderParamValueHolder(new ExchangeCapability(name, -1, true)) : holder;
    }

    @Override
    public void onUpdate() {
        // Locks the field whenever the data source reports the TIF as not editable.
        setLocked(!getDataSource().isTifEditable());
    }

    @Override
    public boolean isValidValue(Object val) {
        final OrderParamValueHolder holder = (OrderParamValueHolder) val;
        return isTifValid(holder);
    }

    @Override
    public void setOrderRules(OrderRulesResponse orderRules) {
        // New rules can change the allowed TIFs, so the list is rebuilt right after the base
        // update.
        super.setOrderRules(orderRules);
        setData(buildTifHolders());
    }

    @Override
    public void showValue(Object val) {
        updateDisplayedTif((OrderParamValueHolder) val);
    }
}
