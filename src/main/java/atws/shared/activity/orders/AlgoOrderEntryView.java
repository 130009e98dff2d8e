/*
 * Drives the price field on the order entry screen for the market order type, where an "algo
 * market" choice in the holder's dropdown stands in for a typed price. The constructor installs a
 * HintHolder presenter. For crypto contracts it also binds an exchange label, which setRules fills
 * from the order rules. While algo market is selected, any price passes validation and the display
 * shows the algo market label. refreshAlgoState hides the edit box and shows the hint in that
 * case, and it runs after enabled-state changes and setAlgoValue so the visible widgets follow the
 * holder's dropdown mode.
 */
package atws.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import app.contracts.SecType;

import control.PriceValue;

import ids.AttrIds;
import ids.ColorIds;
import ids.StringIds;
import ids.ViewIds;

import java.util.ArrayList;

import orders.OrderFields;
import orders.OrderKey;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import app.resources2.ResourceStrings;

import text.StringUtils;

import app.tagging.FieldTags;

import utils.CommonUtils;

public class AlgoOrderEntryView extends BaseNumericParam {

    public final HintHolder hintHolder;
    public final TextView algoMarketLabel;
    /**
     * Resolved once when the class is initialised and shared by every instance; setHint pushes it
     * to the event listener.
     */
    public static final String HINT_TEXT = ResourceStrings.getString(StringIds.price_hint);

    public AlgoOrderEntryView(OrderEntryView2 orderEntryView, OrderFieldBase.ValueListener valueListener, OrderEntryDataHolder holder) {
        // Binds the standard price row view ids and passes no target group list.
        this(holder, orderEntryView, null, orderEntryView.findViewById(ViewIds.price_group), ViewIds.price_field, ViewIds.price_label, valueListener, ViewIds.price_x1x2x3, ViewIds.price_x1x2x3_label, ViewIds.price_system_importance, ViewIds.price_trigger_method);
    }

    public AlgoOrderEntryView(OrderEntryDataHolder holder, OrderEntryView2 parent, ArrayList targetGroup, View targetGroupView, int propViewId, int labelViewId, OrderFieldBase.ValueListener valueListener, int x1x2x3ViewId, int x1x2x3ViewLabelId, int systemImportanceViewId, int triggerMethodViewId) {
        super(holder, parent, targetGroup, targetGroupView, propViewId, labelViewId, valueListener, x1x2x3ViewId, x1x2x3ViewLabelId, systemImportanceViewId, triggerMethodViewId);
        getEditView().setHintTextColor(BaseUIUtil.resolveColor(parent.getActivity(), AttrIds.hint_text_color));
        setHint();
        // The cast assumes the presenter is the HintHolder built by createPresenter.
        hintHolder = (HintHolder) getPresenter();
        boolean isCrypto = SecType.isCrypto(SecType.fromCode(parent.getRecord().getSecTypeCode()));
        // The exchange label is only used for crypto contracts
        algoMarketLabel = isAlgoOrderType() && isCrypto ? (TextView) parent.findViewById(ViewIds.algo_exchange_label) : null;
    }

    public void setHint() {
        getEventListener().setHint(HINT_TEXT);
    }

    @Override
    public OrderFieldViews createPresenter(FieldViewsBuilder builder) {
        return new HintHolder(this, builder);
    }

    @Override
    public void setRules(OrderRulesResponse desiredOrderRulesResponse) {
        super.setRules(desiredOrderRulesResponse);
        // The label is null for non-crypto contracts and for other entry types, so only crypto
        // rows show an exchange.
        if (algoMarketLabel != null) {
            String exchange = desiredOrderRulesResponse.getExchange();
            // A null exchange becomes empty text, and the label is hidden whenever the exchange is
            // null or empty.
            algoMarketLabel.setText(StringUtils.notNull(exchange));
            BaseUIUtil.setVisibleOrGoneAll(StringUtils.isNotEmpty(exchange), algoMarketLabel);
        }
    }

    @Override
    public void applyValue(Object valueObject) {
        OrderFields fields = (OrderFields) valueObject;
        // The value comes from the preset name, not from a price field of the order.
        Object value = extractValue(fields);
        setValueFromObject(value);
        // A numeric string is parsed as a price; text that throws NumberFormatException, e.g.
        // "abc", is shown as entered instead.
        if (value instanceof String) {
            try {
                parsePrice((String) value);
            } catch (NumberFormatException e) {
                setDisplayText((String) value);
            }
        }
    }

    public Object extractValue(OrderFields fields) {
        return fields.getPresetName();
    }

    @Override
    public boolean isValidValue(Object value) {
        return isValidPrice((Double) value);
    }

    @Override
    public boolean isValidPrice(Double value) {
        // With algo market selected no typed price is used, so any value, including null, is
        // accepted without checking.
        return !isAlgoMarketSelected() ? super.isValidPrice(value) : true;
    }

    public boolean isAlgoMarketSelected() {
        if (!isAlgoOrderType()) {
            return false;
        } else {
            // Only the data holder's dropdown mode decides, so this needs a non-null holder.
            return getDataHolder().getDropDownMode().isAlgoMarket();
        }
    }

    public final boolean isAlgoOrderType() {
        return getOrderEntryType() == BaseOrderEntryDataHolder.MARKET_OPTION;
    }

    @Override
    public boolean isSnapshotMode() {
        return true;
    }

    @Override
    public boolean isAlgoTypeAvailable() {
        OrderEntryDataHolder holder = getDataHolder();
        if (holder == null) {
            return false;
        }
        if (!isAlgoOrderType()) {
            return false;
        }
        // New orders ask the order rules response for a MARKET token, and answer false when no
        // rules have arrived yet. Existing orders check the rule set for the order's type and
        // security type instead.
        if (holder.isNewOrder()) {
            OrderRulesResponse orderRulesResponse = getOrderRules2();
            return orderRulesResponse != null && orderRulesResponse.getOrderRules(true).findByToken(OrderTypeToken.MARKET) != null;
        } else {
            return OrderEntryDataHolder.getRuleSetFor(holder.getOrderTypeForRules(), SecType.fromCode(holder.getOrderEntryHost().getRecord().getSecTypeCode()))
                    .accept(new OrderRule(OrderTypeToken.MARKET.getCode()));
        }
    }

    @Override
    public int getFieldType() {
        return FieldTags.PRICE.getId();
    }

    @Override
    public OrderKey getOrderEntryType() {
        return BaseOrderEntryDataHolder.MARKET_OPTION;
    }

    @Override
    public int getFieldLayoutId() {
        return ViewIds.price_row;
    }

    @Override
    public String formatDisplay(Object value) {
        return formatDisplayPrice((Double) value);
    }

    @Override
    public void refreshFromHolder() {
        OrderEntryDataHolder holder = getDataHolder();
        setValueFromHolder(holder.getPrice());
    }

    @Override
    public String formatDisplayPrice(Double value) {
        // Shows the algo market label text in place of a formatted number.
        return !isAlgoMarketSelected() ? super.formatDisplayPrice(value) : ResourceStrings.getString(StringIds.algo_market_label);
    }

    @Override
    public Double getDefaultPrice() {
        Double bid = getDataHolder().getBidPrice();
        Double ask = getDataHolder().getAskPrice();
        // Only when both bid and ask are known does the side choose between them through
        // PriceValue.addOrSubtract; otherwise the base default is used.
        if (!CommonUtils.isNull(bid) && !CommonUtils.isNull(ask)) {
            return PriceValue.addOrSubtract(getDataHolder().side(), bid, ask);
        }
        return super.getDefaultPrice();
    }

    @Override
    public boolean isEmptyAllowed() {
        return getDataHolder().allowsEmptyPrice();
    }

    @Override
    public int getTextColor() {
        return ResourceStrings.getColor(ColorIds.price_text_color);
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);
        refreshAlgoState();
    }

    @Override
    public boolean isRuleAdjusted() {
        // True exactly when isEmptyAllowed is false, since both read the same holder flag.
        return !getDataHolder().allowsEmptyPrice();
    }

    @Override
    public void applyTypedText(String text) {
        // Typing the algo market label itself is ignored while algo market is selected
        if (isAlgoMarketSelected() && CommonUtils.areEqual(ResourceStrings.getString(StringIds.algo_market_label), text)) {
            return;
        }
        super.applyTypedText(text);
    }

    public final void refreshAlgoState() {
        getDataHolder();
        if (!isAlgoOrderType()) {
            return;
        }
        boolean isAlgoMarket = isAlgoMarketSelected();
        boolean enabled = isEnabledForEdit();

        // The edit box and the hint are exclusive. Enabled with algo market selected shows only
        // the hint, enabled without it shows only the edit box, and disabled hides both.
        BaseUIUtil.setVisibleOrGone(getEditView(), enabled && !isAlgoMarket);
        setEditEnabled(!isAlgoMarket && enabled);

        hintHolder.setHintVisible(enabled && isAlgoMarket);
    }

    @Override
    public void setValue2(Object value) {
        setAlgoValue((Double) value);
    }

    @Override
    public boolean canUseAlgoType() {
        OrderEntryDataHolder holder = getDataHolder();
        // All four must hold: not preview-only, MIDPRICE present in the holder's rule list, a
        // priceable order and a new order.
        return !holder.isPreviewOnly() &&
                holder.getRuleList().contains(new OrderRule(OrderTypeToken.MIDPRICE.getCode())) &&
                holder.isPriceable() &&
                holder.isNewOrder();
    }

    public void resetValue2() {
        // Redraws the display from the stored current value.
        updateDisplay(getCurrentValue());
    }

    public void setAlgoValue(Double value) {
        super.setValue2(value);
        // Runs after the value is stored so the edit and hint visibility match the new state.
        refreshAlgoState();
    }

    public class HintHolder extends BaseOrderEntryHolder.ViewHolder {

        public final TextView hintView;

        public HintHolder(BaseOrderEntryHolder holder, FieldViewsBuilder builder) {
            super(holder, builder);
            // The hint view may be absent from the row layout, so it and setHintVisible both guard
            // against null.
            hintView = (TextView) getRootView().findViewById(ViewIds.algo_market_hint);
            if (hintView != null) {
                hintView.setText(ResourceStrings.getString(StringIds.algo_market_label));
            }
        }

        public void setHintVisible(boolean visible) {
            if (hintView != null) {
                BaseUIUtil.setVisibleOrGone(hintView, visible);
            }
        }
    }
}
