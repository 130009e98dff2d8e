/*
 * Builds and maintains the panel of algo parameter rows on the order entry screen, and moves
 * parameter values between those rows and a key/value parameter string. For an editable order,
 * inflateParams creates one control per parameter of the selected algo (switch, numeric, string or
 * time) and keeps each in both paramControls and visibleControls. setAlgoParameters or resetParams
 * then fill those controls, applyConditionsForToken locks or presets them for the current order
 * type, and buildParamString reads them back. For an order whose parameters come as a ready map,
 * applyParams instead shows read-only label rows kept in labelRows. The panel is inflated lazily
 * from a view stub by ensureInflated, which inflateParams and applyParams call before touching it.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import atws.shared.ui.component.PriceWheel;
import atws.shared.util.BaseUIUtil;

import com.connection.fix.FixUtils;

import control.PriceRule;
import control.PriceValue;
import control.Record;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import orders.OrderFields;
import orders.AlgoConfigResponse;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import app.tagging.ContractParser;

import text.StringUtils;

import utils.Logger2;
import utils.NumberUtils;

import app.dalvarel.LimitEditorDialog;

/**
 * Processing algo rows in the order.
 */
public class AlgoAttributes {

    public final LayoutInflater m_inflater;
    public ViewGroup m_rowContainer;
    public final OrderEntryView2 m_host;
    public final OrderEntryDataHolder m_dataHolder;
    public final OrderFieldBase.ValueListener m_listener;
    /**
     * Maps each displayed label to its read-only AlgoParamRow, so updateRows can change values in
     * place when the set of labels is unchanged.
     */
    public Map labelRows = new HashMap();
    /**
     * Every editable control built for the current algo; setAlgoParameters, resetParams,
     * buildParamString and applyConditionsForToken all iterate this list.
     */
    public final List<AlgoParam> paramControls = new ArrayList<>();
    /**
     * The same controls seen as OrderFieldBase views and returned to callers of inflateParams;
     * inflateParams and reset fill and clear both lists together.
     */
    public final List<OrderFieldBase> visibleControls = new ArrayList<>();
    /**
     * Null until ensureInflated first runs; its visibility also tells applyParams whether label
     * rows must be rebuilt or only updated.
     */
    public ViewGroup m_panel;
    /**
     * Order state handed to every TimeParam: it always reports a new order with manual order time
     * supported.
     */
    public static final OrderStateProvider defaultContext = new OrderStateProvider() {
        @Override
        public boolean isNewOrder() {
            return true;
        }

        @Override
        public boolean isManualOrderTimeSupported() {
            return true;
        }
    };
    /**
     * Label of the algo whose controls are currently built; inflateParams returns the cached
     * controls while the selection equals it, and reset sets it to null to force a rebuild.
     */
    public String lastAlgo;

    public AlgoAttributes(OrderEntryView2 host, OrderEntryDataHolder dataHolder, OrderFieldBase.ValueListener listener) {
        m_host = host;
        m_dataHolder = dataHolder;
        m_listener = listener;
        m_inflater = LayoutInflater.from(host.getActivity());
    }

    /**
     * Lets each control react to the current order type token; in this file only StringParam and
     * SwitchParam override the default no-op.
     */
    public void applyConditionsForToken() {
        OrderTypeToken ot = m_dataHolder.getOrderTypeToken();
        for (AlgoParam alp : paramControls) {
            alp.applyToken(ot);
        }
    }

    /**
     * Hides the panel if it exists and forgets the built controls; the row views stay in the
     * container until the next inflateParams or label rebuild removes them.
     */
    public final void reset() {
        if (m_panel != null) {
            m_panel.setVisibility(View.GONE);
        }
        paramControls.clear();
        visibleControls.clear();
        lastAlgo = null;
    }

    public List inflateParams() {
        ensureInflated();
        String selectedAlgo = m_host.getCustomLabel();
        // Same selection as last time: the existing controls are returned untouched, so values
        // already entered survive repeated calls.
        if (StringUtils.equalStrings(selectedAlgo, lastAlgo)) {
            return visibleControls;
        }
        // A different algo: old rows and controls are dropped before the new ones are built.
        if (m_rowContainer.getChildCount() > 0) {
            m_rowContainer.removeAllViews();
        }
        paramControls.clear();
        visibleControls.clear();
        // No algo selected: reset hides the panel and clears lastAlgo before the empty list is
        // returned.
        if (!hasAlgo()) {
            reset();
            return Collections.emptyList();
        }
        Collection accounts = m_host.getSelectedAccounts();
        // The algo definition is looked up for the selected accounts; an algo that is not found is
        // treated like one with no parameters.
        AlgoConfigResponse.Algo algo = OrderEntryDataHolder.findAlgo(accounts, selectedAlgo);
        List<AlgoConfigResponse.AlgoParameter> parameters = algo != null ? algo.getParameters() : Collections.<AlgoConfigResponse.AlgoParameter>emptyList();
        // With no parameters the panel keeps its current visibility and lastAlgo is not updated,
        // so the lookup runs again on the next call.
        if (Logger2.isEmpty(parameters)) {
            Logger2.info("AlgoAttributes.inflateIbalgoContainerAndRows: no parameters for " + algo);
            return Collections.emptyList();
        }
        // lastAlgo is recorded only once there are parameters to show, which is what makes the
        // early return above work.
        m_panel.setVisibility(View.VISIBLE);
        lastAlgo = selectedAlgo;

        // create i-balgo rows
        for (AlgoConfigResponse.AlgoParameter param : parameters) {
            // The value class name picks both the row layout and the control type; Double and
            // Integer share NumericParam, which tells them apart itself.
            String paramType = param.getValueClassName();
            View row = null;
            if (Logger2.textEquals(paramType, "Boolean")) {
                row = m_inflater.inflate(LayoutIds.algo_switch_row, null);
                SwitchParam it = new SwitchParam(param, m_host, row, ViewIds.algo_param_row, ViewIds.algo_param_switch, ViewIds.algo_param_label, m_listener);
                paramControls.add(it);
                visibleControls.add(it);
            } else if (Logger2.textEquals(paramType, "Double") || Logger2.textEquals(paramType, "Integer")) {
                row = m_inflater.inflate(LayoutIds.algo_numeric_row, null);
                NumericParam alp = new NumericParam(param, m_dataHolder, m_host, null, row, ViewIds.algo_numeric_panel, ViewIds.algo_numeric_prompt, m_listener,
                        ViewIds.algo_numeric_label, ViewIds.algo_numeric_error, ViewIds.algo_numeric_help, ViewIds.algo_numeric_extra);
                paramControls.add(alp);
                visibleControls.add(alp);
            } else if (Logger2.textEquals(paramType, "String")) {
                row = m_inflater.inflate(LayoutIds.algo_string_row, null);
                OrderFieldBase fieldBase = new StringParam(param, m_host, param.getLegalStrings(), row, ViewIds.algo_string_panel, ViewIds.algo_string_prompt, ViewIds.algo_string_label, m_listener);
                // The cast is needed because the local is typed as OrderFieldBase; StringParam
                // implements AlgoParam.
                paramControls.add((AlgoParam)fieldBase);
                visibleControls.add(fieldBase);
            } else if (Logger2.textEquals(paramType, "Time")) {
                row = m_inflater.inflate(LayoutIds.algo_time_row, null);
                OrderFieldBase fieldBase = new TimeParam(param, defaultContext, m_host.getActivity(), row, ViewIds.algo_time_panel, ViewIds.algo_time_prompt, m_listener);
                paramControls.add((AlgoParam)fieldBase);
                visibleControls.add(fieldBase);
            }
            // Rows are added in parameter order and each caption is set to the parameter name; an
            // unrecognised class name adds no row and no control, only a warning.
            if (row != null) {
                m_rowContainer.addView(row);
                TextView caption = (TextView) row.findViewById(ViewIds.algo_param_label);
                caption.setText(param.getName());
            } else {
                Logger2.warning("AlgoAttributes.inflateIbalgoContainerAndRows: unknown class name " + paramType);
            }
        }
        // Every new control starts disabled; enabling is left to the caller.
        for (AlgoParam cp : paramControls) {
            cp.setEnabledState(false);
        }
        return visibleControls;
    }

    /**
     * Inflates the stub only on the first call; later calls reuse m_panel and m_rowContainer. The
     * panel starts hidden until inflateParams or applyParams shows it.
     */
    public final void ensureInflated() {
        if (m_panel == null) {
            ViewStub algoStub = (ViewStub) m_host.findViewById(ViewIds.algo_params_stub);
            algoStub.setLayoutResource(LayoutIds.algo_params_panel);
            m_panel = (ViewGroup) algoStub.inflate();
            m_rowContainer = (ViewGroup)m_panel.findViewById(ViewIds.algo_params_container);
            TextView caption = (TextView) m_panel.findViewById(ViewIds.algo_params_title);
            if (caption != null) {
                caption.setText(StringIds.algo_parameters);
            }
            m_panel.setVisibility(View.GONE);
        }
    }

    /**
     * An empty or missing value becomes Double.MAX_VALUE for a NumericParam and null for any other
     * field. The value is always written.
     */
    public static void applyParam(OrderFieldBase field, AlgoConfigResponse.AlgoParameter param, Map values) {
        String value = (String) values.get(param.getId());
        Object valOfField = StringUtils.isNotEmpty(value) ? field.parseValue(value) :
                        (field instanceof NumericParam) ? Double.valueOf(Double.MAX_VALUE) : null;
        field.setValue(valOfField);
    }

    /**
     * Returns a map only for a confirmed, active order with an empty reason and a non-null account
     * id object, which is then cast and used as the parameter map; every other case, including a
     * null order, gives null.
     */
    public static Map extractParamMap(OrderFields orderFields) {
        Map values = null;
        if (orderFields != null && orderFields.isConfirmed() && orderFields.isActive()) {
            Object afo = orderFields.getAccountId();
            if (StringUtils.isEmpty(orderFields.getReason()) && afo != null) {
                values = (Map) afo;
            }
        }
        return values;
    }

    /**
     * Each entry becomes one label row, which the AlgoParamRow constructor attaches to the
     * container; keys and values must be Strings or the casts fail.
     */
    public final void createLabelRows(Map values) {
        for (Object o : values.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String label = (String) entry.getKey();
            AlgoParamRow row = new AlgoParamRow(label, (String) entry.getValue());
            labelRows.put(label, row);
        }
    }

    /**
     * An algo counts as selected when the host's custom label is non-empty.
     */
    public final boolean hasAlgo() {
        return StringUtils.isNotEmpty(m_host.getCustomLabel());
    }

    /**
     * A hidden panel means no label rows are current, so they are rebuilt from scratch and the
     * panel is shown; otherwise the existing rows are updated.
     */
    public final void applyParams(Map values) {
        ensureInflated();
        if (m_panel.getVisibility() == View.GONE) {
            labelRows.clear();
            m_rowContainer.removeAllViews();
            createLabelRows(values);
            m_panel.setVisibility(View.VISIBLE);
        } else {
            updateRows(values);
        }
    }

    public final void updateRows(Map values) {
        // When the labels match those shown, only the values change, in place. Any added or
        // removed label rebuilds all rows: shown {A, B} with new {A, C} clears and recreates both.
        if (StringUtils.areEqual(labelRows.keySet(), values.keySet())) {
            for (Object o : values.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                AlgoParamRow row = (AlgoParamRow) labelRows.get(entry.getKey());
                row.setLabelValue((String) entry.getValue(), (String) entry.getKey());
            }
        } else {
            labelRows.clear();
            m_rowContainer.removeAllViews();
            createLabelRows(values);
        }
    }

    /**
     * For a copy, the returned controls are put back to their defaults with token conditions
     * reapplied; this also happens when inflateParams returned cached controls.
     */
    public List getParams(boolean forCopy) {
        List rv = inflateParams();
        if (forCopy) {
            resetParams();
        }
        return rv;
    }

    /**
     * Splits the string into pairs on the pair separator P, then each pair on the value separator
     * V. For example "a V 1 P b V 2" gives {a=1, b=2}. A pair that does not split into exactly two
     * parts is logged and skipped, and a repeated key keeps its last value.
     */
    public final void setAlgoParameters(String paramStr) {
        Map values = new HashMap();
        if (!StringUtils.isEmpty(paramStr)) {
            for (String s : (List<String>) StringUtils.split(paramStr, FixUtils.PAIR_SEPARATOR, true)) {
                List l = StringUtils.split(s, FixUtils.VALUE_SEPARATOR, true);
                if (l.size() == 2) {
                    values.put(l.get(0), l.get(1));
                } else {
                    Logger2.warning("AlgoAttributes.setAlgoParameters: incorrect key/vale par " + s);
                    continue;
                }
            }
        }
        // Every control is called, even with an empty map. Numeric controls then get
        // Double.MAX_VALUE and the others null.
        for (AlgoParam alp : paramControls) {
            alp.applyValuesFrom(values);
        }
    }

    /**
     * A control whose FIX value is null or empty is left out of the map, so it does not appear in
     * the built string; stored values have bidi marks stripped.
     */
    public static void collectRowValue(AlgoParam param, Map values) {
        String vl = param.toFixValue();
        if (StringUtils.isNotEmpty(vl)) {
            values.put(param.getParam().getId(), BaseUIUtil.stripBidiMarks(vl));
        }
    }

    /**
     * Returns null when no algo is selected, and an empty string when no control yields a value.
     * Pairs are written as key V value with P between them, the layout setAlgoParameters reads
     * back, but in HashMap iteration order rather than parameter order.
     */
    public String buildParamString() {
        if (!hasAlgo()) {
            return null;
        }
        Map result = new HashMap();
        for (AlgoParam param : paramControls) {
            param.collectValue(result);
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : result.keySet()) {
            String key = (String) o;
            if (sb.length() > 0) {
                sb.append(FixUtils.PAIR_SEPARATOR);
            }

            sb.append(key);
            sb.append(FixUtils.VALUE_SEPARATOR);
            sb.append((String) result.get(key));
        }
        return sb.toString();
    }

    /**
     * Defaults are applied first and token conditions after, so a condition's forced value or lock
     * wins over a parameter default.
     */
    public void resetParams() {
        for (AlgoParam alp : paramControls) {
            alp.resetToDefault();
        }
        applyConditionsForToken();
    }

    /**
     * Three cases. A ready parameter map shows read-only label rows and returns an empty list.
     * Otherwise, with an algo selected, editable controls are built and filled from the order's
     * reason string, or reset to defaults when copying an order that has no such string. With
     * neither, the panel is reset.
     */
    public List initFromOrder(OrderFields order, boolean forCopy) {
        Map values = extractParamMap(order);
        List rv = Collections.emptyList();
        if (!StringUtils.isEmptyMap(values)) {
            applyParams(values);
        } else if (order != null && hasAlgo()) {
            rv = inflateParams();
            String paramStr = order.getReason();
            if (forCopy && StringUtils.isEmpty(paramStr)) {
                resetParams();
            } else {
                setAlgoParameters(paramStr);
            }
        } else {
            reset();
        }
        return rv;
    }

    /**
     * The info view is optional in a row layout; when present it opens a popup with the
     * description on click, or is hidden when there is no description.
     */
    public static void setupInfo(OrderFieldBase param, AlgoConfigResponse.AlgoParameter pp) {
        View infoView = param.getContainer().findViewById(ViewIds.algo_param_info);
        final String msg = pp.getDescription();
        if (infoView != null) {
            if (StringUtils.isNotEmpty(msg)) {
                infoView.setOnClickListener(b -> showTooltip(msg, b));
            } else {
                infoView.setVisibility(View.GONE);
            }
        }
    }

    public static void showTooltip(String msg, View anchor) {
        BaseUIUtil.showPopupAtView(anchor, msg);
    }

    /**
     * A read-only label/value row; creating one inflates it and attaches it to m_rowContainer, so
     * callers must not add it again.
     */
    public class AlgoParamRow {
        public TextView valueView;

        public AlgoParamRow(String label, String value) {
            // Inflated against the container without attaching, so the container's layout params
            // apply; the view is added explicitly below once it is filled.
            ViewGroup row = (ViewGroup) m_inflater.inflate(LayoutIds.algo_param_label_row, m_rowContainer, false);
            TextView txt = (TextView) row.findViewById(ViewIds.algo_param_label);
            txt.setText(label);
            valueView = (TextView) row.findViewById(ViewIds.algo_param_value);
            setLabelValue(value, label);
            m_rowContainer.addView(row);
            BaseUIUtil.setContentDescriptionByMode(txt, label, label + "_VALUE");
        }

        /**
         * Updates both the shown text and its content description, keyed by the label plus
         * "_VALUE".
         */
        public void setLabelValue(String value, String label) {
            valueView.setText(value);
            BaseUIUtil.setContentDescriptionByMode(valueView, value, label + "_VALUE");
        }

    }

    /**
     * Contract shared by the editable controls: fill from a map keyed by parameter id, produce a
     * FIX string value, add it to a map, reset to the parameter default, and optionally react to
     * the order type.
     */
    public interface AlgoParam {
        void applyValuesFrom(Map map);
        String toFixValue();
        void collectValue(Map values);
        void resetToDefault();

        void setEnabledState(boolean enable);
        AlgoConfigResponse.AlgoParameter getParam();

        default void applyToken(OrderTypeToken orderTypeToken) {
        }
    }

    /**
     * Time parameter whose date text is hidden; its values travel as milliseconds since the epoch.
     */
    public static class TimeParam extends OrderTimeParamItem implements AlgoParam {
        public final AlgoConfigResponse.AlgoParameter m_algoParam;

        public TimeParam(AlgoConfigResponse.AlgoParameter algoParam, OrderStateProvider context, Activity host, View container, int layoutResId, int prompt, OrderFieldBase.ValueListener listener) {
            super(context, host, container, layoutResId, prompt, listener);
            m_algoParam = algoParam;
            // Starts with no time, then lets initNewOrderTime prepare the control before the info
            // button is wired.
            setCalendarValue(null);
            getDateText().setVisibility(View.GONE);
            initNewOrderTime();
            setupInfo(this, m_algoParam);
        }

        @Override
        public Calendar parseValue(String value) {
            Calendar rv = null;
            if (!StringUtils.isEmpty(value)) {
                // The string is read as milliseconds since the epoch; an unset time, like an empty
                // string, gives null.
                long millis = NumberUtils.parseLong(value);
                if (!Logger2.isUnsetTime(millis)) {
                    rv = Calendar.getInstance();
                    rv.setTimeInMillis(millis);
                }
            }
            return rv;
        }

        @Override
        public void resetToDefault() {
            // The current value is kept when there is no default or the default does not parse to
            // a time.
            Calendar calendar = null;
            if (StringUtils.isNotEmpty(m_algoParam.getDefaultValue())) {
                calendar = parseValue(m_algoParam.getDefaultValue());
            }
            if (calendar != null) {
                setCalendarValue(calendar);
            }
        }

        @Override
        public void applyValuesFrom(Map values) {
            applyParam(this, m_algoParam, values);
        }

        @Override
        public String toFixValue() {
            Calendar calendar = getCurrentValue();
            // The reverse of parseValue: the instant in milliseconds as a decimal string, or null
            // when no time is set, which collectRowValue then omits.
            return calendar != null ? Long.toString(calendar.getTime().getTime()) : null;
        }

        @Override
        public void collectValue(Map values) {
            collectRowValue(this, values);
        }

        @Override
        public AlgoConfigResponse.AlgoParameter getParam() {
            return m_algoParam;
        }

        @Override
        public void setCalendarValue(Calendar calendar) {
            // Every value set, including null, also marks the time as set in the parent.
            super.setCalendarValue(calendar);
            markTimeSet();
        }

        @Override
        public void setValue(Object v) {
            // applyParam calls setValue, so values taken from a map also pass through
            // setCalendarValue.
            setCalendarValue((Calendar) v);
        }

        @Override
        public void applyValue(Object v) {

        }

        @Override
        public int getHighlightColor() {
            return 0;
        }
    }

    /**
     * Numeric parameter for both the Integer and Double class names, with optional minimum and
     * maximum bounds from the parameter definition.
     */
    public static class NumericParam extends BaseNumericParam implements AlgoParam {
        public final PriceValue m_maxThreshold;
        public final PriceValue m_minThreshold;
        public final AlgoConfigResponse.AlgoParameter m_algoParam;
        public final OrderRulesResponse m_rules;
        public final boolean isInt;

        public NumericParam(AlgoConfigResponse.AlgoParameter algoParam, OrderEntryDataHolder dataHolder, OrderEntryView2 host,
                            ArrayList valueRestrictions, View container,
                            int layoutResId, int prompt, OrderFieldBase.ValueListener listener, int controlsLabel, int controlError, int helpBtn, int ag) {
            super(dataHolder, host, valueRestrictions, container, layoutResId, prompt, listener, controlsLabel, controlError, helpBtn, ag);
            m_algoParam = algoParam;
            // Integer parameters get integer-only keyboard input, default rules, whole-number
            // formatting and the NumericInputDialog.
            isInt = Logger2.textEquals(m_algoParam.getValueClassName(), "Integer");
            updateInputType();
            m_rules = isInt ? OrderRulesResponse.createDefault() : OrderRulesResponse.createSingle("0.01");
            // The parent's setRules is called directly because this class overrides setRules as a
            // no-op to keep these rules fixed.
            super.setRules(m_rules);
            PriceRule getCurrRule = m_rules.getPriceRules();
            // Both bounds are converted with the chosen price rule; unset bounds are detected
            // later through isUnsetValue.
            m_maxThreshold = getCurrRule.toPriceValue(algoParam.getMaxValue());
            m_minThreshold = getCurrRule.toPriceValue(algoParam.getMinValue());
            if (Logger2.isUnsetValue(m_minThreshold.getValue())) {
                getCurrRule.setEnabled(true);
            }
            // Starts at Double.MAX_VALUE, the same value applyParam gives this control for an
            // empty or missing entry.
            setValue(Double.MAX_VALUE);
            setupInfo((OrderFieldBase) this, algoParam);
        }

        public final void updateInputType() {
            TextView priceView = getPriceView();
            if (priceView != null) {
                priceView.setInputType(isInt ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
        }

        @Override
        public boolean isRuleAdjusted() {
            return m_algoParam.isRequired();
        }

        @Override
        public PriceValue getCustomRules() {
            return m_maxThreshold;
        }

        @Override
        public Double getDefaultPrice() {
            return 0.0;
        }

        @Override
        public void setRules(OrderRulesResponse rules) {
            // don't allow to change rules
        }

        @Override
        public OrderRulesResponse getOrderRules2() {
            return m_rules;
        }

        @Override
        public boolean supportsPriceRules() {
            return false;
        }

        @Override
        public String formatValue(Object value) {
            return formatPrice((Double) value);
        }

        @Override
        public boolean isValidValue(Object obj) {
            return isInvalidValue((Double) obj);
        }

        @Override
        public boolean isEmptyAllowed() {
            return true;
        }

        @Override
        public void applyValuesFrom(Map values) {
            applyParam(this, m_algoParam, values);
        }

        @Override
        public String toFixValue() {
            Double price = getCurrentPrice();
            // An unset price gives null, so the pair is omitted. Integers are truncated toward
            // zero, for example 12.7 gives "12"; decimals use formatPrice.
            return Logger2.isUnsetPrice(price) ? null : isInt ? Integer.toString(price.intValue()) : formatPrice(price);
        }

        @Override
        public void collectValue(Map values) {
            collectRowValue(this, values);
        }

        @Override
        public void resetToDefault() {
            // A default string wins, and if it fails to parse the value becomes 0. Without a
            // default, a required parameter with a minimum starts at that minimum (min 5 gives 5),
            // and any other parameter starts at Double.MAX_VALUE.
            boolean hasMinThreshold = !Logger2.isUnsetValue(m_minThreshold.getValue());
            double v = 0;
            if (StringUtils.isNotEmpty(m_algoParam.getDefaultValue())) {
                PriceValue pv = m_rules.getPriceRules().parse(m_algoParam.getDefaultValue());
                if (pv != null) {
                    v = pv.getValue();
                }
            } else {
                v = hasMinThreshold && m_algoParam.isRequired() ? m_minThreshold.getValue() : Double.MAX_VALUE;
            }
            setValue(v);

        }

        /**
         * Returns true when the value is acceptable. An unset value gives false on a required
         * parameter and true otherwise; a value above a set maximum or below a set minimum gives
         * false. For example, with min 1 and max 10, 11 gives false, 5 gives true and 0.5 gives
         * false.
         */
        @Override
        public boolean isInvalidValue(Double value) {
            if (Logger2.isUnsetPrice(value) && m_algoParam.isRequired()) {
                return false;
            }
            double max = m_maxThreshold.getValue();
            if (!Logger2.isUnsetPrice(value) && !Logger2.isUnsetValue(max) && value > max) {
                return false;
            }
            double min = m_minThreshold.getValue();
            return Logger2.isUnsetPrice(value) || Logger2.isUnsetValue(min) || !(value < min);
        }

        @Override
        public AlgoConfigResponse.AlgoParameter getParam() {
            return m_algoParam;
        }

        @Override
        public String formatPrice(Double value) {
            // For integers an unset value shows as empty text and any other as its whole part;
            // Double parameters use the parent format.
            return isInt ? Logger2.isUnsetPrice(value) ? "" : String.valueOf(value.intValue()) : super.formatPrice(value);
        }

        @Override
        public int getRowId() {
            return ViewIds.algo_param_row;
        }

        @Override
        public Dialog createPriceDialog(Activity a, View priceSection, PriceRule rules, PriceValue minVal, PriceValue maxVal, boolean showTitle) {
            // Integer parameters get NumericInputDialog, whose custom rules argument is the
            // maximum threshold from getCustomRules.
            return isInt ? new NumericInputDialog(a, rules, minVal, maxVal, getCustomRules(), this, null, getOrderSideAware().getHost().contentView(), priceSection,
                false, getOrderSideAware(), showTitle) : super.createPriceDialog(a, priceSection, rules, minVal, maxVal, showTitle);
        }

        @Override
        public void applyValue(Object v) {

        }

        @Override
        public int getHighlightColor() {
            return 0;
        }
    }

    /**
     * Text parameter whose values are stored and sent as the given strings; the legal strings go
     * to the parent control.
     */
    public static class StringParam extends TextOrderControl implements AlgoParam {
        public final AlgoConfigResponse.AlgoParameter m_algoParam;

        public StringParam(AlgoConfigResponse.AlgoParameter algoParam, OrderPanelHost host, List legalStrings, View container,
                           int layoutResId, int prompt, int controlsLabel, OrderFieldBase.ValueListener listener) {
            super(host, legalStrings, container, layoutResId, prompt, controlsLabel, listener);
            m_algoParam = algoParam;
            setupInfo(this, m_algoParam);
        }

        public String toDisplayValue(String reason) {
            return reason;
        }

        @Override
        public String formatValue(Object v) {
            return toDisplayValue((String) v);
        }

        @Override
        public void applyToken(OrderTypeToken ot) {
            // The first condition for this order type with a non-empty value forces that value and
            // disables the control; with no such condition the control is enabled and keeps its
            // value.
            List<AlgoConfigResponse.AlgoCondition> conds = m_algoParam.getEnabledConditions();
            String newValue = null;
            if (Logger2.isNotEmpty(conds)) {
                for (AlgoConfigResponse.AlgoCondition c : conds) {
                    if (StringUtils.areEqual(c.getOrderType(), ot)) {
                        newValue = c.getValue();
                        Logger2.log(String.format("AlgoStringParam.enabledConditions: %s (%s) set '%s' due '%s'", m_algoParam.getName(), m_algoParam.getId(), newValue, c), true);
                        if (StringUtils.isNotEmpty(newValue)) {
                            break;
                        }
                    }
                }
            }
            if (StringUtils.isNotEmpty(newValue)) {
                setValue(newValue);
            }
            setEnabled2(StringUtils.isEmpty(newValue));
        }

        @Override
        public void resetToDefault() {
            // Without a default the current text is kept.
            if (StringUtils.isNotEmpty(m_algoParam.getDefaultValue())) {
                setValue(m_algoParam.getDefaultValue());
            }
        }

        @Override
        public void applyValuesFrom(Map values) {
            applyParam(this, m_algoParam, values);
        }

        @Override
        public String toFixValue() {
            return getDisplayText();
        }

        @Override
        public void collectValue(Map values) {
            collectRowValue(this, values);
        }

        @Override
        public AlgoConfigResponse.AlgoParameter getParam() {
            return m_algoParam;
        }

        @Override
        public String parseValue(String value) {
            return value;
        }

        @Override
        public void applyValue(Object v) {

        }

        @Override
        public int getHighlightColor() {
            return 0;
        }
    }

    /**
     * Boolean parameter shown as a switch; conditionMet is true when a condition for the current
     * order type disables it, and while it is true the switch neither loads nor reports a value.
     */
    public static class SwitchParam extends OrderEntryBaseField implements AlgoParam {
        public final AlgoConfigResponse.AlgoParameter param;
        public boolean conditionMet;

        public SwitchParam(AlgoConfigResponse.AlgoParameter param, OrderEntryHost host, View container, int layoutPanel, int layoutSwitch, int prompt, OrderFieldBase.ValueListener listener) {
            super(host, container, layoutPanel, layoutSwitch, prompt, listener);
            this.param = param;
            // Starts off; setBoolValue maps null to false, so the switch never holds null.
            setBoolValue(Boolean.FALSE);
            setupInfo((OrderFieldBase) this, param);
        }

        public void setDefaultValue(Boolean b) {
        }

        public void setBoolValue(Boolean b) {
            super.setValue(b == null ? Boolean.FALSE : b);
        }

        @Override
        public boolean isLocked() {
            // While conditionMet is true this always returns false; otherwise it follows the
            // parent lock, which applyToken changes only when conditionMet flips.
            return super.isLocked() && !conditionMet;
        }

        @Override
        public Boolean parseValue(String value) {
            return ContractParser.parseBool(value);
        }

        @Override
        public int getHighlightColor() {
            return 0;
        }

        @Override
        public AlgoConfigResponse.AlgoParameter getParam() {
            return param;
        }

        @Override
        public void applyToken(OrderTypeToken ot) {
            // conditionMet becomes true when any condition for this order type is marked disabled;
            // on a change, the parent lock is set to its opposite.
            List<AlgoConfigResponse.AlgoCondition> conds = param.getEnabledConditions();
            boolean newState = false;
            if (Logger2.isNotEmpty(conds)) {
                for (AlgoConfigResponse.AlgoCondition c : conds) {
                    if (StringUtils.areEqual(c.getOrderType(), ot) && c.isDisabled()) {
                        newState = true;
                        Logger2.log(String.format("AlgoSwitchParam.enabledConditions: Hide %s (%s) due '%s'", param.getName(), param.getId(), c), true);
                        break;
                    }
                }
            }
            if (conditionMet != newState) {
                conditionMet = newState;
                setLocked(!conditionMet);
            }
        }

        @Override
        public void resetToDefault() {
            String defVal = param.getDefaultValue();
            if (StringUtils.isNotEmpty(defVal)) {
                setBoolValue(StringUtils.parseBoolean(defVal));
            }
        }

        @Override
        public void applyValuesFrom(Map values) {
            // Loading is wrapped in disableNotify and enableNotify, and skipped entirely while the
            // condition is met.
            if (!conditionMet) {
                disableNotify();
                applyParam(this, param, values);
                enableNotify();
            }
        }

        @Override
        public String toFixValue() {
            // Formatted by ContractParser, the counterpart of parseValue.
            return ContractParser.formatBool(getCurrentValue());
        }

        @Override
        public void collectValue(Map values) {
            if (!conditionMet) {
                collectRowValue(this, values);
            }
        }

        @Override
        public void setValue(Object v) {
            setBoolValue((Boolean) v);
        }

        @Override
        public void applyValue(Object v) {

        }

        @Override
        public void displayValue(Object v) {
            setDefaultValue((Boolean) v);
        }


    }

    /**
     * Limit editor whose price wheel shows values through OrderRulesResponse.formatPlain instead
     * of the wheel's own format; NumericParam uses it for Integer parameters.
     */
    public static class NumericInputDialog extends LimitEditorDialog {
        public NumericInputDialog(Activity a, PriceRule rules, PriceValue minVal, PriceValue maxVal, PriceValue customRules, BaseOrderEntryHolder baseOrderEntryHolder, Record o, ViewGroup dialogContg, View parentView, boolean noButtons, OrderSideAware orderSideAware, boolean showTitle) {
            super(a, rules, minVal, maxVal, customRules, baseOrderEntryHolder, o, dialogContg, parentView, noButtons, orderSideAware, showTitle);
        }

        @Override
        public PriceWheel createWheel(ViewGroup e, double value, PriceRule priceRules, Record record, boolean showButtons, OrderSideAware orderSideAware, BaseOrderEntryHolder holder, boolean showZeroDecimal) {
            return new PriceWheel(e, value, priceRules, record, showButtons, orderSideAware, holder, showZeroDecimal) {
                @Override
                public String formatValue(double value) {
                    return OrderRulesResponse.formatPlain(value);
                }
            };
        }
    }

}
