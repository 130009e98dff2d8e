/*
 * Shows order types as tabs, limited to LIMIT and MARKET rules and optionally narrowed by a
 * caller-set predicate. tabTypes mirrors the tabs one-to-one, so a tab position indexes straight
 * into it. selectType keeps the stored value and the selected tab in step, falling back to the
 * LIMIT default when a rule is not listed. User tab selections reset the holder's pending state
 * and are reported through getRows().onChange, while applyValue disables the tab listener so its
 * selections are not reported. The control is locked whenever the holder is preview-only.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.table.ObjectFilter;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.resources2.ResourceStrings;

import orders.OrderRule;
import orders.OrderTypeToken;
import atws.shared.activity.orders.OrderParamValueHolder;

import resources.DimenRes;
import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import utils.ListPredicate;
import utils.ListUtils;
import utils.Logger2;

public class OrderTypeTabSelector extends ViewAttachController {

    /**
     * Fallback chosen by selectType when the requested rule is not among the tabs.
     */
    public static final OrderRule DEFAULT_TYPE = new OrderRule(OrderTypeToken.LIMIT.getCode());
    public final OrderEntryDataHolder holder;
    /**
     * Rules in tab order; index i holds the rule for tab i.
     */
    public final List tabTypes = new ArrayList();
    public final TabLayout tabLayout;
    public final TabSelectionListener tabListener = new TabSelectionListener();
    /**
     * Optional extra predicate applied after tokenFilter in updateTabs.
     */
    public ListPredicate filter;
    public final ObjectFilter tokenFilter = new ObjectFilter() {

        @Override
        public boolean accept(Object item) {
            return matchesTab((OrderRule) item);
        }

        // Null items and any token other than LIMIT or MARKET are rejected.
        public boolean matchesTab(OrderRule item) {
            OrderTypeToken token = item == null ? null : item.getToken();
            return StringUtils.equal(token, OrderTypeToken.LIMIT) || StringUtils.equal(token, OrderTypeToken.MARKET);
        }
    };

    public OrderTypeTabSelector(OrderEntryDataHolder holder, View view, Activity activity, OrderFieldBase.ValueListener mainController) {
        super(view, activity, mainController, ViewIds.TAB_LAYOUT, ViewIds.TAB_LABEL);
        this.holder = holder;
        tabLayout = (TabLayout) getPrimaryView();
        tabLayout.addOnTabSelectedListener(tabListener);
    }

    public static OrderEntryDataHolder getHolder(OrderTypeTabSelector selector) {
        return selector.holder;
    }

    public static List getTabTypes(OrderTypeTabSelector selector) {
        return selector.tabTypes;
    }

    @Override
    public void applyValue(Object param) {
        // Disables the tab listener so selecting a tab here neither resets pending state nor
        // reports a change; it is enabled again at the end.
        tabListener.disable();
        Object value = ((OrderParamValueHolder) param).getValue();
        if (value instanceof OrderRule) {
            // Rules are resolved against the current tab list with OrderTypeDropDown.resolveInList
            // before selection.
            OrderRule type = OrderTypeDropDown.resolveInList((OrderRule) value, tabTypes);
            selectType(type);
        } else if ((value instanceof OrderTypeToken)) {
            OrderTypeToken token = (OrderTypeToken) value;
            // An empty token becomes a null rule before resolving.
            OrderRule newType = OrderTypeToken.isEmptyType(token) ? null : new OrderRule(token.getCode());
            selectType(OrderTypeDropDown.resolveInList(newType, tabTypes));
        } else {
            // Other values are parsed from their text, and null or default rules become null;
            // selectType then falls back to DEFAULT_TYPE when that is listed, and the raw text is
            // shown in the text view.
            OrderRule type = value == null || StringUtils.isEmpty(value.toString()) ? null : parseValue(value.toString());
            type = OrderRule.isNullOrDefault(type) ? null : type;
            selectType(type);
            if (type == null) {
                getTextView().setText(value == null ? "" : value.toString());
            }
        }
        tabListener.enable();
    }

    public void setFilter(ListPredicate orderTypesFilter) {
        filter = orderTypesFilter;
    }

    @Override
    public OrderRule parseValue(String valueStr) {
        // Matches a tab rule by token code or name, ignoring case, so either the code or the name
        // of LIMIT returns the LIMIT tab rule.
        for (int k = 0; k < tabTypes.size(); k++) {
            OrderRule or = (OrderRule) tabTypes.get(k);
            OrderTypeToken token = or.getToken();
            if (StringUtils.equalsIgnoreCase(token.getCode(), valueStr) || StringUtils.equalsIgnoreCase(token.getName(), valueStr)) {
                return or;
            }
        }

        // Returns an EMPTY-token rule, never null, when nothing matches.
        return new OrderRule(OrderTypeToken.EMPTY.getCode());
    }

    public String getTypeText(OrderRule type) {
        return type != null ? type.getToken().getName() : "";
    }

    @Override
    public OrderRule getCurrentValue() {
        return (OrderRule) getValue();
    }

    /**
     * Rebuilds the tabs from the given rules, or from the current ones when null.
     */
    public void updateTabs(List rules) {

        // With null rules the current tabs are filtered again, which lets a newly set filter take
        // effect.
        final List list = rules == null ? tabTypes : rules;
        List filtered = BaseUIUtil.filterList(list, tokenFilter);
        if (filter != null) {
            filtered = BaseUIUtil.filterListByPredicate(filtered, filter);
        }

        // An empty result clears the tabs, unless there were none already, in which case nothing
        // changes.
        if (Logger2.isEmpty(filtered)) {
            if (Logger2.isEmpty(tabTypes)) {
                return;
            }
            tabTypes.clear();
        } else if (ListUtils.listsEqual(tabTypes, filtered, OrderTypeDropDown.orderTypeComparator)) {
            return;
        } else {
            tabTypes.clear();
            tabTypes.addAll(filtered);
        }
        tabLayout.removeAllTabs();
        for (int i = 0; i < tabTypes.size(); i++) {
            OrderRule rule = (OrderRule) tabTypes.get(i);
            // Each label is the token name, a space and the TAB_SUFFIX string.
            String label = rule != null ? rule.getToken().getName() : null;

            TabLayout.Tab newTab = tabLayout.newTab();
            newTab.setText(label + " " + ResourceStrings.getString(StringIds.TAB_SUFFIX));
            // Added unselected, so building the tabs selects none of them.
            tabLayout.addTab(newTab, false);
        }

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Reaches the tab views through the layout's first child and gives each a 50-pixel
            // right margin.
            View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            p.setMargins(0, 0, 50, 0);
            tab.requestLayout();
        }
    }

    /**
     * If neither the requested rule nor DEFAULT_TYPE is in tabTypes, the value and selected tab
     * stay as they were and only the enabled state is refreshed.
     */
    public void selectType(OrderRule orderTypeCode) {
        int index = tabTypes.indexOf(orderTypeCode);

        if (index < 0) {
            Logger2.logError(String.format("SimplifiedOrderType.setValue: failed to select %s, using %s", orderTypeCode, DEFAULT_TYPE));
            index = tabTypes.indexOf(DEFAULT_TYPE);
        }

        if (index >= 0) {
            // super.setValue is used because this class's setValue calls selectType, which would
            // recurse.
            super.setValue((OrderRule) tabTypes.get(index));
            // With the listener enabled this can trigger onTabSelected, which calls selectType for
            // the same rule; selecting the already selected tab then goes to onTabReselected,
            // which does nothing.
            tabLayout.getTabAt(index).select();
        }
        setEnabledState(isEditable() || Logger2.isEmpty(tabTypes) || tabTypes.size() == 1);
    }

    @Override
    public String formatValue(Object value) {
        return getTypeText((OrderRule) value);
    }

    @Override
    public void setEnabledState(boolean enabled) {
        // Also set when there is no choice between tabs
        enabled |= Logger2.isEmpty(tabTypes) || tabTypes.size() == 1;
        super.setEnabledState(enabled);
    }

    @Override
    public void onUpdate() {
        // Locks the control whenever the holder is preview-only.
        setLocked(holder.isPreviewOnly());
    }

    @Override
    public void setValue(Object o) {
        selectType(((OrderRule) o));
    }

    @Override
    public int getDefaultColor() {
        return ResourceStrings.getDimen(DimenRes.TAB_HEIGHT);
    }

    public class TabSelectionListener implements TabLayout.OnTabSelectedListener {

        /**
         * False while applyValue runs, making onTabSelected a no-op.
         */
        public boolean enabled = true;

        public void enable() {
            enabled = true;
        }

        public void disable() {
            enabled = false;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (!enabled) {
                return;
            }
            // Pending state is reset before the new type is applied.
            getHolder(OrderTypeTabSelector.this).resetPending();
            int position = tab.getPosition();
            // Positions past the end of tabTypes give null, which is logged rather than applied.
            OrderRule orderRule = position < getTabTypes(OrderTypeTabSelector.this).size() ? (OrderRule) getTabTypes(OrderTypeTabSelector.this).get(position) : null;
            if (!OrderRule.isNullOrDefault(orderRule)) {
                selectType(orderRule);
                getRows().onChange(OrderTypeTabSelector.this, orderRule);
            } else {
                Logger2.logWarning(String.format("SimplifiedOrderType.onTabReselected: wrong position=%s, data=%s", position, getTabTypes(OrderTypeTabSelector.this)));
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // No implementation
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // No implementation
        }
    }

}
