/*
 * Order-entry drop-down for the regular time in force, whose items are ExchangeCapability values
 * filtered by the current order type. A TIF is selectable when its order-type list is empty or
 * contains the holder's order type, or when it is a non-default value on an existing order.
 * Otherwise getHint reports it as unsupported. For a new market order, refreshForceSelectedTif can
 * replace the selection with the market TIF named in the order rules, looked up first in the item
 * list and then in the rules' own TIF list.
 */
package atws.shared.activity.orders;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.resources2.ResourceStrings;
import orders.ExchangeCapability;
import orders.OrderFields;
import orders.OrderKey;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimeInForce;

import resources.StringIds;

import text.StringUtils;

import utils.Logger2;

public class RegularTifItem extends OrderEntryBase<ExchangeCapability> {

    public RegularTifItem(OrderEntryDataHolder holder, OrderPanelHost panelView, ArrayList<ExchangeCapability> tifs, View panel, ValueListener valueListener) {
        super(holder, panelView, tifs, panel, valueListener, "OE regular TIF");
        addFilter(new OrderTypeTokenFilter(holder));
    }

    /**
     * @param orderTypes - may be null
     */
    public static boolean isTifSupported(List<OrderTypeToken> orderTypes, OrderTypeToken orderTypeToken) {
        // A missing or empty list counts as supporting every type; a list holding only LMT rejects
        // MKT.
        return Logger2.isEmpty(orderTypes) || orderTypes.contains(orderTypeToken);
    }

    /**
     * Returns the TIF to force-select for a new market order when the order rules define a market TIF.
     *
     * @return venueParameter.
     */
    public static ExchangeCapability getForceSelectedTif(OrderRulesResponse rulesResponseFromServer, List<ExchangeCapability> tivList, boolean isNewOrder, OrderTypeToken orderTypeToken) {
        // Only new market orders get a forced TIF; every other case returns null.
        if (isNewOrder && OrderTypeToken.MKT == orderTypeToken) {
            OrderPresets orderPresets = (rulesResponseFromServer != null ? rulesResponseFromServer.getPriceIncrementRules() : null);
            String marketTif = orderPresets != null ? orderPresets.getMarketTif() : null;
            if (StringUtils.isNotEmpty(marketTif)) {
                Logger2.debug("MainOrderTif.getForceSelectedTif:" + marketTif);
                ExchangeCapability venueParameter = (ExchangeCapability) OrderEntryUtils.findParamHolderFromList(tivList, marketTif).getValue();
                // If the item list yields only the default entry, the rules' full TIF list is
                // searched as well, and the result may still be the default.
                if (ExchangeCapability.isDefault(venueParameter)) {
                    List<ExchangeCapability> tifList = rulesResponseFromServer != null ? rulesResponseFromServer.getTifs() : null;
                    venueParameter = (ExchangeCapability) OrderEntryUtils.findParamHolderFromList(tifList, marketTif).getValue();
                }
                return venueParameter;
            }
        }
        return null;
    }

    @Override
    public boolean isHidden() {
        return super.isHidden() || isForcedHidden();
    }

    @Override
    public boolean isInactive() {
        return getDataHolder().isInactiveOrder();
    }

    @Override
    public String getHint() {
        // A hint from the parent takes priority. Otherwise a TIF that does not support the order
        // type yields a message naming both, and null means there is no hint.
        String res = super.getHint();
        if (StringUtils.isNotEmpty(res)) {
            return res;
        }

        ExchangeCapability value = getCurrentValue();
        TimeInForce tif = value != null ? value.getExchange() : null;
        List<OrderTypeToken> orderTypes = value != null ? value.getOrderTypes() : null;
        OrderTypeToken orderTypeToken = getDataHolder().getOrderTypeToken();
        if (tif != null && !isTifSupported(orderTypes, orderTypeToken)) {
            return ResourceStrings.getFormatted(StringIds.tif_not_supported_for_order_type, tif.getDisplayName(), tif.getCode(), orderTypeToken.getName(), orderTypeToken.getDisplayName());
        }
        return null;
    }

    @Override
    public boolean isRoutingApplicable() {
        return getDataHolder().supportsRouting(getDataHolder().getOrderData(), getCurrentValue());
    }

    @Override
    public OrderKey getOrderKey() {
        return BaseOrderEntryDataHolder.ALGO_OPTION;
    }

    @Override
    public boolean isOrderFlagApplicable() {
        return getDataHolder().supportsOrderFlag(getDataHolder().getOrderData(), getCurrentValue());
    }

    @Override
    public boolean isValueShown() {
        // The value stays visible while not editable unless the holder's stage is 1.
        return isEditable() || getDataHolder().getStage() != 1;
    }

    @Override
    public boolean isEditorShown() {
        return isEditable();
    }

    @Override
    public Object getRouting(OrderFields orderFields) {
        return orderFields.getRouting();
    }

    @Override
    public Object getOrderFlag(OrderFields orderFields) {
        return orderFields.getOrderFlag();
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // Locked when the side is invalid, unless the item is in preview-only mode with a valid
        // value.
        setLocked(!getDataHolder().isSideValid() && (!getDataHolder().isPreviewOnly() || !isValueValid()));
    }

    /**
     * A TIF is selectable if it supports the current order type, or if it is a non-default value of an existing order.
     */
    @Override
    public boolean isSelectable2(ExchangeCapability value) {
        if (!super.isSelectable2(value)) {
            return false;
        }

        List<OrderTypeToken> orderTypes = value != null ? value.getOrderTypes() : null;
        // On an existing order, a non-default TIF whose list lacks the current type stays
        // selectable; on a new order it does not.
        return super.isSelectable2(value) && isTifSupported(orderTypes, getDataHolder().getOrderTypeToken())
                || !ExchangeCapability.isDefault(value) && !getDataHolder().isNewOrder();
    }

    @Override
    public boolean isValidValue(Object value) {
        return isSelectable2((ExchangeCapability) value);
    }

    @Override
    public boolean isSnapshotMode() {
        return false;
    }

    /**
     * Selects the forced TIF for a new order, keeping the current visibility.
     */
    public void refreshForceSelectedTif() {
        // Existing orders keep their TIF untouched.
        if (!getDataHolder().isNewOrder()) {
            return;
        }
        ExchangeCapability tif = getForceSelectedTif(getOrderRules2(), getItems(), getDataHolder().isNewOrder(), getDataHolder().getOrderTypeToken());
        if (tif != null) {
            ExchangeCapability prevValue = getCurrentValue();

            setValue(tif);
            refreshDisplay();
            // Visibility read after refreshDisplay is put back once the listeners have run,
            // undoing any change they make to it.
            boolean isVisible = isVisible();
            fireValueChanged(prevValue, getCurrentValue());
            setVisible(isVisible);
        }
    }

    @Override
    public void onValueChanged(Object oldValue, Object newValue) {
        updateOrderIfChanged((ExchangeCapability) oldValue, (ExchangeCapability) newValue);
    }

    public void updateOrderIfChanged(ExchangeCapability oldValue, ExchangeCapability newValue) {
        // Equal values fire nothing, so listeners only hear real changes.
        if (!StringUtils.equalsObjects(oldValue, newValue)) {
            fireValueChanged(oldValue, newValue);
        }
    }
}
