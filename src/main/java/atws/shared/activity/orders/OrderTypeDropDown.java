/*
 * A drop-down of OrderRule order types. It maps incoming order fields to an item in its list by
 * token code and manages three synthetic adapter items: limitItem, added when strict rules meet an
 * invalid value; marketItem, kept after limitItem; and algoItem, the edit-preset row. Items are
 * sorted with orderTypeComparator. A selection change reaches the superclass and then the
 * onSelectionApplied hook, either always or only when the value really differs, depending on which
 * callback fired. The nested OrderTypeDropDownAdapter draws the special row types and stores the
 * drop-down mode, which updateDropDownItems writes and applyDefaultSelection reads. Subclasses
 * customise behaviour through hooks such as supportsModeSwitch, findOrderTypeFallback and
 * onSelectionApplied.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.FaqUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.resources2.ResourceStrings;
import orders.OrderFields;
import orders.OrderPresets;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import resources.DimenRes;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import text.StringUtils;
import utils.ListUtils;
import utils.Logger2;

public abstract class OrderTypeDropDown extends OrderDropDownParamItem {
    /**
     * These are built from token codes and are found and removed in the adapter by equality.
     * updateAlgoItem manages algoItem; updateDropDownItems manages limitItem and marketItem.
     */
    public static final OrderRule algoItem = new OrderRule(OrderTypeToken.EDIT_PRESET.getCode());
    public static final OrderRule limitItem = new OrderRule(OrderTypeToken.FAKE_BASIC_ALGO_SWITCH.getCode());
    public static final OrderRule marketItem = new OrderRule(OrderTypeToken.IBOT.getCode());
    /**
     * Resolved once, when the class is initialised, and reused by every adapter row.
     */
    public static final String editPresetText = ResourceStrings.getString(StringIds.editPreset);
    public static final String editPresetFormat = ResourceStrings.getString(StringIds.editPresetFormat);

    public ImageView infoIcon;
    public View infoButton;

    public OrderTypeDropDown(OrderPanelHost host, ArrayList list, View view, int rowId, int labelId, int valueId, OrderFieldBase.ValueListener listener) {
        super(host, list, view, rowId, labelId, valueId, listener);
    }

    public OrderTypeDropDown(OrderPanelHost host, ArrayList list, View view, OrderFieldBase.ValueListener listener) {
        super(host, list, view, ViewIds.orderTypeRow, ViewIds.orderTypeLabel, ViewIds.orderTypeValue, listener);
    }

    /**
     * Case-insensitive comparison of the rule's token code; s and its token must be non-null.
     */
    public static boolean matchesOrderTypeId(String orderTypeId, OrderRule s) {
        return StringUtils.equalsIgnoreCase(s.getToken().getCode(), orderTypeId);
    }

    /**
     * A null left operand sorts first, then a null right operand. Otherwise the token code
     * comparison decides, with the four flag comparisons breaking ties in order.
     */
    public static final Comparator<OrderRule> orderTypeComparator =  (o1, o2) -> {
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        int ret = o1.getToken().getCode().compareTo(o2.getToken().getCode());
        if (ret == 0) {
            // Booleans order false before true, so when two codes are equal, a rule without cash
            // quantity sorts ahead of one with it.
            ret = Boolean.compare(o1.usesCashQuantity(), o2.usesCashQuantity());
        }
        if (ret == 0) {
            ret = Boolean.compare(o1.isDiscretionary(), o2.isDiscretionary());
        }
        if (ret == 0) {
            ret = Boolean.compare(o1.isOutside(), o2.isOutside());
        }
        if (ret == 0) {
            ret = Boolean.compare(o1.isAdjustable(), o2.isAdjustable());
        }
        return ret;
    };

    /**
     * Returns the list's own instance that equals value, so that later identity and flag checks
     * see the stored item. For example, new OrderRule(code) becomes the entry already in the list.
     * A null value, an empty list or no match returns value unchanged.
     */
    public static OrderRule resolveInList(OrderRule value, List<? extends OrderRule> items) {
        int pos = -1;
        if (value != null && !Logger2.isEmpty(items)) {
            pos = items.indexOf(value);
        }
        if (pos >= 0) {
            value = items.get(pos);
        }
        return value;
    }

    public String getOrderTypeName(OrderRule type) {
        return type != null ? type.getToken().getName() : "";
    }

    /**
     * value must be OrderFields. A list match arrives as an OrderRule. A fallback may be an
     * OrderRule, a token (where an empty token selects nothing) or any other object parsed from
     * its string. When parsing finds nothing, the raw string is still shown: for example, a
     * fallback "XYZ" not in the list gives a null value with the label "XYZ".
     */
    @Override
    public void applyValue(Object value) {
        Object orderType = getOrderTypeInt((OrderFields) value);
        if (orderType instanceof OrderRule) {
            setValue(resolveSelectedItem((OrderRule) orderType));
        } else if (orderType instanceof OrderTypeToken) {
            OrderTypeToken orderType2 = (OrderTypeToken) orderType;
            setValue(resolveSelectedItem(!OrderTypeToken.isEmptyType(orderType2) ? new OrderRule(orderType2.getCode()) : null));
        } else {
            OrderRule orderRule = null;
            if (orderType != null && !StringUtils.isEmpty(orderType.toString())) {
                orderRule = parseValue(orderType.toString());
            }
            if (OrderRule.isNullOrDefault(orderRule)) {
                orderRule = null;
            }
            setValue(orderRule);
            if (orderRule == null) {
                getTextView().setText(orderType == null ? "" : orderType.toString());
            }
        }
    }

    @Override
    public OrderRule getCurrentValue() {
        OrderRule strategy = (OrderRule) super.getCurrentValue();
        return strategy == null ? (OrderRule) getValue() : strategy;
    }

    public boolean getOrderPreviewData() {
        // True only when the current rule's token type is an IB algo.
        OrderTypeToken otToken = getCurrentValue() != null ? getCurrentValue().getToken() : null;
        return otToken != null && otToken.getType().isIbAlgo();
    }

    public boolean isDefaultTypeSelected() {
        return getCurrentValue() != null && StringUtils.equal(getCurrentValue().getToken(), OrderTypeToken.STOP_LIKE_TYPES); 
    }

    /**
     * Filters out changes where old and new are equal under StringUtils.equal; onItemChanged goes
     * through here, while onSelectionChanged applies changes unconditionally.
     */
    public void notifySelectionChanged(OrderRule oldValue, OrderRule newValue) {
        if (!StringUtils.equal(oldValue, newValue)) {
            applySelectionChange(oldValue, newValue);
        }
    }

    public void applySelectionChange(OrderRule oldValue, OrderRule newValue) {
        // Calls the superclass handler directly, because this class's own onSelectionChanged
        // override delegates back here and calling it would recurse.
        super.onSelectionChanged(oldValue, newValue);
        onSelectionApplied(newValue);
    }

    /**
     * The strategy argument is ignored; the info button and the click handler both just reset the
     * control.
     */
    public void refreshOnSelect(OrderRule strategy) {
        onReset();
    }

    public void onSelectionApplied(OrderRule newValue) {
    }

    /**
     * Subclasses returning true let applyDefaultSelection preselect marketItem in basic mode.
     */
    public boolean supportsModeSwitch() {
        return false;
    }

    /**
     * For strict rules with an invalid value, limitItem is inserted ahead of marketItem by
     * removing marketItem and adding it back: [A, market] becomes [A, limit, market], and [A]
     * becomes [A, limit]. The mode is stored only in that branch. Otherwise limitItem is removed,
     * which does nothing when it is absent. The cast assumes the adapter came from createAdapter.
     */
    public final void updateDropDownItems(OrderRulesResponse rules, BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
        ArrayAdapter<OrderRule> adapter = getAdapter();
        if (rules != null && !isValid() && rules.isStrict()) {
            if (adapter.getPosition(limitItem) < 0) {
                boolean wasDefined = false;
                int idx = adapter.getPosition(marketItem);
                if (idx >= 0) {
                    wasDefined = true;
                    adapter.remove(marketItem);
                }
                adapter.add(limitItem);
                if (wasDefined) {
                    adapter.add(marketItem);
                }
            }
            OrderTypeDropDownAdapter.setDropDownMode((OrderTypeDropDownAdapter) adapter, mode);
        } else {
            adapter.remove(limitItem);
        }
    }

    @Override
    public String formatValue(Object value) {
        return getOrderTypeName((OrderRule) value);
    }

    /**
     * Basic mode with mode switching supported preselects marketItem as a pending value; every
     * other case clears any pending value.
     */
    public void applyDefaultSelection() {
        if (supportsModeSwitch() && OrderTypeDropDownAdapter.getDropDownMode((OrderTypeDropDownAdapter) getAdapter()).basic()) {
            setPendingValue(marketItem);
        } else {
            resetPendingValue();
        }
    }

    public void updateOrderTypes(OrderRulesResponse orderRulesResponse, BaseOrderEntryDataHolder.OrderTypeDropDownMode lastMode, boolean minimumOrderRealized) {
        // The items are rebuilt first, then algoItem is appended after them, and only then is the
        // state applied to the view.
        updateDropDownItems(orderRulesResponse, lastMode);
        updateAlgoItem(minimumOrderRealized);
        applyState();
    }

    /**
     * @return the equal item from the current values, or the given value if there is none
     */
    public final OrderRule resolveSelectedItem(OrderRule value) {
        return resolveInList(value, getValues());
    }

    public void setInfoIconVisible(boolean visible) {
        BaseUIUtil.setVisibleOrGone(infoIcon, visible);
    }

    @Override
    public int getFocusViewId() {
        return ViewIds.contentContainer;
    }

    public void setInfoButtonVisible(boolean visible) {
        BaseUIUtil.setVisibleOrGone(infoButton, visible);
    }

    public final void updateAlgoItem(boolean minimumOrderRealized) {
        // The edit-preset row appears only when the rules carry preset data with invalid fields
        // and isPns set, and the minimum order has not been realized.
        OrderRulesResponse rules = getOrderRules2();
        OrderPresets priceIncrementRules = rules != null ? rules.getPriceIncrementRules() : null;
        boolean showEditPreset = priceIncrementRules != null && !minimumOrderRealized && !priceIncrementRules.getInvalidFields().isEmpty() && priceIncrementRules.isPns();
        ArrayAdapter<OrderRule> adapter = getAdapter();
        // Removing first keeps at most one algoItem and always places it last; the popup is then
        // reset so it shows the changed list.
        adapter.remove(algoItem);
        if (showEditPreset) {
            getAdapter().add(algoItem);
        }
        resetDropDownPopup();
    }

    /**
     * Only true installs a handler; false leaves any earlier handler in place.
     */
    public void setItemClickable(boolean isClickable) {
        if (isClickable) {
            getEventListener().setClickHandler(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderTypeDropDown.this.refreshOnSelect(getCurrentValue());
                }
            });
        }
    }

    @Override
    public void onAttached() {
        // The info views are looked up after the superclass attaches the container, and either one
        // may be missing from the layout.
        super.onAttached();
        infoButton = getContainer().findViewById(ViewIds.infoButton);
        if (infoButton != null) {
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshOnSelect(getCurrentValue());
                }
            });
        }
        infoIcon = (ImageView) getContainer().findViewById(ViewIds.infoIcon);
    }

    @Override
    public AbstractDropDownController.DropDownAdapter createAdapter(Activity activity, List values, AbstractDropDownController controller) {
        return new OrderTypeDropDownAdapter(activity, LayoutIds.orderTypeDropDownItem, values, controller);
    }

    @Override
    public void setEnabledState(boolean enabled) {
        // An IB algo type with a valid value keeps the control enabled even when disabling is
        // requested.
        super.setEnabledState(enabled || (isValid() && getOrderPreviewData()));
    }

    @Override
    public String getPresetName() {
        // Returns an empty name when there are no rules or no preset data.
        OrderPresets priceIncrementRules = getOrderRules2() != null ? getOrderRules2().getPriceIncrementRules() : null;
        return priceIncrementRules != null ? priceIncrementRules.getPn() : "";
    }

    @Override
    public void onItemChanged(Object oldValue, Object newValue) {
        notifySelectionChanged((OrderRule) oldValue, (OrderRule) newValue);
    }

    @Override
    public void onSelectionChanged(Object oldValue, Object newValue) {
        applySelectionChange((OrderRule) oldValue, (OrderRule) newValue);
    }

    @Override
    public Comparator<OrderRule> getComparator() {
        return orderTypeComparator;
    }

    @Override
    public boolean allowsClearSelection() {
        return false;
    }

    @Override
    public void updateValues(List values) {
        OrderRule oldValue = getCurrentValue();
        if (oldValue != null && !oldValue.getToken().isVisible() && values != null && !values.contains(oldValue)) {
            values.add(oldValue);
        }
        super.updateValues(values);
    }

    /**
     * Tokens are compared by identity, so rules that differ only in their flags still count as
     * contained; its must be non-null.
     */
    public boolean containsOrderType(OrderRule its) {
        for (OrderRule item : (List<OrderRule>) getValues()) {
            if (item.getToken() == its.getToken()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default finds nothing; subclasses return a rule, a token or any object whose string
     * names the type.
     */
    public Object findOrderTypeFallback(OrderFields orderFields) {
        return null;
    }

    /**
     * The order fields' symbol serves as the type id, and the first case-insensitive code match
     * wins. A miss logs a warning and uses the fallback; an empty id goes to the fallback without
     * a warning.
     */
    public final Object getOrderTypeInt(OrderFields orderFields) {
        Object result = null;
        String fv = orderFields.getSymbol();
        if (!StringUtils.isEmpty(fv)) {
            List<OrderRule> itss = ListUtils.filterList(getValues(), given -> matchesOrderTypeId(fv, (OrderRule) given));
            if (!Logger2.isEmpty(itss)) {
                result = itss.get(0);
            } else {
                Logger2.warn("OrderTypeDropDown.getOrderTypeFromAbstractDataInt failed to find Strategy with ID=" + fv);
                result = findOrderTypeFallback(orderFields);
            }
        } else {
            result = findOrderTypeFallback(orderFields);
        }
        return result;
    }

    @Override
    public boolean containsValue(Object val) {
        return containsOrderType((OrderRule) val);
    }

    @Override
    public OrderRule findValueByText(String text) {
        return new OrderRule(text);
    }

    @Override
    public OrderRule parseValue(String text) {
        for (OrderRule it : (List<OrderRule>) getValues()) {
            OrderTypeToken value = it.getToken();
            if (StringUtils.equalsIgnoreCase(value.getCode(), text) || StringUtils.equalsIgnoreCase(value.getName(), text)) {
                return it;
            }
        }
        return new OrderRule(OrderTypeToken.EMPTY.getCode());
    }

    public static class OrderTypeDropDownAdapter extends AbstractDropDownController.DropDownAdapter {
        /**
         * ibAlgoWidth is 0 until getView has laid out a mode row; after that measureRow reuses it.
         */
        public int ibAlgoWidth;
        public BaseOrderEntryDataHolder.OrderTypeDropDownMode dropDownMode = BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode;

        public OrderTypeDropDownAdapter(Context context, int resource, List objects, AbstractDropDownController dropDown) {
            super(context, resource, objects, dropDown);
        }

        public static BaseOrderEntryDataHolder.OrderTypeDropDownMode getDropDownMode(OrderTypeDropDownAdapter orderTypeDropDownAdapter) { return orderTypeDropDownAdapter.dropDownMode; }

        public static void setDropDownMode(OrderTypeDropDownAdapter orderTypeDropDownAdapter, BaseOrderEntryDataHolder.OrderTypeDropDownMode dropDownMode) { orderTypeDropDownAdapter.dropDownMode = dropDownMode; }

        @Override
        public String getItemText(int pos) {
            int type = getItemViewType(pos);
            if (type == DropDownRowType.EDIT_PRESET.id()) {
                String displayText = getHost().getDisplayText();
                return StringUtils.isNotEmpty(displayText) ? String.format(editPresetFormat, displayText) : editPresetText;
            } else if (type == DropDownRowType.IBOT_KEY.id()) {
                return ResourceStrings.getString(StringIds.ibotKeyDescription).split("\n")[0];
            } else if (type == DropDownRowType.ORDER_TYPE_IBALGO.id()) {
                return ResourceStrings.getString(StringIds.ibAlgoRowPrefix) + " " + ResourceStrings.getString(StringIds.ibAlgoRowSuffix);
            }
            return super.getItemText(pos);
        }

        @Override
        public float measureRow(TextPaint paint, int position) {
            // For the mode row, the width from getView wins once known; before that it is the text
            // width plus the padding on both sides.
            float w = super.measureRow(paint, position);
            if (getItemViewType(position) == DropDownRowType.ORDER_TYPE_IBALGO.id()) {
                if (ibAlgoWidth != 0) {
                    w = ibAlgoWidth;
                } else {
                    w += 2 * ResourceStrings.getDimension(DimenRes.ibAlgoRowPadding);
                }
            }
            return w;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            int type = getItemViewType(pos);
            View view;
            if (type == DropDownRowType.IBOT_KEY.id()) {
                if (convertView == null) {
                    view = getInflater().inflate(LayoutIds.ibotKeyRow, parent, false);
                } else {
                    view = convertView;
                }
                View ibotKey = view.findViewById(ViewIds.ibotKeyButton);
                ibotKey.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getHost().dismissDropDown();
                    }
                });
                return view;
            } else if (type == DropDownRowType.EDIT_PRESET.id()) {
                if (convertView == null) {
                    view = getInflater().inflate(LayoutIds.editPresetRow, parent, false);
                } else {
                    view = convertView;
                }
                TextView editPresetText = (TextView) view.findViewById(ViewIds.editPresetText);
                editPresetText.setText(getItemText(pos));
                editPresetText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getHost().refreshState();
                    }
                });
                return view;
            } else if (type == DropDownRowType.MIDPRICE.id()) {
                if (convertView == null) {
                    view = getInflater().inflate(LayoutIds.midpriceRow, parent, false);
                    // Padding is set only when the row is inflated, because a recycled view keeps
                    // what was set before.
                    int yPadding = ResourceStrings.getDimensionPixelSize(DimenRes.midpriceVerticalPadding);
                    view.findViewById(ViewIds.midpriceContent).setPadding(0, yPadding, 0, yPadding);
                    view.setPaddingRelative(ResourceStrings.getDimensionPixelSize(DimenRes.midpriceStartPadding), 0, 0, 0);
                } else {
                    view = convertView;
                }
                styleRow(pos, view, true);
                return view;
            } else if (type == DropDownRowType.ORDER_TYPE_IBALGO.id()) {
                if (convertView == null) {
                    view = getInflater().inflate(LayoutIds.ibAlgoModeRow, parent, false);
                } else {
                    view = convertView;
                }
                final RadioButton basicMode = (RadioButton) view.findViewById(ViewIds.basicModeButton);
                basicMode.setChecked(dropDownMode.basic());
                basicMode.setOnClickListener((View v) -> selectBasicMode(v));
                final RadioButton ibAlgoMode = (RadioButton) view.findViewById(ViewIds.ibAlgoModeButton);
                ibAlgoMode.setChecked(dropDownMode.ibAlgo());
                ibAlgoMode.setOnClickListener((View v) -> selectIbAlgoMode(v));
                FaqUtils.setClickListenerIf(view.findViewById(ViewIds.infoButton), FaqUtils.clientAmFilter, (View v) -> onInfoClick(v));
                LinearLayout ibAlgoGroup = (LinearLayout) view.findViewById(ViewIds.ibAlgoModeGroup);
                if (ibAlgoGroup != null) {
                    // The width is twice the wider label plus the horizontal padding of both
                    // buttons plus six spacings. For example, a 80 px label, 8 px per padding side
                    // and 4 px spacing give 160 + 32 + 24 = 216. Compound assignment truncates the
                    // float sum back to int.
                    float txtWidth = Math.max(ibAlgoMode.getPaint().measureText(ibAlgoMode.getText().toString())
                            , basicMode.getPaint().measureText(basicMode.getText().toString()));
                    txtWidth *= 2;
                    int OrderTypeAreaWidth = (int) (txtWidth
                            + ibAlgoMode.getPaddingLeft() + ibAlgoMode.getPaddingRight()
                            + basicMode.getPaddingLeft() + basicMode.getPaddingRight());
                    OrderTypeAreaWidth += 3 * 2 * ResourceStrings.getDimension(DimenRes.ibAlgoModeSpacing);
                    ibAlgoWidth = OrderTypeAreaWidth;
                    ibAlgoGroup.setLayoutParams(new LinearLayout.LayoutParams(ibAlgoWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                return view;
            }
            return super.getView(pos, convertView, parent);
        }

        public final void selectBasicMode(View view) {
            // Both handlers pass the chosen mode to the host rather than writing dropDownMode
            // here; IB algo mode is sent as IbAlgoModeLimit.
            getHost().setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode);
        }

        public final void selectIbAlgoMode(View view) {
            getHost().setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode.IbAlgoModeLimit);
        }

        public final void onInfoClick(View v) {
            getHost().rememberOrderTypeHint();
        }
    }
}
